/*
 * Imports one BACnet/IP device by instance number under an existing bacnetAws network and records
 * it in the ownership registry as bacnet_device:<instance>. If the network already holds that
 * instance, the device's address, COV and enabled settings are refreshed and it is registered or
 * repointed. Otherwise a new device is built, its target ORD is checked against driver space, and
 * it is added, registered, bound by Who-Is and pinged. Either path ends in successWithTags, which
 * applies Haystack tags and merges their results into the JSON response.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.bacnet.BacnetWhoIsBinder;
import com.valsarix.connector.bacnet.DriverSpace;
import com.valsarix.connector.bacnet.SupervisorNetworkStore;
import com.valsarix.connector.facets.HaystackTagApplier;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnedEntry;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.util.SimpleJson;
import com.tridium.bacnetAws.BBacnetAwsDevice;
import com.tridium.bacnetAws.BBacnetAwsNetwork;

import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;

/**
 * Adds or ensures a discovered BACnet/IP device under BACnet Aws Network.
 */
public final class ImportBacnetDeviceHandler implements JobHandler {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    private final OwnershipRegistry registry;

    public ImportBacnetDeviceHandler(OwnershipRegistry registry) {
        this.registry = registry;
    }

    @Override
    public JobResult handle(EdgeJob job) throws Exception {
        int deviceInstance = job.payloadInt("device_instance");
        // An instance of zero or below is rejected before the network is looked up.
        if (deviceInstance <= 0) {
            return JobResult.error("Missing or invalid payload field: device_instance");
        }

        int designId = job.payloadInt("design_id");
        String slot = job.payloadString("network_slot_name");
        String controllerName = job.payloadString("controller_name");
        String ipv4 = job.payloadString("ip_address");
        int deviceUdp = job.payloadInt("device_udp_port");

        BBacnetAwsNetwork network = SupervisorNetworkStore.resolveExisting(slot);
        if (network == null) {
            return JobResult.error("BacnetAwsNetwork not found. Run niagara.deploy_ensure_bacnet_network first.");
        }

        // The key depends only on the instance, so the same device re-imported under another name
        // maps to the same registry entry.
        String ownershipKey = "bacnet_device:" + deviceInstance;
        BBacnetDevice existing = SupervisorNetworkStore.lookupDevice(network, deviceInstance);
        if (existing != null) {
            // The address is reapplied only when an IP address can be built from the payload;
            // otherwise the existing address is kept and address_applied is false.
            boolean addressApplied = applyDeviceAddress(existing, ipv4, deviceUdp, network);
            existing.setUseCov(true);
            existing.setEnabled(true);
            try {
                // Wrapped in a Throwable catch, so any failure setting this flag is ignored and
                // the import continues.
                existing.setDisableDeviceOnCovSubscriptionFailure(false);
            } catch (Throwable ignored) {
            }
            BacnetWhoIsBinder.Result whois = BacnetWhoIsBinder.bindExisting(network, deviceInstance);
            pingDevice(existing);

            String ord = SupervisorNetworkStore.componentOrd(existing);
            DriverSpace.assertAllowed(ord, registry);
            // The ORD is checked before the registry write, then registered if new or repointed if
            // the device's ORD has moved.
            if (!registry.isOwned(ownershipKey)) {
                registry.register(ownershipKey, ord, "bacnet_aws_device", designId);
            } else {
                registry.updateSlotOrd(ownershipKey, ord);
            }
            log.info("VALSARIX import_bacnet_device: already_exists instance=" + deviceInstance
                    + " ord=" + ord + " " + whois.summary);
            return successWithTags(job, existing, deviceJson("already_exists", deviceInstance,
                    existing.getName(), ord, addressApplied, existing, whois));
        }

        OwnedEntry owned = registry.get(ownershipKey);
        if (owned != null) {
            existing = SupervisorNetworkStore.lookupDevice(network, deviceInstance);
            if (existing != null) {
                return successWithTags(job, existing, deviceJson("already_exists", deviceInstance,
                        existing.getName(), SupervisorNetworkStore.componentOrd(existing), false, existing, null));
            }
        }

        // The slot name comes from controller_name when it is not blank, otherwise from
        // Device_<instance>, and is passed through SyncDeviceHandler.toSlotName.
        String deviceSlot = SyncDeviceHandler.toSlotName(
                controllerName != null && !controllerName.trim().isEmpty()
                        ? controllerName : "Device_" + deviceInstance);
        // Only one suffix is tried: for example, if "AHU1" is taken and the instance is 1234, the
        // slot becomes "AHU1_1234" without a second collision check.
        if (network.get(deviceSlot) != null) {
            deviceSlot = deviceSlot + "_" + deviceInstance;
        }

        BBacnetAwsDevice device = new BBacnetAwsDevice();
        // Object type 8 is BACnet's device object type, so the identifier is device,<instance>.
        device.setObjectId(BBacnetObjectIdentifier.make(8, deviceInstance), null);
        device.setUseCov(true);
        device.setEnabled(true);

        BBacnetAddress addr = SupervisorNetworkStore.ipMacAddress(
                ipv4, deviceUdp, SupervisorNetworkStore.ipPortNetworkNumber(network));
        // With no buildable address the device is added without one, and the response reports
        // address_applied false.
        if (addr != null) {
            device.setAddress(addr);
        }

        // The target ORD is built from the requested slot, falling back to ValsarixBacnetAws, and is
        // checked before the device is added to the network.
        String targetOrd = DriverSpace.networkOrd(slot != null && !slot.trim().isEmpty() ? slot : DriverSpace.DEFAULT_NETWORK_SLOT)
                + "/" + deviceSlot;
        DriverSpace.assertAllowed(targetOrd, registry);

        network.add(deviceSlot, device);
        String ord = SupervisorNetworkStore.componentOrd(device);
        // Registration uses the ORD the device actually received after add, not targetOrd.
        registry.register(ownershipKey, ord, "bacnet_aws_device", designId);

        log.info("VALSARIX import_bacnet_device: created instance=" + deviceInstance
                + " slot=" + deviceSlot);

        // Binding and pinging happen after the add, so they act on the device now in the network.
        BacnetWhoIsBinder.Result whois = BacnetWhoIsBinder.bindExisting(network, deviceInstance);
        pingDevice(device);

        return successWithTags(job, device, deviceJson("created", deviceInstance, deviceSlot, ord,
                addr != null, device, whois));
    }

