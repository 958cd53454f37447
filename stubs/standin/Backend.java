/*
 * Stand-in for the SaaS backend the connector talks to, on loopback only. Edge API (Bearer token
 * given at start): POST /api/edge/v1/heartbeat, /config, /jobs/next and /jobs/{id}/result. Whoever
 * runs it queues jobs and reads what came back through the admin paths:
 *   POST /admin/jobs       {"type":"...","payload":{...}} (job_public_id optional), queued in order
 *   POST /admin/config     {"niagara":{...}} becomes the config, with the next revision
 *   GET  /admin/results, /admin/heartbeats   what the connector posted, as JSON arrays
 * Heartbeats and results are also printed, one line each.
 * Alarm portal (Bearer alarm password; any other credential answers 401):
 *   POST /api/devices/alarms                 202 with a receipt naming the request's idempotency key
 *                                            and each destination, status "sent"; a repeated key
 *                                            answers the receipt it already has
 *   GET  /api/devices/alarms/deliveries/{k}  that receipt, its destinations moved on from "sent" to "delivered"
 *   GET  /api/devices/alarms/status          {"delivery":"ok"}
 * View health, over HTTPS on its own port with its own certificate (see Certs): POST
 * /api/devices/health with the Bearer API token answers an origin_apply naming the origin service
 * the request reported, status "applied"; GET /admin/health lists the check-ins.
 *   java ... standin.Backend [--port 8480] [--token T] [--alarm-password P]
 *                            [--https-port 8443 --keystore target/portal.p12 --view-token V]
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
  private volatile String alarmPassword = "alarm-secret";
  private final Map<String, JsonObject> receipts = new ConcurrentHashMap<>();
  private final Deque<JsonObject> jobs = new ArrayDeque<>();
  private final JsonArray results = new JsonArray(), heartbeats = new JsonArray();
  private final JsonArray checkIns = new JsonArray();
  private volatile String viewToken = "view-token";
  private com.sun.net.httpserver.HttpsServer https;
  private JsonObject config = new JsonObject();
  private int revision = 1;

  public Backend(int port, String token, PrintStream out) throws IOException {
    this.token = token;
    this.out = out;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/edge/v1/", x -> handle(x, this::edge));
    server.createContext("/admin/", x -> handle(x, this::admin));
    server.createContext("/api/devices/alarms", x -> handle(x, this::alarms));
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> a = options(args);
    Backend b = new Backend(Integer.parseInt(a.getOrDefault("port", "8480")), a.getOrDefault("token", "edge-token"), System.out);
    b.setAlarmPassword(a.getOrDefault("alarm-password", "alarm-secret"));
    if (a.containsKey("https-port")) b.serveHealth(Integer.parseInt(a.get("https-port")), java.nio.file.Paths.get(a.getOrDefault("keystore", "portal.p12")), a.getOrDefault("view-token", "view-token"));
    b.start();
    System.out.println("backend listening on http://127.0.0.1:" + b.port() + (b.https == null ? "" : ", health on https://127.0.0.1:" + b.httpsPort() + "/api/devices/health"));
  }
  static Map<String, String> options(String[] args) {
    Map<String, String> m = new ConcurrentHashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) m.put(args[i].replaceFirst("^--", ""), args[i + 1]);
    return m;
  }
  public void start() { server.start(); }
  public void setAlarmPassword(String p) { alarmPassword = p; }
  public int httpsPort() { return https.getAddress().getPort(); }

  /** Serves the view health URL over HTTPS, from now on, with the certificate in keyStore, made first when missing. */
  public void serveHealth(int port, java.nio.file.Path keyStore, String token) throws IOException {
    try {
      Certs.ensure(keyStore);
      https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(Certs.serverContext(keyStore)));
    } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
    viewToken = token;
    https.createContext("/api/devices/health", x -> handle(x, this::health));
    https.start();
  }

  private synchronized Object[] health(String method, String path, String body, HttpExchange x) {
    if (!bearer(x, viewToken)) return new Object[] { 401, "{\"error\":\"invalid api token\"}" };
    JsonObject req = JsonParser.parseString(body).getAsJsonObject();
    checkIns.add(req);
    out.println("health device=" + req.get("device_uuid").getAsString() + " origin=" + (req.has("origin") ? req.getAsJsonObject("origin").get("service").getAsString() : "none")
        + " cloudflared_running=" + req.get("cloudflared_running") + " meta=" + req.getAsJsonObject("meta").keySet());
    JsonObject answer = new JsonObject();
    answer.addProperty("ok", true);
    if (req.has("origin")) {
      String service = req.getAsJsonObject("origin").get("service").getAsString();
      JsonObject apply = new JsonObject();
      apply.addProperty("status", "applied");
      apply.addProperty("requested_service", service);
      apply.addProperty("applied_service", service);
      answer.add("origin_apply", apply);
    }
    return new Object[] { 200, answer.toString() };
  }
  public void stop() { server.stop(0); if (https != null) https.stop(0); }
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

  private synchronized Object[] alarms(String method, String path, String body, HttpExchange x) {
    if (!bearer(x, alarmPassword)) return new Object[] { 401, "{\"error\":\"invalid alarm password\"}" };
    if (path.equals("/api/devices/alarms/status")) return new Object[] { 200, "{\"delivery\":\"ok\"}" };
    if (path.startsWith("/api/devices/alarms/deliveries/")) {
      JsonObject r = receipts.get(path.substring("/api/devices/alarms/deliveries/".length()));
      if (r == null) return new Object[] { 404, "{\"error\":\"unknown delivery\"}" };
      for (JsonElement d : r.getAsJsonArray("destinations")) d.getAsJsonObject().addProperty("status", "delivered");
      return new Object[] { 200, r.toString() };
    }
    if (!path.equals("/api/devices/alarms") || !method.equals("POST")) return new Object[] { 404, "{\"error\":\"not found\"}" };
    JsonObject req = JsonParser.parseString(body).getAsJsonObject();
    String key = req.get("idempotency_key").getAsString();
    if (!req.has("device_uuid") || !req.get("deliver").isJsonArray() || req.getAsJsonArray("deliver").size() == 0)
      return new Object[] { 422, "{\"error\":\"device_uuid and deliver are required\"}" };
    JsonObject receipt = receipts.get(key);
    if (receipt == null) {
      receipt = new JsonObject();
      receipt.addProperty("idempotency_key", key);
      JsonArray dest = new JsonArray();
      for (JsonElement d : req.getAsJsonArray("deliver")) {
        JsonObject o = d.getAsJsonObject().deepCopy();
        o.addProperty("status", "sent");
        dest.add(o);
      }
      receipt.add("destinations", dest);
      receipts.put(key, receipt);
      out.println("alarm " + req.getAsJsonObject("alarm").get("transition").getAsString() + " "
          + req.getAsJsonObject("alarm").get("source").getAsString() + " -> " + dest);
    }
    return new Object[] { 202, receipt.toString() };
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
    if (path.equals("/admin/health")) return new Object[] { 200, checkIns.toString() };
    return new Object[] { 404, "{\"error\":\"not found\"}" };
  }
}
