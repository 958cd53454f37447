/*
 * Boots a station from a text script in a temporary directory, next to a local backend HTTP
 * server. It gives tests ways to read the station tree, run jobs in-process, call the backend's
 * admin endpoints and wait for results the connector posts. The station and shared home properties
 * are set before boot, so paths resolved while booting land under the test directory. The backend
 * and launcher both write their output to one in-memory buffer. close stops the station before the
 * backend.
 */
package com.valsarix.connector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobDispatcher;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.sandbox.SandboxRootResolver;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import standin.Backend;
import standin.StationLauncher;

/** A stand-in station booted from a script, with the backend stand-in it talks to. */
final class StationFixture implements AutoCloseable {
    final Backend backend;
    final StationLauncher launcher;
    final BStation station;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    StationFixture(Path dir, String boot) throws Exception {
        System.setProperty("station.home", dir.resolve("home").toString());
        System.setProperty("niagara.shared.home", dir.resolve("shared").toString());
        // Port 0 lets the backend take a free port. The token is the same one connector()
        // configures as saasApiToken.
        backend = new Backend(0, "edge-token", new PrintStream(out, true));
        backend.start();
        launcher = new StationLauncher(new PrintStream(out, true));
        // Scripts name the backend as BACKEND, which is replaced with the real address only once
        // the port is known; this is why the backend starts before the boot.
        station = launcher.bootText(boot.replace("BACKEND", "http://127.0.0.1:" + backend.port()));
    }

    /**
     * Each script line reads "add parent name type key=value...". Heartbeat and job polling run
     * every 10 s and 5 s, and settings goes last on the connector's line.
     */
    static String connector(String settings) {
        return "station Test\nadd / Services Folder\nadd / Drivers Folder\n"
            + "add /Services EdgeConnector ValsarixEdgeConnectorService saasBaseUrl=BACKEND saasApiToken=edge-token "
            + "heartbeatIntervalSec=10 jobPollIntervalSec=5 " + settings + "\n";
    }

    BComponent get(String path) { return launcher.resolve(path); }

    /**
     * Created on the first run and then reused, so all jobs in one test share a registry and see
     * earlier jobs' entries.
     */
    private JobDispatcher dispatcher;
    OwnershipRegistry registry;

    /** Runs a job through a dispatcher joined as the connector service joins its own; answers the result body. */
    String run(String type, String payload) {
        // Built from the connector's own sandbox root and stored registry data, loading existing
        // entries before the first dispatch.
        if (dispatcher == null) {
            BValsarixEdgeConnectorService svc = (BValsarixEdgeConnectorService) get("/Services/EdgeConnector");
            registry = new OwnershipRegistry(svc);
            registry.load();
            SandboxRootResolver resolver = new SandboxRootResolver(svc.getSandboxRoot());
            dispatcher = new JobDispatcher(null, resolver, new SandboxGuard(resolver.getSandboxRoot()), registry, svc);
        }
        // Every call uses the job id job-1, which the result JSON carries.
        return dispatcher.dispatch(new EdgeJob("job-1", type, payload)).toJson("job-1");
    }

    String admin(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + backend.port() + path));
        // Any method other than GET goes out as a POST with the given body.
        b = method.equals("GET") ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    JsonArray json(String path) throws Exception { return JsonParser.parseString(admin("GET", path, "")).getAsJsonArray(); }

    /** Waits for the result the connector posts for this job id. */
    String awaitResult(String jobId, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (JsonElement r : json("/admin/results"))
                if (r.getAsJsonObject().get("job_id").getAsString().equals(jobId)) return r.toString();
            Thread.sleep(200);
        }
        throw new AssertionError("no result for " + jobId);
    }

    @Override public void close() {
        station.stopStation();
        backend.stop();
    }
}
