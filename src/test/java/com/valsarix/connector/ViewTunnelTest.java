/*
 * Checks the view tunnel service against the backend's HTTPS health endpoint: a rejected import, a
 * valid import, then check-in while the tunnel's download step keeps failing. A generated
 * certificate is trusted through the JVM trust store properties, so the service's HTTPS calls to
 * the local server succeed. The service is driven both by launcher commands and by direct setters,
 * and its string properties are read back as the observable state.
 */
package com.valsarix.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.valsarix.connector.view.BViewTunnelService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Certs;

class ViewTunnelTest {
    @TempDir Path dir;

    /**
     * Checks the condition every 100 ms and fails once ms milliseconds have passed without it
     * holding.
     */
    static void await(BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) { if (System.currentTimeMillis() > end) fail("condition not reached"); Thread.sleep(100); }
    }

    @Test
    void importThenCheckInWithTheOriginUntilOnlyTheDownloadBlocks() throws Exception {
        Path keyStore = dir.resolve("portal.p12");
        Certs.ensure(keyStore);
        // Set before the station boots, so the service's HTTPS calls trust the locally generated
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", Certs.trustStoreOf(keyStore).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", Certs.PASSWORD);
        try (StationFixture f = new StationFixture(dir, StationFixture.connector("")
                + "add /Services PlatformService SystemPlatformService\n"
                + "add /Services WebService WebService httpsEnabled=true httpsPort=4911\n"
                + "add /Services ViewTunnel ViewTunnelService\n")) {
            f.backend.serveHealth(0, keyStore, "view-token");
            BViewTunnelService view = (BViewTunnelService) f.get("/Services/ViewTunnel");

            // A device_uuid that is not a UUID is rejected: lastError says so and the device UUID
            // stays empty.
            Path bad = Files.writeString(dir.resolve("bad.valsarix"), "{\"format\":\"valsarix-hmi-tunnel\",\"version\":2,\"device_uuid\":\"nope\"}");
            f.launcher.execute("invoke /Services/ViewTunnel importValsarix " + bad);
            assertEquals("importValsarix rejected: device_uuid is not a UUID", view.getLastError());
            assertEquals("", view.getDeviceUuid());

            Path file = Files.writeString(dir.resolve("plant.valsarix"), "{\"format\":\"valsarix-hmi-tunnel\",\"version\":2,"
                + "\"device_uuid\":\"9a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d\",\"hostname\":\"plant.example.net\",\"tunnel_token\":\"tt\","
                + "\"api_token\":\"view-token\",\"health_url\":\"https://127.0.0.1:" + f.backend.httpsPort() + "/api/devices/health\"}");
            // A valid import fills the hostname and deletes the imported file.
            f.launcher.execute("invoke /Services/ViewTunnel importValsarix " + file);
            assertEquals("", view.getLastError());
            assertEquals("plant.example.net", view.getHostname());
            assertFalse(Files.exists(file));

            view.setViewEnabled(true);
            // Waits until a check-in has been recorded and the download step has failed. Status
            // then stays connecting, while the origin resolves to the web service's HTTPS port
            // 4911.
            await(() -> !view.getLastCheckIn().isEmpty() && view.getLastError().startsWith("cloudflared download: Failed"), 12_000);
            assertEquals("https://127.0.0.1:4911", view.getEffectiveOrigin());
            assertEquals("connecting", view.getViewStatus());
            // The health server keeps each check-in body. The first one carries the device UUID,
            // the resolved origin as service, and the station name under meta.niagara.
            JsonObject checkIn = f.json("/admin/health").get(0).getAsJsonObject();
            assertEquals("9a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d", checkIn.get("device_uuid").getAsString());
            assertEquals("https://127.0.0.1:4911", checkIn.getAsJsonObject("origin").get("service").getAsString());
            assertEquals("Test", checkIn.getAsJsonObject("meta").getAsJsonObject("niagara").get("station_name").getAsString());

            // The status reads stopped as soon as the setter returns, with no wait.
            view.setViewEnabled(false);
            assertEquals("stopped", view.getViewStatus());
        }
    }
}