    /**
     * Applies Haystack tags to the device and splices the tag result fields into the response
     * JSON. Tags are applied even when the JSON is returned unchanged. Tag errors turn the result
     * into a partial success.
     */
    private static JobResult successWithTags(
            EdgeJob job, BBacnetDevice device, String json) {
        HaystackTagApplier.Result tags = HaystackTagApplier.apply(job, device);
        // JSON that does not end in '}' is returned as is, and the tag results, including any
        // errors, are left out.
        if (json == null || json.length() < 2 || json.charAt(json.length() - 1) != '}') {
            return JobResult.success(json);
        }
        SimpleJson.Builder extra = SimpleJson.object();
        tags.mergeInto(extra);
        String extraJson = extra.build();
        // Fewer than three characters means the tag object is "{}" with nothing to merge.
        if (extraJson.length() < 3) {
            return tags.hasErrors()
                    ? JobResult.partialSuccess(json, "Device imported but Haystack tags had errors")
                    : JobResult.success(json);
        }
        // Drops the closing brace of one object and the opening brace of the other; for example
        // {"a":1} and {"t":2} become {"a":1,"t":2}.
        String merged = json.substring(0, json.length() - 1) + "," + extraJson.substring(1);
        if (tags.hasErrors()) {
            return JobResult.partialSuccess(merged, "Device imported but Haystack tags had errors");
        }
        return JobResult.success(merged);
    }

    /**
     * Returns true whenever an address could be built and set, even if the checkAddress that
     * follows fails silently.
     */
    private static boolean applyDeviceAddress(
            BBacnetDevice device, String ipv4, int deviceUdp, BBacnetAwsNetwork network) {
        BBacnetAddress addr = SupervisorNetworkStore.ipMacAddress(
                ipv4, deviceUdp, SupervisorNetworkStore.ipPortNetworkNumber(network));
        if (addr == null) {
            return false;
        }
        device.setAddress(addr);
        try {
            device.checkAddress();
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Tries doPing first and falls back to ping; a failure of both is ignored, so the import never
     * fails on a ping.
     */
    private static void pingDevice(BBacnetDevice device) {
        try {
            device.doPing();
        } catch (Throwable t) {
            try {
                device.ping();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds the per-device response, tolerating a null device or whois: booleans become false,
     * counts 0 and text "". whois_bound here reads boundTarget.
     */
    private static String deviceJson(
            String status,
            int instance,
            String slotName,
            String ord,
            boolean addressApplied,
            BBacnetDevice device,
            BacnetWhoIsBinder.Result whois) {
        return SimpleJson.object()
                .put("status", status)
                .put("device_instance", instance)
                .put("slot_name", slotName == null ? "" : slotName)
                .put("slot_ord", ord == null ? "" : ord)
                .put("address_applied", addressApplied)
                .put("use_cov", device != null && device.getUseCov())
                .put("enabled", device != null && device.getEnabled())
                .put("address", SupervisorNetworkStore.deviceAddressText(device))
                .put("address_type", device != null ? SupervisorNetworkStore.macTypeName(device.getAddress()) : "")
                .put("address_valid", device != null && device.isAddressValid())
                .put("device_status", SupervisorNetworkStore.deviceStatusText(device))
                .put("device_down", SupervisorNetworkStore.deviceIsDown(device))
                .put("last_fail_cause", SupervisorNetworkStore.deviceLastFailCause(device))
                .put("whois_ready", whois != null && whois.networkReady)
                .put("whois_discovered", whois == null ? 0 : whois.discovered)
                .put("whois_bound", whois != null && whois.boundTarget)
                .put("whois", whois == null ? "" : whois.summary)
                .build();
    }
}
