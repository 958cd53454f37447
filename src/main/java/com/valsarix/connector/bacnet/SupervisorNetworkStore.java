/*
 * Finds or creates a BACnet/IP network under the station's Drivers folder and reports on it.
 * ensure and applyDesired both resolve /Drivers, find or add the network in a slot, configure its
 * IP port and NIC, set the Local Device instance and tuning policies, and return an immutable
 * record of what they did. ensure leaves an existing port and an already numbered Local Device as
 * they are, while applyDesired (reached from applyFromSaasConfig) overrides them and also sets the
 * BBMD/foreign-device mode. Read-side helpers build device lookups, BACnet/IP addresses, status
 * text and the heartbeat JSON. Link-layer properties that may be absent are read and written by
 * reflection, and failures are ignored.
 */
package com.valsarix.connector.bacnet;

import com.valsarix.connector.jobs.handlers.SyncDeviceHandler;
import com.valsarix.connector.util.SimpleJson;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.link.BLinkLayerChoice;
import com.tridium.bacnet.stack.link.ip.BBacnetIpLinkLayer;
import com.tridium.bacnet.stack.network.BBacnetNetworkLayer;
import com.tridium.bacnet.stack.network.BNetworkPort;
import com.tridium.bacnetAws.BBacnetAwsNetwork;

import java.util.HashSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetNetworkNumberQuality;
import javax.baja.bacnet.export.BLocalBacnetDevice;
import javax.baja.bacnet.io.BBacnetComm;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * Immutable result of ensure or applyDesired: every field is final and set once by the private
 * constructor, so callers read what a single call did. No state is kept between calls; each static
 * entry point resolves the station components again.
 */
public final class SupervisorNetworkStore {
    private static final Logger log = Logger.getLogger("com.valsarix.connector.bacnet");

    public final BBacnetAwsNetwork network;
    public final String networkSlot;
    /**
     * Derived from the slot name when the record is built, not passed in.
     */
    public final String networkOrd;
    public final boolean createdNetwork;
    public final boolean createdIpPort;
    /**
     * True only when ensure neither created the network nor attached a new IP port; applyDesired
     * always stores false.
     */
    public final boolean leftExistingAlone;
    public final String policiesSummary;
    /**
     * Summary text from configureIpPort, such as a nic= line or an ip_port= status token, for
     * diagnostics.
     */
    public final String adapterSummary;
    /**
     * The instance actually in effect after the call, which can differ from the one requested when
     * an existing Local Device was kept.
     */
    public final int localDeviceInstance;

    private SupervisorNetworkStore(
        BBacnetAwsNetwork network,
        String networkSlot,
        boolean createdNetwork,
        boolean createdIpPort,
        boolean leftExistingAlone,
        String policiesSummary,
        String adapterSummary,
        int localDeviceInstance
    ) {
        this.network = network;
        this.networkSlot = networkSlot;
        this.networkOrd = DriverSpace.networkOrd(networkSlot);
        this.createdNetwork = createdNetwork;
        this.createdIpPort = createdIpPort;
        this.leftExistingAlone = leftExistingAlone;
        this.policiesSummary = policiesSummary;
        this.adapterSummary = adapterSummary;
        this.localDeviceInstance = localDeviceInstance;
    }

    /** Prepare ValsarixBacnetAws. Creates it only if it does not exist. */
    public static SupervisorNetworkStore ensure(
        String networkSlot,
        int localDeviceInstance,
        int udpPort,
        String adapterHint
    ) throws Exception {
        // With a null bind IP, the NIC choice in bestEnum is scored on the adapter hint and the
        // fixed address and Wi-Fi cues only.
        return ensure(networkSlot, localDeviceInstance, udpPort, adapterHint, null);
    }

    public static SupervisorNetworkStore ensure(
        String networkSlot,
        int localDeviceInstance,
        int udpPort,
        String adapterHint,
        String bindIp
    ) throws Exception {
        // A null or blank slot falls back to the default name before normalisation;
        // resolveExisting and applyDesired use the same rule, so all three look in the same slot
        // for the same input.
        String slot = SyncDeviceHandler.toSlotName(networkSlot == null || networkSlot.trim().isEmpty()
            ? DriverSpace.DEFAULT_NETWORK_SLOT
            : networkSlot);
        BComponent drivers = requireDrivers();
        boolean createdNetwork = false;

        // Only a component of the AWS network type in that slot counts; any other value there is
        // treated as missing, and the add below then uses the same slot name.
        BBacnetAwsNetwork network = findAwsNetwork(drivers, slot);
        if (network == null) {
            network = new BBacnetAwsNetwork();
            drivers.add(slot, network);
            createdNetwork = true;
            log.info("SupervisorNetworkStore: created BacnetAwsNetwork slot=" + slot);
        }

        // An existing IP port is left alone; its transport is edited only
        // when the network was created here.
        boolean mutateTransport = createdNetwork;
        // mutateTransport guards only a port that already exists: if an existing network has no IP
        // port, configureIpPort still creates and configures one.
        IpPortSetup ipSetup = configureIpPort(network, udpPort, adapterHint, bindIp, mutateTransport);
        // Runs after the port setup; on a network found here an already numbered Local Device
        // keeps its instance.
        int instance = applyLocalDeviceInstance(network, localDeviceInstance, createdNetwork);
        String policies = ValsarixTuningPolicies.ensureApprovedPolicies(network.getTuningPolicies());

        // Example: an existing network whose existing IP port was found gives createdNetwork=false
        // and ipSetup.created=false, so leftAlone is true; if a port had to be attached, it is
        // false.
        boolean leftAlone = !createdNetwork && !ipSetup.created;
        return new SupervisorNetworkStore(
            network,
            slot,
            createdNetwork,
            ipSetup.created,
            leftAlone,
            policies,
            ipSetup.summary,
            instance
        );
    }

