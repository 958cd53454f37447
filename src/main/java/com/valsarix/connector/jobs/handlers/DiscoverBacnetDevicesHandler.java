/*
 * Reports the devices under an existing bacnetAws network as a JSON array, together with the
 * outcome of a Who-Is binding pass. The network is resolved from network_slot_name, and the job
 * errors when no network exists. A Who-Is bind runs with the optional device_instance filter
 * before the device list is read, so devices it adds can appear in the same response. Each device
 * entry carries its instance, slot, ORD, address, status and vendor fields.
 */
package com.valsarix.connector.jobs.handlers;

import com.valsarix.connector.bacnet.BacnetWhoIsBinder;
import com.valsarix.connector.bacnet.DriverSpace;
import com.valsarix.connector.bacnet.SupervisorNetworkStore;
import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.jobs.JobResult;
import com.valsarix.connector.util.SimpleJson;
import com.tridium.bacnetAws.BBacnetAwsNetwork;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;

/**
 * Lists devices on an existing bacnetAws network (instances, vendor, down flags).
 */
public final class DiscoverBacnetDevicesHandler implements JobHandler {

    @Override
    public JobResult handle(EdgeJob job) throws Exception {
        String slot = job.payloadString("network_slot_name");
        BBacnetAwsNetwork network = SupervisorNetworkStore.resolveExisting(slot);
        if (network == null) {
            return JobResult.error("BacnetAwsNetwork not found. Run niagara.deploy_ensure_bacnet_network first.");
        }

        int instanceFilter = job.payloadInt("device_instance");
        // Runs before getDeviceList so that devices bound by this pass are included in the listing
        // below.
        BacnetWhoIsBinder.Result whois = BacnetWhoIsBinder.bindExisting(network, instanceFilter);

        BBacnetDevice[] list = network.getDeviceList();
        StringBuilder arr = new StringBuilder("[");
        int count = 0;
        // A null list yields an empty array with device_count 0.
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                BBacnetDevice d = list[i];
                // Null array elements are skipped and not counted, so device_count matches the
                // number of objects written.
                if (d == null) {
                    continue;
                }
                BBacnetObjectIdentifier id = d.getObjectId();
                // A device without an object identifier is reported with instance 0.
                int inst = id != null ? id.getInstanceNumber() : 0;
                // A comma goes before every entry except the first written one, which keeps the
                // array valid even when null elements were skipped.
                if (count > 0) {
                    arr.append(',');
                }
                arr.append(SimpleJson.object()
                        .put("device_instance", inst)
                        .put("slot_name", d.getName() == null ? "" : d.getName())
                        .put("slot_ord", SupervisorNetworkStore.componentOrd(d))
                        .put("enabled", d.getEnabled())
                        .put("use_cov", d.getUseCov())
                        .put("address", SupervisorNetworkStore.deviceAddressText(d))
                        .put("address_type", SupervisorNetworkStore.macTypeName(d.getAddress()))
                        .put("device_status", SupervisorNetworkStore.deviceStatusText(d))
                        .put("device_down", SupervisorNetworkStore.deviceIsDown(d))
                        .put("vendor_id", d.getVendorId())
                        .build());
                count++;
            }
        }
        arr.append(']');

        return JobResult.success(SimpleJson.object()
                .put("network_flavor", "bacnetAws")
                .put("network_slot_name", slot == null || slot.trim().isEmpty() ? DriverSpace.DEFAULT_NETWORK_SLOT : slot.trim())
                .put("network_ready", whois.networkReady)
                .put("whois_job", whois.jobState)
                .put("whois_discovered", whois.discovered)
                .put("whois_bound", whois.bound)
                .put("whois", whois.summary)
                .put("device_count", count)
                .putRaw("devices", arr.toString())
                .build());
    }
}
