/*
 * Declares a simulated field bus of three devices (only 1001 has objects) and boots a station;
 * each test runs deploy jobs by name with JSON arguments and reads the JSON result. The small
 * helpers pull the job's status from the nested "data" object and its summary from the top level.
 * The tests cover network creation, discovery, device and point import, object deletion, COV
 * resubscription walks, the sweep of proxies whose object has vanished, and applying a pulled
 * config block to the network.
 */
package com.valsarix.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.link.ip.BBacnetIpLinkLayer;
import com.tridium.bacnetAws.BBacnetAwsNetwork;
import com.valsarix.connector.bacnet.CovSubscribePacer;
import com.valsarix.connector.bacnet.UnknownProxySweeper;
import com.valsarix.connector.util.SimpleJson;
import java.nio.file.Path;
import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BControlPoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.FieldBus;

class BacnetJobsTest {
    @TempDir Path dir;
    StationFixture f;
    /**
     * Device 1001 holds objects of type 0 at instances 0 and 1, type 5 at instance 2 and type 19
     * at instance 4. The points imported below address these by instance.
     */
    static final String BUS = "{\"devices\":["
        + "{\"instance\":1001,\"ip\":\"10.20.0.21\",\"vendor\":5,\"objects\":[{\"type\":0,\"instance\":0,\"value\":18.5},{\"type\":0,\"instance\":1,\"value\":21.5},{\"type\":5,\"instance\":2,\"value\":true},{\"type\":19,\"instance\":4,\"value\":2}]},"
        + "{\"instance\":1002,\"ip\":\"10.20.0.22\",\"vendor\":24,\"objects\":[]},"
        + "{\"instance\":2001,\"ip\":\"10.20.0.40\",\"vendor\":8,\"objects\":[]}]}";
    static final String NET = "/Drivers/ValsarixBacnetAws";

    @BeforeEach void boot() throws Exception {
        FieldBus.declare(BUS);
        f = new StationFixture(dir, StationFixture.connector(""));
    }
    @AfterEach void stop() { f.close(); }

    /**
     * A result without a "data" object gives null here, and status then gives null as well.
     */
    static String data(String result) { return SimpleJson.getObject(result, "data"); }
    static String status(String result) { return SimpleJson.getString(data(result), "status"); }
    static String summary(String result) { return SimpleJson.getString(result, "summary"); }
    String ensure() { return f.run("niagara.deploy_ensure_bacnet_network", "{\"local_device_instance\":3900,\"udp_port\":47808,\"design_id\":1}"); }
    /**
     * A controller name of "AHU 1" becomes the slot AHU_1, which the tests read back.
     */
    String importDevice(int instance, String ip) {
        return f.run("niagara.deploy_import_bacnet_device", "{\"device_instance\":" + instance + ",\"ip_address\":\"" + ip + "\",\"controller_name\":\"AHU 1\",\"design_id\":1}");
    }
    /**
     * Points are always imported on device 1001 and named "P" plus the point id.
     */
    String importPoint(int id, int object, String type) {
        return f.run("niagara.deploy_import_bacnet_point", "{\"point_id\":" + id + ",\"device_instance\":1001,\"object_instance\":" + object
            + ",\"point_type\":\"" + type + "\",\"point_name\":\"P" + id + "\",\"design_id\":1}");
    }
    BBacnetProxyExt proxy(String slot) { return (BBacnetProxyExt) ((BControlPoint) f.get(NET + "/AHU_1/points/" + slot)).getProxyExt(); }

    @Test
    void ensureCreatesTheNetworkOnceAndRefusesOtherFlavors() {
        assertEquals("created", status(ensure()));
        BBacnetAwsNetwork net = (BBacnetAwsNetwork) f.get(NET);
        assertEquals(3900, net.getLocalDevice().getObjectId().getInstanceNumber());
        assertTrue(net.isNetworkReady());
        // A second ensure reports already_exists instead of creating a second network.
        assertEquals("already_exists", status(ensure()));
        assertEquals("station:|slot:" + NET, f.registry.get("bacnet_network:default").slotOrd);
        // Flavors other than the Supervisor bacnetAws network are refused, and the reason is given
        // in the summary.
        assertTrue(summary(f.run("niagara.deploy_ensure_bacnet_network", "{\"network_flavor\":\"mstp\"}")).startsWith("Only Supervisor bacnetAws"));
    }

