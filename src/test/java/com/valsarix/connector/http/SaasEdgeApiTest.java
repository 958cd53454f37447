/*
 * Checks the shapes of the edge API client's requests and responses against a local HTTP server:
 * job polling, result submission and config pull. The handler records path, Authorization header
 * and body for each request. It answers from a queue and falls back to 200 with {} when the queue
 * is empty, so tests queue only the answers that matter.
 */
package com.valsarix.connector.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.util.SimpleJson;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SaasEdgeApiTest {
    private HttpServer server;
    private final Deque<Object[]> answers = new ArrayDeque<>();
    private final List<String[]> seen = new ArrayList<>();
    private SaasEdgeApi api;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            seen.add(new String[] {x.getRequestURI().getPath(), x.getRequestHeaders().getFirst("Authorization"),
                new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            Object[] a = answers.isEmpty() ? new Object[] {200, "{}"} : answers.poll();
            byte[] b = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders((Integer) a[0], b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // The box id given here appears in request bodies as box_id.
        api = new SaasEdgeApi(new SaasEdgeHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", "tok", 5), "box-1");
    }

    @AfterEach
    void stop() { server.stop(0); }

    @Test
    void jobsNextEnvelopeAndResultBody() throws IOException {
        // The name value holds an escaped quote, which payloadString must return as a"b.
        answers.add(new Object[] {200, "{\"job\":{\"job_public_id\":\"j-7\",\"type\":\"niagara.x\",\"payload\":{\"point_id\":12,\"name\":\"a\\\"b\"}}}"});
        // A null job means no work, which pollNextJob reports as null.
        answers.add(new Object[] {200, "{\"job\":null}"});
        EdgeJob job = api.pollNextJob();
        assertEquals("j-7", job.getJobId());
        assertEquals("niagara.x", job.getJobType());
        assertEquals(12, job.payloadInt("point_id"));
        assertEquals("a\"b", job.payloadString("name"));
        assertNull(api.pollNextJob());
        assertEquals("/api/edge/v1/jobs/next", seen.get(0)[0]);
        assertEquals("Bearer tok", seen.get(0)[1]);
        assertEquals("box-1", SimpleJson.getString(seen.get(0)[2], "box_id"));

        // The post is seen.get(2) because the two polls took entries 0 and 1. The result goes to a
        // path under the job id, repeats job_id in the body and carries the failure details built
        // by failedNoDispatchForJobType.
        api.submitResult(job.getJobId(), job.getJobType(), JobResult.failedNoDispatchForJobType(job.getJobType()));
        String[] post = seen.get(2);
        assertEquals("/api/edge/v1/jobs/j-7/result", post[0]);
        assertEquals("j-7", SimpleJson.getString(post[2], "job_id"));
        assertEquals("failed", SimpleJson.getString(post[2], "result_status"));
        String data = SimpleJson.getObject(post[2], "data");
        assertEquals(Boolean.FALSE, SimpleJson.getBoolean(data, "dispatch_enabled"));
        assertEquals("niagara.x", SimpleJson.getString(data, "job_type"));
        assertEquals(List.of("Dispatch not enabled for niagara.x"), SimpleJson.parseStringArray(SimpleJson.getArray(post[2], "errors")));
    }

    @Test
    void failedStatusesAreErrorsButConfigPullIsNot() {
        answers.add(new Object[] {401, "{\"error\":\"bad token\"}"});
        // A 401 from jobs/next surfaces as IOException.
        assertThrows(IOException.class, () -> api.pollNextJob());
        answers.add(new Object[] {500, "oops"});
        // pullConfig turns a 500 into null instead of throwing, and the request still carries the
        // revision it was given.
        assertNull(api.pullConfig(3));
        assertEquals(Integer.valueOf(3), SimpleJson.getInt(seen.get(1)[2], "config_revision"));
    }
}
