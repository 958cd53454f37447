/*
 * Checks WindowsFirewall's ensure and remove against Netsh, a test double whose rules() map the
 * tests read and edit directly, and against a runner that always fails. Each call returns a status
 * line that the tests match.
 */
package com.valsarix.connector.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Netsh;

class WindowsFirewallTest {
    /**
     * Built from an install path and null; only its absolute path and its rule name are used
     * below.
     */
    final File station = WindowsFirewall.stationExecutable("/opt/niagara", null);

    @Test
    void ensureCreatesThenFindsTheRuleAndReplacesOneThatDiffers() throws Exception {
        Netsh netsh = new Netsh(true, true);
        String name = WindowsFirewall.ruleName(station);
        assertEquals("Ready: created " + name, WindowsFirewall.ensure(station, netsh));
        assertEquals("Ready: " + name, WindowsFirewall.ensure(station, netsh));
        // Pointing the rule at another program makes the next ensure rebuild it with the station's
        // absolute path.
        netsh.rules().get(name).put("program", "/elsewhere/station.exe");
        assertEquals("Ready: created " + name, WindowsFirewall.ensure(station, netsh));
        assertEquals(station.getAbsolutePath(), netsh.rules().get(name).get("program"));
        assertEquals("Removed: " + name, WindowsFirewall.remove(station, netsh));
        assertEquals("Not present: " + name, WindowsFirewall.remove(station, netsh));
    }

    @Test
    void profilesDecideBeforeAnyRuleIsTouched() {
        // With a first argument of false, ensure reports the firewall as off; with a second
        // argument of false, it reports a policy block and leaves rules empty.
        assertEquals("Not needed: Windows Firewall is off", WindowsFirewall.ensure(station, new Netsh(false, true)));
        Netsh gpo = new Netsh(true, false);
        assertTrue(WindowsFirewall.ensure(station, gpo).startsWith("Blocked by policy"));
        assertTrue(gpo.rules().isEmpty());
        // A runner that throws IOException on any command yields a Failed line that names the
        // exception class.
        assertTrue(WindowsFirewall.ensure(station, c -> { throw new java.io.IOException("no netsh"); }).startsWith("Failed: IOException; IT must allow"));
    }
}
