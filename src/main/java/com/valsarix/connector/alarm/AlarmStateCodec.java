/*
 * Converts AlarmOutbox.State to and from one JSON object, writing and reading the same field
 * names. encode writes the scalar fields, the HTTP activity list, the ledger map, the entries
 * keyed by their map keys, and per-owner stats. decode rebuilds a new State from them. Decoding is
 * strict: apart from sendNotBefore, httpSequence and httpActivity, every field must be present.
 * The public rows writer and the private rows reader share their field names, so rows round-trip.
 */
package com.valsarix.connector.alarm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AlarmStateCodec {
  private AlarmStateCodec() {}

  /**
   * Writes entries in list order. The JSON names idempotency_key and body_sha256 differ from the
   * Java field names and must match the names decode reads.
   */
  static JsonArray activity(List<AlarmOutbox.HttpActivity> entries) {
    JsonArray out = new JsonArray();
    for (AlarmOutbox.HttpActivity a : entries) {
      JsonObject o = new JsonObject();
      o.addProperty("sequence", a.sequence);
      o.addProperty("started", a.started);
      o.addProperty("finished", a.finished);
      o.addProperty("method", a.method);
      o.addProperty("target", a.target);
      o.addProperty("idempotency_key", a.key);
      o.addProperty("body_sha256", a.bodySha256);
      o.addProperty("code", a.code);
      o.addProperty("error", a.error);
      out.add(o);
    }
    return out;
  }

  /**
   * A null reason is written as JSON null, which the private rows reader maps back to null.
   */
  static JsonArray rows(List<AlarmOutbox.Row> rows) {
    JsonArray out = new JsonArray();
    for (AlarmOutbox.Row r : rows) {
      JsonObject o = new JsonObject();
      o.addProperty("channel", r.channel);
      o.addProperty("to", r.to);
      o.addProperty("status", r.status);
      o.addProperty("reason", r.reason);
      out.add(o);
    }
    return out;
  }

  /**
   * Every row needs a reason field, which may be JSON null. channel, to and status are read
   * through s, so each must be a non-null value.
   */
  private static List<AlarmOutbox.Row> rows(JsonArray array) {
    List<AlarmOutbox.Row> out = new ArrayList<>();
    for (JsonElement item : array) {
      JsonObject o = item.getAsJsonObject();
      out.add(
          new AlarmOutbox.Row(
              s(o, "channel"),
              s(o, "to"),
              s(o, "status"),
              o.get("reason").isJsonNull() ? null : s(o, "reason")));
    }
    return out;
  }

  /**
   * Each map becomes a JSON object keyed by its map key. An entry's owners become a string array,
   * and its expected destinations become channel/to objects.
   */
  static JsonObject encode(AlarmOutbox.State s) {
    JsonObject o = new JsonObject();
    o.addProperty("version", s.version);
    o.addProperty("block", s.block);
    o.addProperty("blockReason", s.blockReason);
    o.addProperty("authRevision", s.authRevision);
    o.addProperty("authDevice", s.authDevice);
    o.addProperty("statusDue", s.statusDue);
    o.addProperty("discarded", s.discarded);
    o.addProperty("lastHttp", s.lastHttp);
    o.addProperty("sendNotBefore", s.sendNotBefore);
    o.addProperty("lastCode", s.lastCode);
    o.addProperty("fault", s.fault);
    o.addProperty("httpSequence", s.httpSequence);
    o.add("httpActivity", activity(s.httpActivity));
    JsonObject ledger = new JsonObject();
    // Ledger values are stored as plain strings, and decode reads them back with getAsString.
    for (Map.Entry<String, String> x : s.ledger.entrySet()) {
      ledger.addProperty(x.getKey(), x.getValue());
    }
    o.add("ledger", ledger);

    JsonObject entries = new JsonObject();
    for (Map.Entry<String, AlarmOutbox.Entry> x : s.entries.entrySet()) {
      AlarmOutbox.Entry e = x.getValue();
      JsonObject v = new JsonObject();
      v.addProperty("key", e.key);
      v.addProperty("device", e.device);
      v.addProperty("base", e.base);
      v.addProperty("body", e.body);
      v.addProperty("phase", e.phase);
      JsonArray owners = new JsonArray();
      for (String owner : e.owners) {
        owners.add(owner);
      }
      v.add("owners", owners);
      JsonArray expected = new JsonArray();
      for (AlarmProtocol.Destination d : e.expected) {
        JsonObject a = new JsonObject();
        a.addProperty("channel", d.channel);
        a.addProperty("to", d.to);
        expected.add(a);
      }
      v.add("expected", expected);
      v.add("rows", rows(e.rows));
      v.addProperty("created", e.created);
      v.addProperty("due", e.due);
      v.addProperty("failures", e.failures);
      v.addProperty("lookup", e.lookup);
      entries.add(x.getKey(), v);
    }
    o.add("entries", entries);

    JsonObject owners = new JsonObject();
    for (Map.Entry<String, AlarmOutbox.Stats> x : s.owners.entrySet()) {
      AlarmOutbox.Stats a = x.getValue();
      JsonObject v = new JsonObject();
      v.addProperty("discarded", a.discarded);
      v.addProperty("lastHttp", a.lastHttp);
      v.addProperty("lastCode", a.lastCode);
      v.addProperty("fault", a.fault);
      v.addProperty("lastKey", a.lastKey);
      v.add("destinations", rows(a.destinations));
      owners.add(x.getKey(), v);
    }
    o.add("owners", owners);
    return o;
  }

  /**
   * Builds a fresh State. A missing or mistyped required field throws from Gson, so a partially
   * filled state is never returned.
   */
  static AlarmOutbox.State decode(JsonObject o) {
    AlarmOutbox.State s = new AlarmOutbox.State();
    s.version = i(o, "version");
    s.block = i(o, "block");
    s.blockReason = s(o, "blockReason");
    s.authRevision = s(o, "authRevision");
    s.authDevice = s(o, "authDevice");
    s.statusDue = l(o, "statusDue");
    s.discarded = l(o, "discarded");
    s.lastHttp = l(o, "lastHttp");
    s.lastCode = i(o, "lastCode");
    s.fault = s(o, "fault");
    // A missing sendNotBefore decodes as 0. A missing httpSequence leaves whatever value a new
    // State starts with.
    s.sendNotBefore = o.has("sendNotBefore") ? l(o, "sendNotBefore") : 0L;
    if (o.has("httpSequence")) {
      s.httpSequence = l(o, "httpSequence");
    }
    if (o.has("httpActivity")) {
      for (JsonElement item : o.getAsJsonArray("httpActivity")) {
        JsonObject v = item.getAsJsonObject();
        AlarmOutbox.HttpActivity a = new AlarmOutbox.HttpActivity();
        a.sequence = l(v, "sequence");
        a.started = l(v, "started");
        a.finished = l(v, "finished");
        a.method = s(v, "method");
        a.target = s(v, "target");
        a.key = s(v, "idempotency_key");
        a.bodySha256 = s(v, "body_sha256");
        a.code = i(v, "code");
        a.error = s(v, "error");
        s.httpActivity.add(a);
        // The check runs after each add, so a stored list of 65 or more items throws rather than
        // being truncated.
        if (s.httpActivity.size() > 64) {
          throw new IllegalArgumentException("HTTP activity bound exceeded");
        }
      }
    }
    for (Map.Entry<String, JsonElement> x : o.getAsJsonObject("ledger").entrySet()) {
      s.ledger.put(x.getKey(), x.getValue().getAsString());
    }

    for (Map.Entry<String, JsonElement> x : o.getAsJsonObject("entries").entrySet()) {
      JsonObject v = x.getValue().getAsJsonObject();
      AlarmOutbox.Entry e = new AlarmOutbox.Entry();
      e.key = s(v, "key");
      e.device = s(v, "device");
      e.base = s(v, "base");
      e.body = s(v, "body");
      e.phase = s(v, "phase");
      for (JsonElement owner : v.getAsJsonArray("owners")) {
        e.owners.add(owner.getAsString());
      }
      for (JsonElement item : v.getAsJsonArray("expected")) {
        JsonObject a = item.getAsJsonObject();
        e.expected.add(new AlarmProtocol.Destination(s(a, "channel"), s(a, "to")));
      }
      e.rows = rows(v.getAsJsonArray("rows"));
      e.created = l(v, "created");
      e.due = l(v, "due");
      e.failures = i(v, "failures");
      // lookup must be present; a missing key gives null here and throws NullPointerException.
      e.lookup = v.get("lookup").getAsBoolean();
      s.entries.put(x.getKey(), e);
    }

    for (Map.Entry<String, JsonElement> x : o.getAsJsonObject("owners").entrySet()) {
      JsonObject v = x.getValue().getAsJsonObject();
      AlarmOutbox.Stats a = new AlarmOutbox.Stats();
      a.discarded = l(v, "discarded");
      a.lastHttp = l(v, "lastHttp");
      a.lastCode = i(v, "lastCode");
      a.fault = s(v, "fault");
      a.lastKey = s(v, "lastKey");
      a.destinations = rows(v.getAsJsonArray("destinations"));
      s.owners.put(x.getKey(), a);
    }
    return s;
  }

  /**
   * Gson's get returns null for a missing key and JsonNull for a stored null. These readers
   * therefore throw NullPointerException or UnsupportedOperationException respectively, which
   * makes every field they read required.
   */
  private static String s(JsonObject o, String key) {
    return o.get(key).getAsString();
  }

  private static long l(JsonObject o, String key) {
    return o.get(key).getAsLong();
  }

  private static int i(JsonObject o, String key) {
    return o.get(key).getAsInt();
  }
}
