/*
 * Stand-in for the BACnet/IP field bus the station's BACnet driver talks to: the devices on it and
 * their objects, declared as data (JSON). No packet is sent: discovery, ping, reads and COV
 * subscriptions in the driver stand-in ask this data instead. A file looks like
 * {"devices":[{"instance":1001,"name":"AHU-1","ip":"10.0.0.21","port":47808,"network":0,"vendor":5,
 *   "objects":[{"type":0,"instance":1,"value":21.5}]}]}
 * where type is the BACnet object type number (0 analog input, 3 binary input, 19 multi-state value...).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FieldBus {
  private static volatile List<Device> devices = Collections.emptyList();
  private FieldBus() {}

  /** One device on the bus: its address, identity and objects ("type:instance" to present value). */
  public static final class Device {
    public final int instance, port, network, vendor, maxApdu, segmentation, maxCov;
    public final String ip, name;
    private final Map<String, Object> objects = new LinkedHashMap<>();
    Device(JsonObject o) {
      instance = o.get("instance").getAsInt(); ip = o.get("ip").getAsString();
      port = o.has("port") ? o.get("port").getAsInt() : 47808; network = o.has("network") ? o.get("network").getAsInt() : 0;
      vendor = o.has("vendor") ? o.get("vendor").getAsInt() : 0; maxApdu = o.has("max_apdu") ? o.get("max_apdu").getAsInt() : 1476;
      segmentation = o.has("segmentation") ? o.get("segmentation").getAsInt() : 3; maxCov = o.has("max_cov") ? o.get("max_cov").getAsInt() : 64;
      name = o.has("name") ? o.get("name").getAsString() : "Device " + instance;
      if (o.has("objects")) for (JsonElement e : o.getAsJsonArray("objects")) {
        JsonObject x = e.getAsJsonObject();
        JsonPrimitive v = x.has("value") ? x.getAsJsonPrimitive("value") : new JsonPrimitive(0);
        objects.put(x.get("type").getAsInt() + ":" + x.get("instance").getAsInt(), v.isBoolean() ? v.getAsBoolean() : v.isNumber() ? v.getAsDouble() : v.getAsString());
      }
    }
    /** True for the device object itself and for each declared object. */
    public boolean has(int type, int inst) { return type == 8 && inst == instance || objects.containsKey(type + ":" + inst); }
    /** The present value of a declared object, or null when the device has no such object. */
    public Object presentValue(int type, int inst) { return objects.get(type + ":" + inst); }
  }

  /** Replaces the bus with the devices of this JSON text. */
  public static void declare(String json) {
    List<Device> d = new ArrayList<>();
    for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("devices")) d.add(new Device(e.getAsJsonObject()));
    devices = Collections.unmodifiableList(d);
  }
  public static void load(Path file) throws IOException { declare(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)); }
  public static List<Device> devices() { return devices; }
  /** The device that answers at this address, or null. */
  public static Device at(String ip, int port, int network) {
    for (Device d : devices) if (d.ip.equals(ip) && d.port == port && d.network == network) return d;
    return null;
  }
}