    /** Existing-only lookup; does not create components. */
    public static BBacnetAwsNetwork resolveExisting(String networkSlot) {
        // Any failure, including a station without /Drivers, yields null rather than an exception.
        try {
            BComponent drivers = requireDrivers();
            String slot = SyncDeviceHandler.toSlotName(networkSlot == null || networkSlot.trim().isEmpty()
                ? DriverSpace.DEFAULT_NETWORK_SLOT
                : networkSlot);
            return findAwsNetwork(drivers, slot);
        } catch (Exception e) {
            return null;
        }
    }

    /** Resolve a remote BACnet device from the internal BBacnetNetwork. */
    public static BBacnetDevice lookupDevice(BBacnetNetwork network, int deviceInstance) {
        // Instance 0 or negative is never looked up and returns null.
        if (network == null || deviceInstance <= 0) {
            return null;
        }
        // Object type 8 is the BACnet device object type, so this builds the device's object
        // identifier.
        BBacnetObjectIdentifier id = BBacnetObjectIdentifier.make(8, deviceInstance);
        BBacnetDevice byId = network.lookupDeviceById(id);
        if (byId != null) {
            return byId;
        }
        // Fall back to scanning the device list.
        BBacnetDevice[] list = network.getDeviceList();
        if (list == null) {
            return null;
        }
        // The fallback compares only the instance number of each device's object id, skipping null
        // entries and null ids.
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null
                && list[i].getObjectId() != null
                && list[i].getObjectId().getInstanceNumber() == deviceInstance) {
                return list[i];
            }
        }
        return null;
    }

    /** IPv4 + port as a Niagara BACnet/IP device-binder address. Port defaults 47808. */
    public static BBacnetAddress ipMacAddress(String ipv4, int udpPort) {
        return ipMacAddress(ipv4, udpPort, 0);
    }

    /**
     * Routed-aware MAC + network number. For a device off the local BACnet/IP
     * segment (behind a router) the MAC is the router's ip:port and the
     * networkNumber is the target DNET; for a local device networkNumber is 0.
     */
    public static BBacnetAddress ipMacAddress(String ipv4, int udpPort, int networkNumber) {
        if (ipv4 == null) {
            return null;
        }
        // Exactly four dot-separated parts are required; "10.0.0" or a hostname returns null.
        String[] parts = ipv4.trim().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        try {
            byte[] mac = new byte[6];
            for (int i = 0; i < 4; i++) {
                int o = Integer.parseInt(parts[i]);
                // Any octet outside 0..255 returns null, and a non-numeric octet reaches the
                // NumberFormatException handler below.
                if (o < 0 || o > 255) {
                    return null;
                }
                mac[i] = (byte) o;
            }
            int port = udpPort > 0 ? udpPort : 47808;
            mac[4] = (byte) ((port >> 8) & 0xFF);
            mac[5] = (byte) (port & 0xFF);
            // Address type 2 is BACnet/IP (see macTypeName).
            int net = networkNumber > 0 ? networkNumber : 0;
            // A zero or negative network number is stored as 0, which marks the device as local
            // rather than routed.
            BBacnetAddress addr = new BBacnetAddress(net, mac);
            addr.setAddressType(2);
            return addr;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The network number configured on the BACnet/IP port, or 0. */
    public static int ipPortNetworkNumber(BBacnetAwsNetwork network) {
        if (network == null) {
            return 0;
        }
        // Uses the same port search as configureIpPort; no port or a non-positive number reads as
        // 0.
        BNetworkPort port = findIpPort(network, network.getBacnetComm());
        if (port == null) {
            return 0;
        }
        int net = port.getNetworkNumber();
        return net > 0 ? net : 0;
    }

    /** Human data-link label for a BACnet address (IP, MS/TP, ...). */
    public static String macTypeName(BBacnetAddress addr) {
        if (addr == null) {
            return "";
        }
        try {
            // Maps the address type code to a short label; any other code, or an exception while
            // reading it, gives "unknown".
            switch (addr.getAddressType()) {
                case 1:
                    return "ethernet";
                case 2:
                    return "ip";
                case 3:
                    return "mstp";
                case 4:
                    return "sc";
                default:
                    return "unknown";
            }
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /** "type mac-addr" for a discovered/known BACnet device, or empty. */
    public static String deviceAddressText(BBacnetDevice device) {
        if (device == null) {
            return "";
        }
        try {
            BBacnetAddress addr = device.getAddress();
            if (addr == null) {
                return "";
            }
            // Example output: "ip " followed by the address's own text form.
            return macTypeName(addr) + " " + addr.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Driver status token, e.g. ok, down, disabled — empty if unavailable. */
    public static String deviceStatusText(BBacnetDevice device) {
        if (device == null) {
            return "";
        }
        try {
            return String.valueOf(device.getStatus());
        } catch (Throwable t) {
            return "";
        }
    }

    /** True when driver health reports the device is down. */
    public static boolean deviceIsDown(BBacnetDevice device) {
        // A missing device counts as down, but an exception while reading health counts as not
        // down.
        if (device == null) {
            return true;
        }
        try {
            return device.getHealth() != null && device.getHealth().getDown();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Last fail cause from device health; empty when unavailable. */
    public static String deviceLastFailCause(BBacnetDevice device) {
        if (device == null) {
            return "";
        }
        try {
            // Null health or a null cause both give an empty string.
            if (device.getHealth() == null || device.getHealth().getLastFailCause() == null) {
                return "";
            }
            return device.getHealth().getLastFailCause();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Absolute Niagara ord for a component (station handle + slot path), suitable
     * for {@code station:|slot:/Drivers/...} BOrd resolution.
     */
    public static String componentOrd(BComponent c) {
        if (c == null) {
            return "";
        }
        try {
            // The slot-path ord is preferred; if it is null or reading it throws, the raw slot
            // path with a "slot:" prefix is used instead.
            BOrd slot = c.getSlotPathOrd();
            if (slot != null) {
                return absoluteSlotOrd(slot.toString());
            }
        } catch (Throwable ignored) {
            // fall through
        }
        return absoluteSlotOrd("slot:" + c.getSlotPath());
    }

    /**
     * Normalize a slot-only or station-qualified component ord to the canonical
     * {@code station:|slot:/...} form.
     */
    public static String absoluteSlotOrd(String ord) {
        // Examples: "slot:/Drivers/X" and "/Drivers/X" both become "station:|slot:/Drivers/X"; a
        // "station:" ord is returned as given; any other text is returned trimmed and unchanged;
        // null or blank gives "".
        if (ord == null || ord.trim().isEmpty()) {
            return "";
        }
        String s = ord.trim();
        if (s.startsWith("station:")) {
            return s;
        }
        if (s.startsWith("slot:")) {
            return "station:|" + s;
        }
        if (s.startsWith("/")) {
            return "station:|slot:" + s;
        }
        return s;
    }

    private static BComponent requireDrivers() throws Exception {
        // Resolves the Drivers folder by ord first, then falls back to the station's "Drivers"
        // slot; each result is used only if it is a component.
        BObject obj = BOrd.make("station:|slot:/Drivers").get(null);
        if (obj instanceof BComponent) {
            return (BComponent) obj;
        }
        BStation station = Sys.getStation();
        if (station != null) {
            BValue value = station.get("Drivers");
            if (value instanceof BComponent) {
                return (BComponent) value;
            }
        }
        // Thrown when neither lookup finds a component, so ensure and applyDesired fail and the
        // lookup helpers return null.
        throw new IllegalStateException("Station has no /Drivers folder — Supervisor expected.");
    }

    private static BBacnetAwsNetwork findAwsNetwork(BComponent drivers, String slot) {
        BValue value = drivers.get(slot);
        if (value instanceof BBacnetAwsNetwork) {
            return (BBacnetAwsNetwork) value;
        }
        return null;
    }

    /**
     * Carries whether configureIpPort attached a new port and the summary text returned to
     * callers.
     */
    private static final class IpPortSetup {
        final boolean created;
        final String summary;

        IpPortSetup(boolean created, String summary) {
            this.created = created;
            this.summary = summary;
        }
    }

    /**
     * Finds the IP port; if none exists, attaches a new one to the stack's network layer, and if
     * one exists but mutateExisting is false, returns at once with a left_alone summary. Otherwise
     * it sets the UDP port, network number 0 with configured quality, the NIC and the enabled
     * flag, in that order. A comm that is not a BACnet stack gives "ip_port=no_stack" with nothing
     * changed.
     */
    private static IpPortSetup configureIpPort(BBacnetAwsNetwork network, int udpPort, String adapterHint, String bindIp, boolean mutateExisting) {
        int port = udpPort > 0 ? udpPort : 47808;
        BBacnetComm comm = network.getBacnetComm();
        boolean created = false;
        BNetworkPort existing = findIpPort(network, comm);
        if (existing == null) {
            BBacnetNetworkLayer layer = networkLayer(comm);
            if (layer == null) {
                return new IpPortSetup(false, "ip_port=no_stack");
            }
            existing = BNetworkPort.make(1, BLinkLayerChoice.ip);
            layer.setIpPort(existing);
            created = true;
            log.info("SupervisorNetworkStore: set ipPort on BacnetNetworkLayer");
        } else if (!mutateExisting) {
            // The left-alone summary still carries the port list and any fault text so the state
            // can be inspected without being changed.
            return new IpPortSetup(false, "ip_port=left_alone" + portDump(comm) + ipFault(existing));
        }

        // applyUdp checks the link type itself, so on a non-IP link this step does nothing before
        // the not_ip return below.
        applyUdp(existing, port);
        existing.setNetworkNumber(0);
        existing.setNetworkNumberQuality(BBacnetNetworkNumberQuality.configured);
        if (!(existing.getLink() instanceof BBacnetIpLinkLayer)) {
            // A non-IP link returns before the NIC choice and before setEnabled, so such a port
            // keeps its enabled state.
            return new IpPortSetup(created, "ip_port=not_ip");
        }
        BBacnetIpLinkLayer ip = (BBacnetIpLinkLayer) existing.getLink();
        String nic = applyNic(ip, adapterHint, bindIp);
        // Enabled only after the UDP port and NIC are set; the summary reads the values back from
        // the link and port.
        existing.setEnabled(true);
        return new IpPortSetup(
            created,
            nic + " udp=" + ip.getUdpPort() + " enabled=" + existing.getEnabled() + portDump(comm) + ipFault(existing)
        );
    }

    /** Port fault text when the port reports one, else empty. */
    private static String ipFault(BNetworkPort existing) {
        if (existing == null) {
            return "";
        }
        try {
            String cause = existing.getFaultCause();
            // A null or blank cause gives "", and a cause is trimmed, so the summary gains "
            // fault=..." only for real text.
            if (cause == null || cause.trim().isEmpty()) {
                return "";
            }
            return " fault=" + cause.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Compact "ports=id/net/status,..." dump for diagnostics. */
    private static String portDump(BBacnetComm comm) {
        BBacnetNetworkLayer layer = networkLayer(comm);
        if (layer == null) {
            return " ports=no_layer";
        }
        // Example output: " ports=id1/net0/on,id2/net5/off"; null entries are skipped.
        BNetworkPort[] list = layer.getPorts();
        if (list == null || list.length == 0) {
            return " ports=empty";
        }
        StringBuilder sb = new StringBuilder(" ports=");
        for (int i = 0; i < list.length; i++) {
            BNetworkPort p = list[i];
            if (p == null) {
                continue;
            }
            if (i > 0) {
                sb.append(',');
            }
            sb.append("id").append(p.getPortId())
                .append('/').append("net").append(p.getNetworkNumber())
                .append(p.getEnabled() ? "/on" : "/off");
        }
        return sb.toString();
    }

    /**
     * The before text and the adapter choice lists are captured before any change, so the log
     * shows the old and new adapter/IP pair with the options that were offered. The adapter and
     * the adapter id are each picked from their own range with the same hints, and their setter
     * failures are logged, not thrown. The IP choices are read after the adapter setters run. A
     * null pick leaves that property unchanged.
     */
    private static String applyNic(BBacnetIpLinkLayer ip, String adapterHint, String bindIp) {
        refreshAdapters(ip);
        String before = enumTag(ip.getAdapter()) + "/" + enumTag(ip.getIpAddress());
        String adapterChoices = enumChoices(ip.getAdapter()) + "|" + enumChoices(ip.getAdapterId());
        BEnum adapterPick = bestEnum(ip.getAdapter(), adapterHint, bindIp);
        BEnum adapterIdPick = bestEnum(ip.getAdapterId(), adapterHint, bindIp);
        if (adapterPick != null) {
            try {
                ip.setAdapter(adapterPick);
            } catch (Throwable t) {
                log.warning("SupervisorNetworkStore: setAdapter failed " + t.getMessage());
            }
        }
        if (adapterIdPick != null) {
            try {
                ip.setAdapterId(adapterIdPick);
            } catch (Throwable t) {
                log.warning("SupervisorNetworkStore: setAdapterId failed " + t.getMessage());
            }
        }
        String ipChoices = enumChoices(ip.getIpAddress());
        BEnum ipPick = bestEnum(ip.getIpAddress(), adapterHint, bindIp);
        if (ipPick != null) {
            ip.setIpAddress(ipPick);
        }
        String after = enumTag(ip.getAdapter()) + "/" + enumTag(ip.getIpAddress());
        log.info("SupervisorNetworkStore: nic " + before + " -> " + after
            + " adapters=[" + adapterChoices + "] ips=[" + ipChoices + "]");
        return "nic=" + after + " adapters=[" + adapterChoices + "] ips=[" + ipChoices + "]";
    }

    /**
     * Asks the link to refresh its adapter list before choices are read; the second method is
     * tried only if the first throws, and only its failure is logged.
     */
    private static void refreshAdapters(BBacnetIpLinkLayer ip) {
        try {
            ip.doQueryForAdapters();
        } catch (Throwable t) {
            try {
                ip.queryForAdapters();
            } catch (Throwable t2) {
                log.warning("SupervisorNetworkStore: queryForAdapters failed " + t2.getMessage());
            }
        }
    }

    /** Pick the best range-based enum choice that matches the desired adapter/IP. */
    private static BEnum bestEnum(BEnum current, String adapterHint, String bindIp) {
        // Scores every choice in the enum's range and returns the highest scorer, or null when no
        // choice reaches 40. Null current value, null range, no ordinals or an exception reading
        // them also give null, which leaves the property unchanged.
        if (current == null) {
            return null;
        }
        BEnumRange range = current.getRange();
        if (range == null) {
            return null;
        }
        int[] ords;
        try {
            ords = range.getOrdinals();
        } catch (Throwable t) {
            return null;
        }
        if (ords == null || ords.length == 0) {
            return null;
        }
        // The hint is lowercased to match the lowercased tag text; the bind IP is only trimmed.
        String hint = adapterHint == null ? "" : adapterHint.trim().toLowerCase();
        String ip = bindIp == null ? "" : bindIp.trim();
        BEnum best = null;
        int bestScore = 0;
        for (int i = 0; i < ords.length; i++) {
            BEnum e;
            try {
                e = range.get(ords[i]);
            } catch (Throwable t) {
                continue;
            }
            if (e == null) {
                continue;
            }
            // Decode Niagara's $XX escapes and skip none/disabled/no-address
            // and loopback choices.
            String tag = decodeNiagaraTag(enumTag(e) + " " + String.valueOf(e)).toLowerCase();
            // A bare "none" word is skipped unless the same text also has a 192.168. address or
            // "wi-fi", so such an entry can still be scored.
            if (tag.trim().isEmpty()
                || tag.contains("ip.adapter.none")
                || tag.contains("ip.adapter.disabled")
                || tag.contains("noaddress")
                || tag.contains("loopback")
                || tag.contains("127.0.0.1")
                || (tag.matches("(?s).*\\bnone\\b.*")
                    && !tag.contains("192.168.") && !tag.contains("wi-fi"))) {
                continue;
            }
            int score = 0;
            if (!ip.isEmpty() && !ip.equals("0.0.0.0") && tag.contains(ip)) {
                score += 100;
            }
            // Prefer a 192.168.254.* entry over a stale hint.
            if (tag.contains("192.168.254.")) {
                score += 80;
            }
            if (!hint.isEmpty() && tag.contains(hint)) {
                score += 50;
            }
            if (tag.contains("wi-fi") || tag.contains("wifi")
                || tag.contains("wireless") || tag.contains("ax201")) {
                score += 40;
            }
            // "wlan" counts only when the hint contains "wi" or the bind IP is on 192.168.254.
            if (tag.contains("wlan") && (hint.contains("wi") || ip.contains("192.168.254"))) {
                score += 40;
            }
            // Strictly greater, so on a tie the first choice in ordinal order wins.
            if (score > bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return bestScore >= 40 ? best : null;
    }

    /** Decode Niagara's $XX hex escapes in enum tags/strings. */
    private static String decodeNiagaraTag(String raw) {
        // Example: "Wi$2dFi" becomes "Wi-Fi" because hex 2d is 45, the '-' character.
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Two characters must follow the '$'; otherwise, or when they are not hex, the '$' is
            // copied as is.
            if (c == '$' && i + 2 < raw.length()) {
                try {
                    int code = Integer.parseInt(raw.substring(i + 1, i + 3), 16);
                    sb.append((char) code);
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                    /* fall through */
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Uses the tag when it is non-blank, otherwise the enum's toString, so callers always get some
     * text for a non-null enum.
     */
    private static String enumTag(BEnum e) {
        if (e == null) {
            return "";
        }
        try {
            String tag = e.getTag();
            if (tag != null && !tag.trim().isEmpty()) {
                return tag;
            }
        } catch (Throwable ignored) {
            // fall through
        }
        return String.valueOf(e);
    }

    /**
     * Builds a comma list of "tag" or "tag=display" entries over the whole range;
     * adapterChoicesJson splits this list on commas again. Any failure reading the range gives "".
     */
    private static String enumChoices(BEnum current) {
        if (current == null) {
            return "";
        }
        BEnumRange range;
        try {
            range = current.getRange();
        } catch (Throwable t) {
            return "";
        }
        if (range == null) {
            return "";
        }
        int[] ords;
        try {
            ords = range.getOrdinals();
        } catch (Throwable t) {
            return "";
        }
        if (ords == null || ords.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ords.length; i++) {
            BEnum e;
            try {
                e = range.get(ords[i]);
            } catch (Throwable t) {
                continue;
            }
            if (e == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(enumTag(e));
            String shown = String.valueOf(e);
            // The display text is added only when it differs from the tag.
            if (shown != null && !shown.equals(enumTag(e))) {
                sb.append('=').append(shown);
            }
        }
        return sb.toString();
    }

    private static void applyUdp(BNetworkPort existing, int port) {
        if (!(existing.getLink() instanceof BBacnetIpLinkLayer)) {
            return;
        }
        BBacnetIpLinkLayer ip = (BBacnetIpLinkLayer) existing.getLink();
        // The link layer takes the UDP port as a string.
        ip.setUdpPort(Integer.toString(port));
    }

    private static BBacnetNetworkLayer networkLayer(BBacnetComm comm) {
        // Only a BACnet stack exposes a network layer; any other comm, including null, gives null.
        if (comm instanceof BBacnetStack) {
            return ((BBacnetStack) comm).getNetwork();
        }
        return null;
    }

    /**
     * Tries in order: the network layer's IP port, any layer port with an IP link, slots named
     * "ipPort" or "IpPort" on the network and then on the comm, and finally an IP-linked
     * NetworkPort among the comm's nav children. The first hit wins.
     */
    private static BNetworkPort findIpPort(BBacnetAwsNetwork network, BBacnetComm comm) {
        // First the stack's network layer: its IP port, then any IP-linked port.
        BBacnetNetworkLayer layer = networkLayer(comm);
        if (layer != null) {
            BNetworkPort fromLayer = layer.getIpPort();
            if (fromLayer != null) {
                return fromLayer;
            }
            BNetworkPort[] ports = layer.getPorts();
            if (ports != null) {
                for (int i = 0; i < ports.length; i++) {
                    if (ports[i] != null && ports[i].getLink() instanceof BBacnetIpLinkLayer) {
                        return ports[i];
                    }
                }
            }
        }
        // Then accessor-shaped slots surfaced on the network / stack.
        BNetworkPort fromNetwork = namedPort(network, "ipPort");
        if (fromNetwork == null) {
            fromNetwork = namedPort(network, "IpPort");
        }
        if (fromNetwork != null) {
            return fromNetwork;
        }
        if (comm == null) {
            return null;
        }
        BNetworkPort named = namedPort(comm, "ipPort");
        if (named == null) {
            named = namedPort(comm, "IpPort");
        }
        if (named != null) {
            return named;
        }
        // Last resort: a direct NetworkPort child (never the Local Device).
        BINavNode[] kids = comm.getNavChildren();
        if (kids == null) {
            return null;
        }
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] instanceof BNetworkPort) {
                BNetworkPort p = (BNetworkPort) kids[i];
                if (p.getLink() instanceof BBacnetIpLinkLayer) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Returns the slot value only if it is a NetworkPort; a missing slot or another type gives
     * null.
     */
    private static BNetworkPort namedPort(BComponent parent, String slot) {
        if (parent == null || slot == null) {
            return null;
        }
        BValue value = parent.get(slot);
        return value instanceof BNetworkPort ? (BNetworkPort) value : null;
    }

    /**
     * Sets the Local Device instance used by ensure. A requested value of 0 or below, or one equal
     * to the current instance, changes nothing. Example: current 1001, requested 2002 on a network
     * found here leaves 1001 and logs a warning; on a network created here, or when the current
     * instance is 0, 2002 is written. No Local Device returns 0.
     */
    private static int applyLocalDeviceInstance(BBacnetNetwork network, int requested, boolean createdNetwork) {
        BLocalBacnetDevice local = network.getLocalDevice();
        if (local == null) {
            return 0;
        }
        int current = 0;
        if (local.getObjectId() != null) {
            current = local.getObjectId().getInstanceNumber();
        }
        if (requested <= 0) {
            return current;
        }
        if (current == requested) {
            return current;
        }
        // Never renumber an existing Local Device on a network that predates us.
        // Only align instance on a network we created here.
        if (!createdNetwork && current > 0) {
            log.warning("SupervisorNetworkStore: leave Local Device instance "
                + current + " (SaaS asked " + requested + ")");
            return current;
        }
        local.setObjectId(BBacnetObjectIdentifier.make(8, requested));
        return requested;
    }

    /** JSON snapshot of the Supervisor BACnet network for the heartbeat. */
    public static String heartbeatSnapshotJson() {
        // Never throws: no network gives exists=false with empty adapters, and any failure gives
        // exists=false with the error message.
        try {
            BBacnetAwsNetwork network = findAnyAwsNetwork();
            if (network == null) {
                return SimpleJson.object()
                    .put("exists", false)
                    .put("slot_name", "")
                    .putRaw("adapters", "[]")
                    .build();
            }
            BBacnetComm comm = network.getBacnetComm();
            BNetworkPort port = findIpPort(network, comm);
            BBacnetIpLinkLayer ip = port != null && port.getLink() instanceof BBacnetIpLinkLayer
                ? (BBacnetIpLinkLayer) port.getLink()
                : null;
            if (ip != null) {
                // Refreshes the adapter list first so the adapters array in the snapshot lists
                // current choices.
                refreshAdapters(ip);
            }
            int instance = 0;
            BLocalBacnetDevice local = network.getLocalDevice();
            if (local != null && local.getObjectId() != null) {
                instance = local.getObjectId().getInstanceNumber();
            }
            int udp = 47808;
            String adapter = "";
            String bindIp = "";
            if (ip != null) {
                try {
                    // The UDP port is stored as text; anything that does not parse as an integer
                    // is reported as 47808.
                    udp = Integer.parseInt(String.valueOf(ip.getUdpPort()).trim());
                } catch (Exception ignored) {
                    udp = 47808;
                }
                // Adapter and bind IP are reported decoded, without $XX escapes.
                adapter = decodeNiagaraTag(enumTag(ip.getAdapter()));
                bindIp = decodeNiagaraTag(enumTag(ip.getIpAddress()));
            }
            CovSubscribePacer.Counts cov = CovSubscribePacer.countExisting();
            return SimpleJson.object()
                .put("exists", true)
                .put("slot_name", network.getName())
                .put("slot_ord", componentOrd(network))
                .put("local_device_instance", instance)
                .put("udp_port", udp)
                .put("adapter", adapter)
                .put("bind_ip", bindIp)
                .put("ip_mode", readIpMode(ip))
                .put("bbmd_address", readStringProp(ip, "getBbmdAddress", "getForeignDeviceBbmd"))
                .putRaw("adapters", adapterChoicesJson(ip))
                .put("policies", ValsarixTuningPolicies.ensureApprovedPolicies(network.getTuningPolicies()))
                // CoV counts as held in Supervisor memory.
                .put("cov_wanted", cov.wanted)
                .put("cov_live", cov.live)
                .put("cov_pending", cov.pending)
                .put("cov_walk_attempts", cov.walkAttempts)
                .put("cov_last_walk", cov.lastWalkStatus)
                .put("unknown_walk_attempts", UnknownProxySweeper.walkAttempts())
                .put("unknown_dropped", UnknownProxySweeper.dropped())
                .put("unknown_last_walk", UnknownProxySweeper.lastWalkStatus())
                .build();
        } catch (Throwable t) {
            log.warning("SupervisorNetworkStore: heartbeat snapshot failed " + t.getMessage());
            return SimpleJson.object()
                .put("exists", false)
                .put("error", t.getMessage() == null ? "" : t.getMessage())
                .putRaw("adapters", "[]")
                .build();
        }
    }

    /** Apply SaaS desired config on heartbeat: ensure network exists and align supervisor settings. */
    public static void applyFromSaasConfig(String configJson) {
        // Empty input or "unchanged": true returns without touching the station.
        if (configJson == null || configJson.trim().isEmpty()) {
            return;
        }
        Boolean nestedUnchanged = SimpleJson.getBoolean(configJson, "unchanged");
        if (Boolean.TRUE.equals(nestedUnchanged)) {
            return;
        }
        String niagara = SimpleJson.getObject(configJson, "niagara");
        // A niagara object longer than two characters, that is more than "{}", counts as desired
        // settings.
        boolean hasDesired = niagara != null && niagara.length() > 2;
        BBacnetAwsNetwork existing = findAnyAwsNetwork();
        if (existing == null) {
            String slot = hasDesired ? SimpleJson.getString(niagara, "network_slot_name") : null;
            // Missing fields fall back to instance 0 (keep the current instance), UDP port 47808
            // and null adapter, bind IP and slot, which ensure maps to the default slot name.
            int instance = hasDesired && SimpleJson.getInt(niagara, "local_device_instance") != null
                ? SimpleJson.getInt(niagara, "local_device_instance") : 0;
            int udp = hasDesired && SimpleJson.getInt(niagara, "udp_port") != null
                ? SimpleJson.getInt(niagara, "udp_port") : 47808;
            String adapter = hasDesired ? SimpleJson.getString(niagara, "adapter") : null;
            String bindIp = hasDesired ? SimpleJson.getString(niagara, "bind_ip") : null;
            try {
                // A failed create is only logged; the lookup below then decides whether the IP
                // mode is applied.
                ensure(slot, instance, udp, adapter, bindIp);
                log.info("SupervisorNetworkStore: config pull created missing BacnetAwsNetwork");
            } catch (Exception e) {
                log.warning("SupervisorNetworkStore: config pull create failed " + e.getMessage());
            }
            // Looked up again by the default slot first, then any AWS network under Drivers, not
            // by the desired slot name.
            existing = findAnyAwsNetwork();
            if (existing != null && hasDesired) {
                applyIpMode(existing,
                    SimpleJson.getString(niagara, "ip_mode"),
                    SimpleJson.getString(niagara, "bbmd_address"),
                    SimpleJson.getInt(niagara, "bbmd_port") == null ? 47808
                        : SimpleJson.getInt(niagara, "bbmd_port"));
            }
            return;
        }
        // With an existing network and no desired settings, only the tuning policies are applied.
        if (!hasDesired) {
            try {
                ValsarixTuningPolicies.ensureApprovedPolicies(existing.getTuningPolicies());
            } catch (Throwable ignored) {
            }
            return;
        }
        try {
            // A slot name that holds no AWS network, or none given, means the existing network, so
            // no second network is created beside it.
            String slot = SimpleJson.getString(niagara, "network_slot_name");
            if (slot == null || findAwsNetwork(requireDrivers(), SyncDeviceHandler.toSlotName(slot)) == null) {
                slot = existing.getName();
            }
            // Here a missing BBMD port becomes 0, which makes applyIpMode skip the port setters.
            applyDesired(
                slot,
                SimpleJson.getInt(niagara, "local_device_instance") == null
                    ? 0 : SimpleJson.getInt(niagara, "local_device_instance"),
                SimpleJson.getInt(niagara, "udp_port") == null
                    ? 47808 : SimpleJson.getInt(niagara, "udp_port"),
                SimpleJson.getString(niagara, "adapter"),
                SimpleJson.getString(niagara, "bind_ip"),
                SimpleJson.getString(niagara, "ip_mode"),
                SimpleJson.getString(niagara, "bbmd_address"),
                SimpleJson.getInt(niagara, "bbmd_port") == null
                    ? 0 : SimpleJson.getInt(niagara, "bbmd_port")
            );
        } catch (Exception e) {
            log.warning("SupervisorNetworkStore: config pull apply failed " + e.getMessage());
        }
    }

    /** Force-apply desired adapter/BBMD/instance from SaaS (config pull path). */
    public static SupervisorNetworkStore applyDesired(
        String networkSlot,
        int localDeviceInstance,
        int udpPort,
        String adapterHint,
        String bindIp,
        String ipMode,
        String bbmdAddress,
        int bbmdPort
    ) throws Exception {
        String slot = SyncDeviceHandler.toSlotName(networkSlot == null || networkSlot.trim().isEmpty()
            ? DriverSpace.DEFAULT_NETWORK_SLOT
            : networkSlot);
        BComponent drivers = requireDrivers();
        boolean createdNetwork = false;
        BBacnetAwsNetwork network = findAwsNetwork(drivers, slot);
        if (network == null) {
            network = new BBacnetAwsNetwork();
            drivers.add(slot, network);
            createdNetwork = true;
            log.info("SupervisorNetworkStore: created BacnetAwsNetwork slot=" + slot);
        }
        IpPortSetup ipSetup = configureIpPort(network, udpPort, adapterHint, bindIp, true);
        // force=true skips the keep-existing check, so a positive requested instance always
        // replaces a different current one.
        int instance = applyLocalDeviceInstance(network, localDeviceInstance, createdNetwork, true);
        applyIpMode(network, ipMode, bbmdAddress, bbmdPort);
        String policies = ValsarixTuningPolicies.ensureApprovedPolicies(network.getTuningPolicies());
        return new SupervisorNetworkStore(
            network, slot, createdNetwork, ipSetup.created, false, policies, ipSetup.summary, instance
        );
    }

    /**
     * Prefers the default slot name, then the first AWS network among Drivers' nav children; any
     * exception, including a missing Drivers folder, gives null.
     */
    private static BBacnetAwsNetwork findAnyAwsNetwork() {
        try {
            BComponent drivers = requireDrivers();
            BBacnetAwsNetwork named = findAwsNetwork(drivers, DriverSpace.DEFAULT_NETWORK_SLOT);
            if (named != null) {
                return named;
            }
            BINavNode[] kids = drivers.getNavChildren();
            if (kids == null) {
                return null;
            }
            for (int i = 0; i < kids.length; i++) {
                if (kids[i] instanceof BBacnetAwsNetwork) {
                    return (BBacnetAwsNetwork) kids[i];
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same rules as the three-argument form, except force also allows renumbering a Local Device
     * on a network found here, and every change is logged.
     */
    private static int applyLocalDeviceInstance(
        BBacnetNetwork network,
        int requested,
        boolean createdNetwork,
        boolean force
    ) {
        BLocalBacnetDevice local = network.getLocalDevice();
        if (local == null) {
            return 0;
        }
        int current = 0;
        if (local.getObjectId() != null) {
            current = local.getObjectId().getInstanceNumber();
        }
        if (requested <= 0) {
            return current;
        }
        if (current == requested) {
            return current;
        }
        if (!force && !createdNetwork && current > 0) {
            log.warning("SupervisorNetworkStore: leave Local Device instance "
                + current + " (SaaS asked " + requested + ")");
            return current;
        }
        local.setObjectId(BBacnetObjectIdentifier.make(8, requested));
        log.info("SupervisorNetworkStore: Local Device instance " + current + " -> " + requested);
        return requested;
    }

    private static String adapterChoicesJson(BBacnetIpLinkLayer ip) {
        if (ip == null) {
            return "[]";
        }
        String raw = enumChoices(ip.getAdapter()) + "," + enumChoices(ip.getIpAddress());
        String[] parts = raw.split(",");
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        HashSet<String> seen = new HashSet<String>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i] == null ? "" : parts[i].trim();
            String decoded = decodeNiagaraTag(part);
            if (decoded.isEmpty() || decoded.toLowerCase().contains("none")
                || decoded.toLowerCase().contains("disabled")
                || decoded.toLowerCase().contains("loopback")
                || decoded.contains("127.0.0.1")) {
                continue;
            }
            String name = decoded;
            String addr = "";
            int eq = decoded.indexOf('=');
            // The name is the part after the first '='; an entry without one keeps its whole
            // decoded text as the name.
            if (eq > 0) {
                name = decoded.substring(eq + 1).trim();
            }
            Matcher m = Pattern
                .compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)").matcher(decoded);
            if (m.find()) {
                addr = m.group(1);
            }
            String key = name + "|" + addr;
            if (!seen.add(key)) {
                continue;
            }
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(SimpleJson.object()
                .put("name", name)
                .put("ip", addr)
                .build());
        }
        return sb.append(']').toString();
    }

    private static String readIpMode(BBacnetIpLinkLayer ip) {
        if (ip == null) {
            return "standard";
        }
        // BBMD takes precedence: if it reads true, the foreign-device flags are not checked;
        // properties that cannot be read count as not set.
        Boolean bbmd = readBooleanProp(ip, "getBbmdEnabled", "getIsBbmd");
        if (Boolean.TRUE.equals(bbmd)) {
            return "bbmd";
        }
        Boolean fd = readBooleanProp(ip, "getRegisterAsForeignDevice", "getForeignDevice");
        if (Boolean.TRUE.equals(fd)) {
            return "foreign_device";
        }
        return "standard";
    }

    /**
     * Does nothing for a blank mode, a missing IP port or a non-IP link. Mode "bbmd" enables BBMD,
     * "foreign_device" or "fd" enables foreign-device registration, and any other text turns both
     * off. Each setter is invoked by reflection, so names this link lacks are skipped silently.
     */
    private static void applyIpMode(BBacnetAwsNetwork network, String ipMode, String bbmdAddress, int bbmdPort) {
        if (network == null || ipMode == null || ipMode.trim().isEmpty()) {
            return;
        }
        BNetworkPort port = findIpPort(network, network.getBacnetComm());
        if (port == null || !(port.getLink() instanceof BBacnetIpLinkLayer)) {
            return;
        }
        BBacnetIpLinkLayer ip = (BBacnetIpLinkLayer) port.getLink();
        String mode = ipMode.trim().toLowerCase();
        if ("bbmd".equals(mode)) {
            invokeBoolean(ip, "setBbmdEnabled", true);
            invokeBoolean(ip, "setRegisterAsForeignDevice", false);
        } else if ("foreign_device".equals(mode) || "fd".equals(mode)) {
            invokeBoolean(ip, "setBbmdEnabled", false);
            invokeBoolean(ip, "setRegisterAsForeignDevice", true);
            invokeBoolean(ip, "setForeignDevice", true);
        } else {
            invokeBoolean(ip, "setBbmdEnabled", false);
            invokeBoolean(ip, "setRegisterAsForeignDevice", false);
            invokeBoolean(ip, "setForeignDevice", false);
        }
        // The same address is written under both setter names, and the same port under both port
        // setter names, so whichever property the link has receives the value.
        if (bbmdAddress != null && !bbmdAddress.trim().isEmpty()) {
            invokeString(ip, "setBbmdAddress", bbmdAddress.trim());
            invokeString(ip, "setForeignDeviceBbmd", bbmdAddress.trim());
        }
        if (bbmdPort > 0) {
            invokeInt(ip, "setBbmdPort", bbmdPort);
            invokeInt(ip, "setForeignDevicePort", bbmdPort);
        }
    }

    /**
     * Calls each no-argument getter in order and returns the first Boolean result; null when none
     * exists or none returns a Boolean.
     */
    private static Boolean readBooleanProp(Object target, String... methods) {
        if (target == null) {
            return null;
        }
        for (int i = 0; i < methods.length; i++) {
            try {
                Object v = target.getClass().getMethod(methods[i]).invoke(target);
                if (v instanceof Boolean) {
                    return (Boolean) v;
                }
            } catch (Throwable ignored) {
                // try next
            }
        }
        return null;
    }

    /**
     * Returns the first non-null getter result as text, or "" when none gives one.
     */
    private static String readStringProp(Object target, String... methods) {
        if (target == null) {
            return "";
        }
        for (int i = 0; i < methods.length; i++) {
            try {
                Object v = target.getClass().getMethod(methods[i]).invoke(target);
                if (v != null) {
                    return String.valueOf(v);
                }
            } catch (Throwable ignored) {
                // try next
            }
        }
        return "";
    }

    /**
     * Tries a primitive boolean parameter first, then a boxed Boolean; if neither method exists
     * the call is a silent no-op.
     */
    private static void invokeBoolean(Object target, String method, boolean value) {
        try {
            target.getClass().getMethod(method, boolean.class).invoke(target, value);
        } catch (Throwable ignored) {
            try {
                target.getClass().getMethod(method, Boolean.class).invoke(target, value);
            } catch (Throwable ignored2) {
                // optional on this Niagara build
            }
        }
    }

    private static void invokeString(Object target, String method, String value) {
        try {
            // Only a String-parameter method is tried, and a missing method is ignored.
            target.getClass().getMethod(method, String.class).invoke(target, value);
        } catch (Throwable ignored) {
            // optional
        }
    }

    /**
     * Same fallback as invokeBoolean: int parameter first, then Integer, else nothing happens.
     */
    private static void invokeInt(Object target, String method, int value) {
        try {
            target.getClass().getMethod(method, int.class).invoke(target, value);
        } catch (Throwable ignored) {
            try {
                target.getClass().getMethod(method, Integer.class).invoke(target, value);
            } catch (Throwable ignored2) {
                // optional
            }
        }
    }
}