    @Test
    void discoverFindsTheDeclaredDevicesAndListsImportedOnes() {
        assertTrue(summary(f.run("niagara.deploy_discover_bacnet_devices", "{}")).startsWith("BacnetAwsNetwork not found"));
        ensure();
        String found = data(f.run("niagara.deploy_discover_bacnet_devices", "{}"));
        // All three declared devices answer Who-Is, but none is imported yet, so device_count is
        // 0.
        assertEquals(Integer.valueOf(3), SimpleJson.getInt(found, "whois_discovered"));
        assertEquals(Integer.valueOf(0), SimpleJson.getInt(found, "device_count"));
        importDevice(1002, "10.20.0.22");
        found = data(f.run("niagara.deploy_discover_bacnet_devices", "{\"device_instance\":1002}"));
        assertEquals(Integer.valueOf(1), SimpleJson.getInt(found, "whois_discovered"));
        // The greedy ".*" keeps only the last device_instance in the array text, so this checks
        // that the last entry, and with one match the only one, is 1002.
        assertEquals("[1002]", SimpleJson.getArray(found, "devices").replaceAll(".*\"device_instance\":(\\d+).*", "[$1]"));
    }

    @Test
    void importDeviceBindsTheDiscoveredAddressAndRefreshesOnReimport() {
        ensure();
        String created = data(importDevice(1001, "10.20.0.99"));
        assertEquals("created", SimpleJson.getString(created, "status"));
        BBacnetDevice d = (BBacnetDevice) f.get(NET + "/AHU_1");
        assertEquals("10.20.0.21:47808", String.valueOf(d.getAddress()));
        assertEquals(5, d.getVendorId());
        assertEquals("ok", SimpleJson.getString(created, "device_status"));
        assertEquals("already_exists", status(importDevice(1001, "10.20.0.21")));
        // Importing again must not add a second device.
        assertEquals(1, ((BBacnetAwsNetwork) f.get(NET)).getDeviceList().length);
        assertEquals("station:|slot:" + NET + "/AHU_1", f.registry.get("bacnet_device:1001").slotOrd);
        // An instance of 0 fails as a whole job, so result_status is read at the top level, not
        // inside "data".
        assertEquals("failed", SimpleJson.getString(importDevice(0, "10.20.0.21"), "result_status"));
    }

    @Test
    void importPointPicksThePolicyReadsOrSubscribesAndDropsUnknownObjects() {
        ensure();
        importDevice(1001, "10.20.0.21");
        String ai = data(importPoint(900, 1, "AI"));
        assertEquals("FAST", SimpleJson.getString(ai, "tuning_policy"));
        assertEquals(Boolean.TRUE, SimpleJson.getBoolean(ai, "is_polled"));
        // Object instance 1 holds 21.5 on the bus, so a successful read shows that value with ok
        // status.
        assertEquals("21.5 {ok}", ((BControlPoint) f.get(NET + "/AHU_1/points/P900")).getOut());
        String bv = data(importPoint(901, 2, "BV"));
        assertEquals("COV_IP", SimpleJson.getString(bv, "tuning_policy"));
        assertEquals(Boolean.TRUE, SimpleJson.getBoolean(bv, "is_cov"));
        assertEquals("already_exists", status(importPoint(901, 2, "BV")));
        // An MSV import reports its object class as MV.
        assertEquals("MV", SimpleJson.getString(data(importPoint(904, 4, "MSV")), "object_class"));

        // Instance 77 is not on the bus, so no point is created and no registry entry is kept.
        String ghost = importPoint(902, 77, "AI");
        assertTrue(summary(ghost).startsWith("BACnet object missing (Object Unknown)"));
        assertNull(f.get(NET + "/AHU_1/points").get("P902"));
        assertNull(f.registry.get("point:902"));
    }

    @Test
    void deleteBacnetObjectRemovesOwnedPointsAndNamesWhyNothingWasRemoved() {
        ensure();
        importDevice(1001, "10.20.0.21");
        importPoint(900, 1, "AI");
        importPoint(903, 2, "BV");
        String del = "{\"device_instance\":1001,\"object_instance\":1,\"object_type\":\"analog-input\"}";
        assertEquals("deleted", status(f.run("niagara.deploy_delete_bacnet_object", del)));
        assertNull(f.get(NET + "/AHU_1/points").get("P900"));
        // Deleting again finds nothing and gives not_found as the reason.
        assertEquals("not_found", SimpleJson.getString(data(f.run("niagara.deploy_delete_bacnet_object", del)), "reason"));
        importPoint(905, 0, "AI");
        // The same request with object_instance 0 removes P905, which was imported just before.
        assertEquals("deleted", status(f.run("niagara.deploy_delete_bacnet_object", del.replace("\"object_instance\":1", "\"object_instance\":0"))));
        assertEquals("no_device", SimpleJson.getString(data(f.run("niagara.deploy_delete_bacnet_object", del.replace("1001", "5555"))), "reason"));
        // A network slot name that does not exist gives no_network before any device lookup.
        assertEquals("no_network", SimpleJson.getString(data(f.run("niagara.deploy_delete_bacnet_object", del.replace("{", "{\"network_slot_name\":\"Other\","))), "reason"));
        // Once its registry entry is gone, P903 counts as unowned, so the delete is skipped and
        // the point stays.
        f.registry.unregister("point:903");
        assertEquals("skipped_unowned", status(f.run("niagara.deploy_delete_bacnet_object", "{\"device_instance\":1001,\"object_instance\":2,\"point_type\":\"BV\"}")));
        assertNotNull(f.get(NET + "/AHU_1/points").get("P903"));
    }

