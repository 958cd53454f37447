/*
 * Creates or reuses the bacnetAws IP network and records it in the ownership registry under one
 * fixed key. Only an empty flavor, bacnetAws or aws is accepted. The network is ensured from the
 * payload's slot, local instance, UDP port, adapter and bind IP. Its ORD must pass the
 * driver-space check before the registry is written. The response reports whether the network and
 * IP port were created and what the store applied.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.bacnet.DriverSpace;
import com.valsarix.connector.bacnet.SupervisorNetworkStore;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.ownership.OwnershipRegistry;
import com.valsarix.connector.util.SimpleJson;

import java.util.logging.Logger;

/**
 * Creates/ensures a <b>bacnetAws</b> IP network only (Supervisor — no MSTP, no JACE).
 */
public final class EnsureBacnetNetworkHandler implements JobHandler {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.jobs");

    private final OwnershipRegistry registry;

    public EnsureBacnetNetworkHandler(OwnershipRegistry registry) {
        this.registry = registry;
    }

    @Override
    public JobResult handle(EdgeJob job) throws Exception {
        String flavor = job.payloadString("network_flavor");
        // Accepted values are null, blank, or "bacnetAws" or "aws" in any case after trimming; for
        // example "mstp" returns an error before anything is created.
        if (flavor != null && !flavor.trim().isEmpty()
                && !"bacnetAws".equalsIgnoreCase(flavor.trim())
                && !"aws".equalsIgnoreCase(flavor.trim())) {
            return JobResult.error("Only Supervisor bacnetAws is enabled (no MSTP / no JACE). Got network_flavor="
                    + flavor);
        }

        String slot = job.payloadString("network_slot_name");
        int localInstance = job.payloadInt("local_device_instance");
        int udp = job.payloadInt("udp_port");
        String adapter = job.payloadString("adapter");
        String bindIp = job.payloadString("bind_ip");
        int designId = job.payloadInt("design_id");

        // Returns the reused or new network together with flags describing what it created or left
        // alone.
        SupervisorNetworkStore store = SupervisorNetworkStore.ensure(
                slot, localInstance, udp, adapter, bindIp);

        // Runs before the registry write, so a network ORD outside driver space is never recorded.
        DriverSpace.assertAllowed(store.networkOrd, registry);
        // The key is fixed, so the registry tracks one network; a later call with a different slot
        // repoints the same key to the new ORD.
        if (!registry.isOwned(DriverSpace.NETWORK_OWNERSHIP_KEY)) {
            registry.register(DriverSpace.NETWORK_OWNERSHIP_KEY, store.networkOrd, "bacnet_aws_network", designId);
        } else {
            registry.updateSlotOrd(DriverSpace.NETWORK_OWNERSHIP_KEY, store.networkOrd);
        }

        log.info("VALSARIX ensure_bacnet_network: slot=" + store.networkSlot
                + " created=" + store.createdNetwork
                + " ip_port_created=" + store.createdIpPort
                + " local_instance=" + store.localDeviceInstance
                + " " + store.policiesSummary
                + " " + store.adapterSummary);

        // Status comes from createdNetwork, so a repeated call with an existing network reports
        // already_exists.
        return JobResult.success(SimpleJson.object()
                .put("status", store.createdNetwork ? "created" : "already_exists")
                .put("network_flavor", "bacnetAws")
                .put("network_slot_name", store.networkSlot)
                .put("slot_ord", store.networkOrd)
                .put("created_network", store.createdNetwork)
                .put("created_ip_port", store.createdIpPort)
                .put("left_existing_alone", store.leftExistingAlone)
                .put("local_device_instance", store.localDeviceInstance)
                .put("local_device_instance_requested", localInstance)
                .put("policies", store.policiesSummary)
                .put("adapter", store.adapterSummary)
                .put("mstp", false)
                .build());
    }
}
