/*
 * Boots a station in a temporary directory with an alarm delivery service pointed at BACKEND, two
 * boolean schedules, two users with notification profiles and an Ops recipient that lists both,
 * then drives it through launcher commands. Delivery happens off the test thread, so each test
 * polls service or recipient getters with await until the expected state appears or the deadline
 * fails the test. The tests cover a repeated alarm, a wrong alarm password that is later
 * corrected, and setup errors such as an invalid SMS number or an empty device UUID.
 */
package com.valsarix.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.valsarix.connector.alarm.BValsarixAlarmDeliveryService;
import com.valsarix.connector.alarm.BValsarixAlarmRecipient;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlarmDeliveryTest {
    @TempDir Path dir;
    StationFixture f;
    BValsarixAlarmDeliveryService svc;
    BValsarixAlarmRecipient recipient;
    /**
     * Both executions in the first test use this same uuid, and that test expects exactly one send
     * call in the HTTP activity.
     */
    static final String ALARM = "alarm /Alarms/Ops offnormal source=AHU_1 msg=Too_hot uuid=11111111-2222-3333-4444-555555555555 time=2026-12-16T10:00:00Z";

    @BeforeEach void boot() throws Exception {
        f = new StationFixture(dir, StationFixture.connector("") + String.join("\n",
            "add /Services UserService UserService",
            "add /Services AlarmDelivery ValsarixAlarmDeliveryService portalBaseUrl=BACKEND deviceUuid=6f1c2d3e-4b5a-4c6d-8e7f-0a1b2c3d4e5f alarmPassword=alarm-secret",
            "add / Schedules Folder",
            "add /Schedules Always BooleanSchedule",
            "set /Schedules/Always weekly daily 00:00-24:00",
            "add /Schedules Never BooleanSchedule",
            "add /Services/UserService alice User email=alice@example.com cellPhoneNumber=+1-613-555-0143",
            "add /Services/UserService/alice valsarixAlarmNotifications ValsarixAlarmNotificationProfile email=hours emailHours=station:|slot:/Schedules/Always sms=hours smsHours=station:|slot:/Schedules/Always",
            "add /Services/UserService bob User email=bob@example.com",
            "add /Services/UserService/bob valsarixAlarmNotifications ValsarixAlarmNotificationProfile email=hours emailHours=station:|slot:/Schedules/Never",
            "add / Alarms Folder",
            "add /Alarms Ops ValsarixAlarmRecipient users=station:|slot:/Services/UserService/alice,station:|slot:/Services/UserService/bob", ""));
        svc = (BValsarixAlarmDeliveryService) f.get("/Services/AlarmDelivery");
        recipient = (BValsarixAlarmRecipient) f.get("/Alarms/Ops");
    }
    @AfterEach void stop() { f.close(); }

    /**
     * The condition is checked before the deadline on each pass, so a condition that becomes true
     * on the last 100 ms poll still passes.
     */
    static void await(BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) { if (System.currentTimeMillis() > end) fail("condition not reached"); Thread.sleep(100); }
    }

    @Test
    void anAlarmReachesTheUsersInHoursOnceAndShowsThePortalReceipt() throws Exception {
        assertTrue(f.launcher.execute(ALARM));
        assertTrue(f.launcher.execute(ALARM));
        await(() -> svc.getLastHttpCode() == 202 && svc.getQueueCount() == 0, 8000);
        // Leaves time for a second delivery to show up, if one were made, before the results and
        // the send count are read.
        Thread.sleep(1500);
        String results = svc.getDeliveryResults();
        assertTrue(results.contains("{\"channel\":\"email\",\"to\":\"alice@example.com\",\"status\":\"sent\""), results);
        // The configured number "+1-613-555-0143" is expected with its separators removed.
        assertTrue(results.contains("{\"channel\":\"sms\",\"to\":\"+16135550143\",\"status\":\"sent\""), results);
        assertFalse(results.contains("bob@"));
        assertEquals(results, recipient.getDeliveryResults());
        // Splitting on the marker gives one more piece than there are matches, so one send yields
        // two pieces and a count of 1.
        assertEquals(1, svc.getHttpActivity().split("\"target\":\"send\"").length - 1);
        assertEquals("ok", String.valueOf(recipient.getStatus()));
    }

    @Test
    void aWrongPasswordBlocksDeliveryUntilItIsCorrected() throws Exception {
        svc.setAlarmPassword(javax.baja.security.BPassword.make("wrong"));
        assertTrue(f.launcher.execute(ALARM));
        // While the portal answers 401, the alarm stays queued rather than being dropped, as the
        // next line checks.
        await(() -> svc.getFaultCause().endsWith("(401)"), 8000);
        assertEquals(1, svc.getQueueCount());
        svc.setAlarmPassword(javax.baja.security.BPassword.make("alarm-secret"));
        // After the password is restored, the same queued alarm must be sent and the fault cause
        // cleared, with no new alarm raised.
        await(() -> svc.getLastHttpCode() == 202 && svc.getQueueCount() == 0, 15000);
        assertEquals("", svc.getFaultCause());
    }

    @Test
    void setupMessagesProfilesAndBadContactsAreReported() throws Exception {
        // Carol's number "12345" is not a valid Canada/US number, so her SMS delivery is discarded
        // and the reason appears on the recipient.
        f.launcher.execute("add /Services/UserService carol User cellPhoneNumber=12345");
        f.launcher.execute("invoke /Services/AlarmDelivery addUserProfiles");
        await(() -> f.get("/Services/UserService/carol").get("valsarixAlarmNotifications") != null, 5000);
        f.launcher.execute("set /Services/UserService/carol/valsarixAlarmNotifications sms hours");
        f.launcher.execute("set /Services/UserService/carol/valsarixAlarmNotifications smsHours station:|slot:/Schedules/Always");
        f.launcher.execute("set /Alarms/Ops users station:|slot:/Services/UserService/carol");
        f.launcher.execute("alarm /Alarms/Ops offnormal source=AHU_1");
        await(() -> recipient.getDiscardedCount() == 1, 5000);
        assertEquals("SMS number is not a valid Canada/US number", recipient.getFaultCause());

        // Bob now has a second notification profile; the alarm aimed at alice must still reach the
        // portal.
        f.launcher.execute("add /Services/UserService/bob second ValsarixAlarmNotificationProfile");
        f.launcher.execute("invoke /Services/AlarmDelivery addUserProfiles");
        f.launcher.execute("alarm /Alarms/Ops offnormal source=AHU_1 user=/Services/UserService/alice");
        await(() -> svc.getLastHttpCode() == 202, 8000);

        // An empty device UUID alone is enough to raise the configuration fault.
        svc.setDeviceUuid("");
        await(() -> svc.getFaultCause().equals("Configure device UUID and alarm password"), 5000);
    }
}