    @Test
    void walksResubscribeLostCovAndSweepOwnedProxiesWhoseObjectVanished() {
        ensure();
        importDevice(1001, "10.20.0.21");
        importPoint(900, 1, "AI");
        importPoint(901, 2, "BV");
        // With an empty bus, the refresh drops COV on P901 and the next walk cannot resubscribe
        // it.
        FieldBus.declare("{\"devices\":[]}");
        proxy("P901").refresh();
        assertFalse(proxy("P901").isCOV());
        assertEquals(0, CovSubscribePacer.walkOneExisting());
        assertTrue(CovSubscribePacer.countExisting().lastWalkStatus.startsWith("P901:"));
        // The bus returns without object type 0 instance 1, the object behind P900. The first walk
        // after that gives 0 and the second resubscribes P901.
        FieldBus.declare(BUS.replace("{\"type\":0,\"instance\":1,\"value\":21.5},", ""));
        assertEquals(0, CovSubscribePacer.walkOneExisting());
        assertEquals(1, CovSubscribePacer.walkOneExisting());
        assertTrue(proxy("P901").isCOV());

        proxy("P900").refresh();
        // The sweep removes P900 and its registry entry; a second sweep finds nothing left to
        // remove.
        assertEquals(1, UnknownProxySweeper.walkOne(f.registry));
        assertNull(f.get(NET + "/AHU_1/points").get("P900"));
        assertNull(f.registry.get("point:900"));
        assertEquals(0, UnknownProxySweeper.walkOne(f.registry));
    }

    @Test
    void configPullAppliesTheNiagaraBlockAndTheHeartbeatReportsIt() throws Exception {
        // Replaces the fixture from boot with one carrying an edgeBoxUid. The new one uses the
        // same directory and is closed by stop.
        f.close();
        f = new StationFixture(dir, StationFixture.connector("edgeBoxUid=box-1"));
        f.admin("POST", "/admin/config", "{\"niagara\":{\"local_device_instance\":4100,\"udp_port\":47809,\"ip_mode\":\"bbmd\",\"bbmd_address\":\"10.20.0.1\"}}");
        BValsarixEdgeConnectorService svc = (BValsarixEdgeConnectorService) f.get("/Services/EdgeConnector");
        // The posted config is expected to take effect only after the connector service restarts.
        svc.stop();
        svc.start();
        BBacnetAwsNetwork net = (BBacnetAwsNetwork) f.get(NET);
        assertEquals(4100, net.getLocalDevice().getObjectId().getInstanceNumber());
        BBacnetIpLinkLayer ip = (BBacnetIpLinkLayer) ((BBacnetStack) net.getBacnetComm()).getNetwork().getIpPort().getLink();
        assertEquals("47809", ip.getUdpPort());
        assertTrue(ip.getBbmdEnabled());
        // The heartbeat read below is the last one recorded, taken after this second restart, so
        // it must carry the applied values.
        svc.stop();
        svc.start();
        JsonArray hbs = f.json("/admin/heartbeats");
        JsonObject snap = hbs.get(hbs.size() - 1).getAsJsonObject().getAsJsonObject("metadata").getAsJsonObject("bacnet_aws");
        assertEquals(4100, snap.get("local_device_instance").getAsInt());
        assertEquals(47809, snap.get("udp_port").getAsInt());
        assertEquals("bbmd", snap.get("ip_mode").getAsString());

        javax.baja.sys.BComponent drivers = f.get("/Drivers");
        // After the network is renamed, the next config must update the renamed network and must
        // not create another one; Drivers keeps a single child.
        drivers.rename(drivers.getProperty("ValsarixBacnetAws"), "SiteNet", null);
        f.admin("POST", "/admin/config", "{\"niagara\":{\"local_device_instance\":4200}}");
        svc.stop();
        svc.start();
        assertEquals(1, drivers.getChildComponents().length);
        assertEquals(4200, ((BBacnetAwsNetwork) f.get("/Drivers/SiteNet")).getLocalDevice().getObjectId().getInstanceNumber());
    }
}
