/*
 * Stand-in for the SaaS backend the connector talks to, on loopback only. Edge API (Bearer token
 * given at start): POST /api/edge/v1/heartbeat, /config, /jobs/next and /jobs/{id}/result. Whoever
 * runs it queues jobs and reads what came back through the admin paths:
 *   POST /admin/jobs       {"type":"...","payload":{...}} (job_public_id optional), queued in order
 *   POST /admin/config     {"niagara":{...}} becomes the config, with the next revision
 *   GET  /admin/results, /admin/heartbeats   what the connector posted, as JSON arrays
 * Heartbeats and results are also printed, one line each.
 *   java ... standin.Backend [--port 8480] [--token T]
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
  protected final HttpServer server;
  protected final PrintStream out;
  private final String token;
  private final Deque<JsonObject> jobs = new ArrayDeque<>();
  private final JsonArray results = new JsonArray(), heartbeats = new JsonArray();
  private JsonObject config = new JsonObject();
  private int revision = 1;

  public Backend(int port, String token, PrintStream out) throws IOException {
    this.token = token;
    this.out = out;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/edge/v1/", x -> handle(x, this::edge));
    server.createContext("/admin/", x -> handle(x, this::admin));
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> a = options(args);
    Backend b = new Backend(Integer.parseInt(a.getOrDefault("port", "8480")), a.getOrDefault("token", "edge-token"), System.out);
    b.start();
    System.out.println("backend listening on http://127.0.0.1:" + b.port());
  }
  static Map<String, String> options(String[] args) {
    Map<String, String> m = new ConcurrentHashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) m.put(args[i].replaceFirst("^--", ""), args[i + 1]);
    return m;
  }
  public void start() { server.start(); }
  public void stop() { server.stop(0); }
  public int port() { return server.getAddress().getPort(); }

  interface Route { Object[] answer(String method, String path, String body, HttpExchange x) throws IOException; }

  /** Runs a route; its answer is {status, body} or {status, body, extra header name, value}. */
  protected static void handle(HttpExchange x, Route r) throws IOException {
    try {
      String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Object[] a = r.answer(x.getRequestMethod(), x.getRequestURI().getPath(), body, x);
      byte[] b = String.valueOf(a[1]).getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().add("Content-Type", "application/json");
      if (a.length > 3) x.getResponseHeaders().add((String) a[2], (String) a[3]);
      x.sendResponseHeaders((Integer) a[0], b.length == 0 ? -1 : b.length);
      x.getResponseBody().write(b);
    } catch (RuntimeException e) {
      byte[] b = ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(400, b.length);
      x.getResponseBody().write(b);
    } finally {
      x.close();
    }
  }
  protected static boolean bearer(HttpExchange x, String secret) {
    return ("Bearer " + secret).equals(x.getRequestHeaders().getFirst("Authorization"));
  }

  private synchronized Object[] edge(String method, String path, String body, HttpExchange x) {
    if (!bearer(x, token)) return new Object[] { 401, "{\"error\":\"unauthorized\"}" };
    JsonObject req = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject();
    if (path.equals("/api/edge/v1/heartbeat")) {
      heartbeats.add(req);
      out.println("heartbeat " + req);
      return new Object[] { 200, "{\"ok\":true}" };
    }
    if (path.equals("/api/edge/v1/config")) {
      JsonObject c = new JsonObject();
      c.addProperty("revision", revision);
      if (req.has("config_revision") && req.get("config_revision").getAsInt() == revision) c.addProperty("unchanged", true);
      else for (Map.Entry<String, JsonElement> e : config.entrySet()) c.add(e.getKey(), e.getValue());
      return new Object[] { 200, c.toString() };
    }
    if (path.equals("/api/edge/v1/jobs/next")) {
      JsonObject env = new JsonObject();
      env.add("job", jobs.isEmpty() ? null : jobs.poll());
      return new Object[] { 200, env.toString() };
    }
    if (path.startsWith("/api/edge/v1/jobs/") && path.endsWith("/result")) {
      results.add(req);
      out.println("result " + req);
      return new Object[] { 200, "{\"accepted\":true}" };
    }
    return new Object[] { 404, "{\"error\":\"not found\"}" };
  }

  private synchronized Object[] admin(String method, String path, String body, HttpExchange x) {
    if (path.equals("/admin/jobs") && method.equals("POST")) {
      JsonObject job = JsonParser.parseString(body).getAsJsonObject();
      if (!job.has("job_public_id")) job.addProperty("job_public_id", UUID.randomUUID().toString());
      if (!job.has("payload")) job.add("payload", new JsonObject());
      jobs.add(job);
      return new Object[] { 200, job.toString() };
    }
    if (path.equals("/admin/config") && method.equals("POST")) {
      config = JsonParser.parseString(body).getAsJsonObject();
      return new Object[] { 200, "{\"revision\":" + (++revision) + "}" };
    }
    if (path.equals("/admin/results")) return new Object[] { 200, results.toString() };
    if (path.equals("/admin/heartbeats")) return new Object[] { 200, heartbeats.toString() };
    return new Object[] { 404, "{\"error\":\"not found\"}" };
  }
}
