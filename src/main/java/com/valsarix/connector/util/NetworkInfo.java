/*
 * Lists network interfaces and picks one IPv4 address as the host's primary. primary() turns every
 * IPv4 address on every interface into a Candidate, marked preferred when useful() accepts the
 * interface, and choose() keeps the best by score with a name/address tie-break. Enumeration and
 * the scan both run in doPrivileged blocks, and a failure on one interface only drops that
 * interface's remaining addresses.
 */
package com.valsarix.connector.util;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Network inspection helpers.
 *
 * <p>Eligibility for the primary candidate is "up + non-loopback"; virtual and
 * other "noise" adapters only lower a candidate's score and are never filtered
 * out. {@link #primary()} wraps its own work in {@code AccessController}.
 */
public final class NetworkInfo {

    private NetworkInfo() {
    }

    /** All network interfaces, or an empty list on failure. */
    public static List<NetworkInterface> interfaces() {
        return AccessController.doPrivileged((PrivilegedAction<List<NetworkInterface>>) () -> {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                // A null enumeration and a SocketException both give an empty list, so callers can
                // iterate without null checks.
                return en == null ? Collections.emptyList() : Collections.list(en);
            } catch (SocketException e) {
                return Collections.emptyList();
            }
        });
    }

    /**
     * Informational "is this an interesting adapter" — used for
     * preference scoring, never for filtering.
     */
    public static boolean useful(NetworkInterface ni) {
        try {
            // Down, loopback and unreadable interfaces are never useful; the rest fail only when
            // the lowercased name plus display name contains a noise word, so "VMware Network
            // Adapter" hits "vmware".
            if (ni.isLoopback() || !ni.isUp()) return false;
        } catch (SocketException e) {
            return false;
        }
        String combined = (ni.getName() + " " + ni.getDisplayName()).toLowerCase(Locale.ROOT);
        String[] noise = {
                "loopback", "virtualbox", "vmware", "hyper-v", "vpn", "fortinet", "tap",
                "tunnel", "teredo", "6to4", "ip-https", "wan miniport", "kernel debug",
                "wi-fi direct", "bluetooth",
        };
        for (String n : noise) if (combined.contains(n)) return false;
        return true;
    }

    public static String formatMac(byte[] mac) {
        if (mac == null || mac.length == 0) return null;
        StringBuilder b = new StringBuilder();
        for (byte v : mac) {
            if (b.length() > 0) b.append(':');
            // Masking with 0xFF avoids sign extension, so byte -1 becomes 255 and prints "ff";
            // bytes {0x0a, 0xff} format as "0a:ff".
            int n = v & 0xFF;
            b.append(Character.forDigit(n >>> 4, 16)).append(Character.forDigit(n & 0x0F, 16));
        }
        return b.toString();
    }

    /** One IPv4 candidate ready for scoring. */
    public static final class Candidate {
        public final String name;
        public final Inet4Address address;
        public final boolean up;
        public final boolean loopback;
        public final boolean preferred;
        public final boolean virtual;
        public final NetworkInterface networkInterface;

        public Candidate(String name, Inet4Address address, boolean up, boolean loopback,
                         boolean preferred, boolean virtual, NetworkInterface ni) {
            this.name = name;
            this.address = address;
            this.up = up;
            this.loopback = loopback;
            this.preferred = preferred;
            this.virtual = virtual;
            this.networkInterface = ni;
        }

        private int score() {
            // Weights 8, 4, 2, 1 make each flag outweigh all lower ones together: a preferred
            // virtual link-local address scores 8, beating a non-preferred physical site-local one
            // at 7.
            return (preferred ? 8 : 0)
                    + (!virtual ? 4 : 0)
                    + (address.isSiteLocalAddress() ? 2 : 0)
                    + (!address.isLinkLocalAddress() ? 1 : 0);
        }

        private String key() {
            return name + "/" + address.getHostAddress();
        }
    }

    /**
     * Deterministic best-candidate selection: highest weighted score, then
     * lexicographically-smallest interface-name + address tie-break. Null when
     * the list holds nothing usable.
     */
    public static Candidate choose(List<Candidate> candidates) {
        Candidate best = null;
        for (Candidate c : candidates) {
            // Down or loopback interfaces and null, loopback, wildcard or multicast addresses are
            // skipped, so a list of only those returns null.
            if (!c.up || c.loopback || c.address == null
                    || c.address.isLoopbackAddress()
                    || c.address.isAnyLocalAddress()
                    || c.address.isMulticastAddress()) continue;
            if (best == null
                    || c.score() > best.score()
                    || (c.score() == best.score() && c.key().compareTo(best.key()) < 0)) {
                best = c;
            }
        }
        return best;
    }

    /** Live snapshot, inside one {@code AccessController} wrap; null if none. */
    public static Candidate primary() {
        return AccessController.doPrivileged((PrivilegedAction<Candidate>) () -> {
            List<Candidate> candidates = new ArrayList<>();
            for (NetworkInterface ni : interfaces()) {
                try {
                    // A SocketException or SecurityException abandons only this interface;
                    // addresses already added from it stay in the list.
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        if (ia.getAddress() instanceof Inet4Address) {
                            candidates.add(new Candidate(ni.getName(),
                                    (Inet4Address) ia.getAddress(), ni.isUp(),
                                    ni.isLoopback(), useful(ni), ni.isVirtual(), ni));
                        }
                    }
                } catch (SocketException | SecurityException ignored) {
                }
            }
            return choose(candidates);
        });
    }
}
