/*
 * Boots a station running the connector service against a local backend and checks start-up end to
 * end. A started connector pulls config, creates the /valsarix folder, posts a heartbeat and
 * answers a job queued on the backend. Stop and start round-trip the registry property, and an
 * empty box id or a bad sandbox root keeps the connector from contacting the backend. Each test
 * holds its fixture in try-with-resources, so the station and backend shut down even when an
 * assertion fails.
 */
package com.valsarix.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.valsarix.connector.util.SimpleJson;
import java.nio.file.Path;
import javax.baja.util.BFolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdgeConnectorStartTest {
    @TempDir Path dir;

    @Test
    void startHeartbeatsPullsConfigAndAnswersAnUnknownJob() throws Exception {
        try (StationFixture f = new StationFixture(dir, StationFixture.connector("edgeBoxUid=box-1"))) {
            BValsarixEdgeConnectorService svc = (BValsarixEdgeConnectorService) f.get("/Services/EdgeConnector");
            assertEquals("config pulled", svc.getConnectorStatus());
            assertTrue(f.get("/valsarix") instanceof BFolder);
            JsonObject hb = f.json("/admin/heartbeats").get(0).getAsJsonObject();
            assertEquals("box-1", hb.get("box_id").getAsString());
            assertTrue(hb.getAsJsonObject("metadata").has("bacnet_aws"));

            // Queues, through the backend admin endpoint, a job type that nothing dispatches. The
            // connector must poll it and post a failed result. The 12 s wait is a little more than
            // two of the 5 s job poll intervals that connector() sets.
            String id = SimpleJson.getString(f.admin("POST", "/admin/jobs", "{\"type\":\"niagara.no_such_job\"}"), "job_public_id");
            String result = f.awaitResult(id, 12_000);
            assertEquals("failed", SimpleJson.getString(result, "result_status"));
            assertEquals(Boolean.FALSE, SimpleJson.getBoolean(SimpleJson.getObject(result, "data"), "dispatch_enabled"));
        }
    }

    @Test
    void stopSavesTheRegistryAndAStartLoadsIt() throws Exception {
        String entry = "{\"entries\":[{\"k\":\"system:4\",\"o\":\"station:|slot:/valsarix/Systems/A\",\"t\":\"folder\",\"d\":2,\"c\":1797438341393}]}";
        try (StationFixture f = new StationFixture(dir, StationFixture.connector("edgeBoxUid=box-1"))) {
            BValsarixEdgeConnectorService svc = (BValsarixEdgeConnectorService) f.get("/Services/EdgeConnector");
            svc.stop();
            assertEquals("stopped", svc.getConnectorStatus());
            // With no owned entries, stop writes an empty entries list over whatever the property
            // held before.
            assertEquals("{\"entries\":[]}", svc.getRegistryData());
            // Setting the property and then starting proves that start loads it: if start ignored
            // it, the next stop would write the empty list again.
            svc.setRegistryData(entry);
            svc.start();
            svc.stop();
            assertEquals(entry, svc.getRegistryData());
        }
    }

    @Test
    void incompleteConfigSendsNothingAndANestedSandboxIsRefused() throws Exception {
        // An empty edgeBoxUid leaves the main connector incomplete. A second service with
        // sandboxRoot=/a/b is reported as a sandbox error.
        try (StationFixture f = new StationFixture(dir, StationFixture.connector("edgeBoxUid=")
                + "add /Services Nested ValsarixEdgeConnectorService saasBaseUrl=BACKEND edgeBoxUid=box-2 sandboxRoot=/a/b\n")) {
            assertEquals("config incomplete", ((BValsarixEdgeConnectorService) f.get("/Services/EdgeConnector")).getConnectorStatus());
            assertEquals("sandbox error", ((BValsarixEdgeConnectorService) f.get("/Services/Nested")).getConnectorStatus());
            // Neither service may post a heartbeat, so the backend records none.
            assertEquals(0, f.json("/admin/heartbeats").size());
        }
    }
}
