/*
 * Runs each deployment job type directly through the fixture's dispatcher, without polling, and
 * checks both the JSON result and the station tree or files it leaves behind. A fresh station
 * boots for every test. Jobs build on each other: a device sync creates the system, controller and
 * Points folders that a proxy point needs. The ownership registry records each created item under
 * a key such as controller:100 or point:500, which later renames, syncs and deletes look up. Names
 * with spaces appear as underscored slot and file names.
 */
package com.valsarix.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.valsarix.connector.util.SimpleJson;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.tag.Id;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SandboxJobsTest {
    @TempDir Path dir;
    StationFixture f;
    /**
     * Tests derive renamed variants by string replacement on this text, so the exact system name,
     * controller name and trailing controller id matter.
     */
    static final String DEVICE = "{\"design_id\":1,\"system_id\":10,\"system_name\":\"Plant A\",\"controller_name\":\"AHU 1\",\"design_system_controller_id\":100}";
    /**
     * Follows from DEVICE: "Plant A" and "AHU 1" become the slot names Plant_A and AHU_1.
     */
    static final String POINTS = "/valsarix/Systems/Plant_A/Controllers/AHU_1/Points";

    @BeforeEach void boot() throws Exception { f = new StationFixture(dir, StationFixture.connector("")); }
    @AfterEach void stop() { f.close(); }

    /**
     * Job-specific fields sit under data. Their status is the outcome word, such as created,
     * already_exists or renamed.
     */
    static String data(String result) { return SimpleJson.getObject(result, "data"); }
    static String status(String result) { return SimpleJson.getString(data(result), "status"); }
    /**
     * Builds a point payload for the same design, system and controller as DEVICE. extra is
     * appended raw before the closing brace, so it must be empty or start with a comma.
     */
    String point(int id, String name, String type, String extra) {
        return "{\"design_id\":1,\"system_id\":10,\"system_name\":\"Plant A\",\"controller_name\":\"AHU 1\",\"point_id\":" + id
            + ",\"point_name\":\"" + name + "\",\"point_type\":\"" + type + "\"" + extra + "}";
    }

    @Test
    void syncDeviceCreatesReusesAndMovesRenamedFolders() {
        assertEquals("created", status(f.run("niagara.deploy_sync_device", DEVICE)));
        assertNotNull(f.get(POINTS));
        assertEquals("already_exists", status(f.run("niagara.deploy_sync_device", DEVICE)));
        BComponent controller = f.get("/valsarix/Systems/Plant_A/Controllers/AHU_1");
        // Renaming both system and controller under the same design_system_controller_id moves the
        // existing controller instead of creating one. assertSame proves it is the same component,
        // and a single child under Systems shows the old Plant_A folder is gone.
        String moved = f.run("niagara.deploy_sync_device", DEVICE.replace("Plant A", "Plant B").replace("AHU 1", "AHU 2"));
        assertEquals("controller_renamed", status(moved));
        assertEquals(Boolean.TRUE, SimpleJson.getBoolean(data(moved), "system_renamed"));
        assertSame(controller, f.get("/valsarix/Systems/Plant_B/Controllers/AHU_2"));
        assertEquals(1, f.get("/valsarix/Systems").getChildComponents().length);
        assertEquals("station:|slot:/valsarix/Systems/Plant_B/Controllers/AHU_2", f.registry.get("controller:100").slotOrd);
        // A payload holding only design_id fails instead of creating anything.
        assertEquals("failed", SimpleJson.getString(f.run("niagara.deploy_sync_device", "{\"design_id\":1}"), "result_status"));
    }

    @Test
    void createProxyPointAppliesMetadataAndRenamesInPlace() {
        // Before any device sync, the Points folder is missing, and the job fails with a hint to
        // sync the device first.
        assertTrue(SimpleJson.getString(f.run("niagara.deploy_create_proxy_point", point(500, "Supply Temp", "AI", "")), "summary").contains("Run niagara.deploy_sync_device first"));
        f.run("niagara.deploy_sync_device", DEVICE);
        // AI yields a numeric writable. The hs:Sensor tag is stored as hs:sensor, the point gets
        // an enabled history extension, and enable_alarm adds an alarm extension with alarm
        // inhibit set.
        String created = f.run("niagara.deploy_create_proxy_point", point(500, "Supply Temp", "AI",
            ",\"facets\":{\"units\":\"celsius\",\"precision\":1},\"haystack_tags\":[\"point\",\"hs:Sensor\",\"his\"],\"enable_alarm\":true"));
        assertEquals("success", SimpleJson.getString(created, "result_status"));
        BControlPoint p = (BControlPoint) f.get(POINTS + "/Supply_Temp");
        assertTrue(p instanceof BNumericWritable);
        assertEquals("celsius", String.valueOf(p.getFacets().get("units")));
        assertTrue(p.tags().contains(Id.newId("hs", "sensor")));
        assertTrue(p.getChildren(BHistoryExt.class)[0].getEnabled());
        assertTrue(p.getChildren(BAlarmSourceExt.class)[0].getAlarmInhibit().getBoolean());

        assertEquals("already_exists", status(f.run("niagara.deploy_create_proxy_point", point(500, "Supply Temp", "AI", ""))));
        // Reusing point_id 500 with a new name renames the slot in place: the component is the
        // same object and Points still holds one child.
        assertEquals("renamed", status(f.run("niagara.deploy_create_proxy_point", point(500, "Supply Air Temp", "AI", ""))));
        assertSame(p, f.get(POINTS + "/Supply_Air_Temp"));
        assertEquals(1, f.get(POINTS).getChildComponents().length);
        // Switching an existing point from AI to BO is refused rather than replacing the
        // component.
        assertTrue(SimpleJson.getString(f.run("niagara.deploy_create_proxy_point", point(500, "Supply Air Temp", "BO", "")), "summary").contains("different component type"));
        // Creates a second controller (id 101) and fills the target slot name with a plain string
        // property, so moving point 500 there collides.
        f.run("niagara.deploy_sync_device", DEVICE.replace("AHU 1", "AHU 2").replace("100}", "101}"));
        f.get(POINTS.replace("AHU_1", "AHU_2")).add("Supply_Air_Temp", javax.baja.sys.BString.make("taken"));
        // The failed move leaves the point where it was.
        assertTrue(SimpleJson.getString(f.run("niagara.deploy_create_proxy_point", point(500, "Supply Air Temp", "AI", "").replace("AHU 1", "AHU 2")), "summary").startsWith("Move failed"));
        assertSame(p, f.get(POINTS + "/Supply_Air_Temp"));
        // The type code is upper-cased in the error, so "xx" is reported as XX.
        String unknownType = f.run("niagara.deploy_create_proxy_point", point(501, "Other", "xx", ""));
        assertEquals(List.of("Point type XX not enabled yet"), SimpleJson.parseStringArray(SimpleJson.getArray(unknownType, "errors")));
    }

    @Test
    void syncPointReappliesFacetsTagsAndExtensions() {
        f.run("niagara.deploy_sync_device", DEVICE);
        f.run("niagara.deploy_create_proxy_point", point(501, "Fan", "BO", ",\"haystack_tags\":[\"point\",\"cmd\",\"his\"]"));
        BControlPoint p = (BControlPoint) f.get(POINTS + "/Fan");
        assertTrue(p instanceof BBooleanWritable);
        // Sync replaces rather than merges. activeText and inactiveText become trueText and
        // falseText, the cmd tag is dropped because haystack_tags lists only point, and
        // enable_history false removes the history extension.
        String synced = f.run("niagara.deploy_sync_point",
            "{\"point_id\":501,\"facets\":{\"activeText\":\"Run\",\"inactiveText\":\"Stop\"},\"haystack_tags\":[\"point\"],\"enable_history\":false}");
        assertEquals("synced", status(synced));
        assertEquals(BFacets.make("falseText", javax.baja.sys.BString.make("Stop"), "trueText", javax.baja.sys.BString.make("Run")), p.getFacets());
        assertFalse(p.tags().contains(Id.newId("hs", "cmd")));
        assertEquals(0, p.getChildren(BHistoryExt.class).length);
        // Sync finds points only through registry keys, so an id that was never created fails.
        assertTrue(SimpleJson.getString(f.run("niagara.deploy_sync_point", "{\"point_id\":999}"), "summary").contains("not in the ownership registry"));
    }

    @Test
    void syncPxWritesMovesOnRenameAndRefusesForeignFiles() throws Exception {
        // px_xml is JSON-escaped here; the file on disk must hold the unescaped text.
        String px = "{\"design_id\":1,\"system_id\":10,\"system_name\":\"Plant A\",\"schematic_id\":7,\"schematic_name\":\"Main View\",\"px_xml\":\"<px a=\\\"1\\\"/>\"}";
        // PX files are written under the station home, in a path built from the system and
        // schematic names.
        Path home = dir.resolve("home/valsarix/Systems");
        assertEquals("created", status(f.run("niagara.deploy_sync_px", px)));
        assertEquals("<px a=\"1\"/>", Files.readString(home.resolve("Plant_A/Graphics/Main_View.px")));
        assertEquals("already_exists", status(f.run("niagara.deploy_sync_px", px)));
        // Renaming both names moves the file and removes the old system directory. The registry's
        // file ord for schematic:7 follows the new path.
        assertEquals("renamed", status(f.run("niagara.deploy_sync_px", px.replace("Plant A", "Plant B").replace("Main View", "Overview"))));
        assertTrue(Files.exists(home.resolve("Plant_B/Graphics/Overview.px")));
        assertFalse(Files.exists(home.resolve("Plant_A")));
        assertEquals("file:^valsarix/Systems/Plant_B/Graphics/Overview.px", f.registry.get("schematic:7").slotOrd);

        // A file the registry does not own now occupies Other.px. A different schematic id that
        // maps to the same name is refused instead of overwriting it.
        Files.writeString(home.resolve("Plant_B/Graphics/Other.px"), "<px/>");
        String foreign = f.run("niagara.deploy_sync_px", px.replace("Plant A", "Plant B").replace("\"schematic_id\":7", "\"schematic_id\":8").replace("Main View", "Other"));
        assertTrue(SimpleJson.getString(foreign, "summary").startsWith("Refusing to write PX"));
    }

    @Test
    void deleteOwnedRemovesOnceAndRefusesOrdsOutsideTheSandbox() throws Exception {
        f.run("niagara.deploy_sync_device", DEVICE);
        f.run("niagara.deploy_create_proxy_point", point(500, "Temp", "AI", ""));
        // Deleting is repeatable: a second call on the same key reports already_absent.
        assertEquals("deleted", status(f.run("niagara.deploy_delete_owned", "{\"ownership_key\":\"point:500\"}")));
        assertNull(f.get(POINTS).get("Temp"));
        assertEquals("already_absent", status(f.run("niagara.deploy_delete_owned", "{\"ownership_key\":\"point:500\"}")));

        // An entry pointing at the connector service lies outside the sandbox root, so delete
        // refuses it and the service survives.
        f.registry.register("rogue:1", "station:|slot:/Services/EdgeConnector", "folder", 1);
        String refused = f.run("niagara.deploy_delete_owned", "{\"ownership_key\":\"rogue:1\"}");
        assertTrue(SimpleJson.getString(refused, "summary").startsWith("Sandbox violation"));
        assertNotNull(f.get("/Services/EdgeConnector"));
    }
}
