/*
 * Turns an alarm Event into a validated, size-bounded JSON delivery request, and provides helpers
 * for reading portal responses. request checks the device UUID, transition and timestamps, then
 * normalises each destination through email or phone into a sorted set without duplicates. It
 * derives an idempotency key with digest from the device, alarm and sorted destinations, and
 * serialises the body with the shared JSON instance. SMS text comes from sms, which shortens its
 * prefix when the text cannot be counted by septets and then trims the result with oneSegment.
 * object, string, safe and reason turn a portal response body into a short refusal reason.
 */
package com.valsarix.connector.alarm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ReflectionAccessFilter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/** Canonical SMS/email destinations, identities, local validation, and alarm request JSON. */
public final class AlarmProtocol {
    private AlarmProtocol() {}

    /**
     * Shared serializer. HTML escaping is off, so characters such as < and & are written
     * literally. Nulls are serialized, so absent Event fields appear as JSON null. Reflection
     * access is blocked for every type, so only JSON trees such as JsonObject can be written this
     * way.
     */
    static final Gson JSON = new GsonBuilder()
        .disableHtmlEscaping()
        .serializeNulls()
        .addReflectionAccessFilter((type) -> ReflectionAccessFilter.FilterResult.BLOCK_ALL)
        .create();
    private static final PhoneNumberUtil PHONES = PhoneNumberUtil.getInstance();
    /**
     * Characters that septets counts as one unit each; a character found neither here nor in EXT
     * makes a text uncountable.
     */
    private static final String GSM =
        "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    /**
     * Characters that septets and oneSegment count as two units each.
     */
    private static final String EXT = "\f^{}\\[~]|€";
    /**
     * Formats the transition time in UTC as month-day hour:minute with a literal Z appended.
     */
    private static final DateTimeFormatter SMS_TIME =
        DateTimeFormatter.ofPattern("MM-dd HH:mm'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    /** One outbound delivery destination: a channel and its address. */
    public static final class Destination implements Comparable<Destination> {
        public final String channel;
        public final String to;

        public Destination(String channel, String to) {
            this.channel = channel;
            this.to = to;
        }

        /**
         * Orders by channel, then by address, so a TreeSet places all email entries before sms
         * entries and treats equal pairs as duplicates; a null channel or address throws
         * NullPointerException.
         */
        @Override
        public int compareTo(Destination d) {
            int c = channel.compareTo(d.channel);
            return c == 0 ? to.compareTo(d.to) : c;
        }

        /**
         * Agrees with compareTo and hashCode, so TreeSet and hash-based collections see the same
         * duplicates.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Destination && compareTo((Destination) o) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(channel, to);
        }
    }

    /** One alarm transition together with its delivery destinations. */
    public static final class Event {
        public final String owner;
        public final String scope;
        public final String uuid;
        public final String transition;
        public final String source;
        public final String text;
        public final String ackState;
        public final String station;
        public final String origin;
        public final String alarmClass;
        public final String route;
        public final long timestamp;
        public final long transitionTime;
        public final int priority;
        public final List<Destination> destinations;

        public Event(
            String owner,
            String scope,
            String uuid,
            String transition,
            long timestamp,
            long transitionTime,
            String source,
            String text,
            int priority,
            String ackState,
            String station,
            String origin,
            String alarmClass,
            String route,
            List<Destination> destinations
        ) {
            this.owner = owner;
            this.scope = scope;
            this.uuid = uuid;
            this.transition = transition;
            this.timestamp = timestamp;
            this.transitionTime = transitionTime;
            this.source = source;
            this.text = text;
            this.priority = priority;
            this.ackState = ackState;
            this.station = station;
            this.origin = origin;
            this.alarmClass = alarmClass;
            this.route = route;
            // Copies the caller's list before wrapping it, so later changes to that list do not
            // reach the event; a null list throws here.
            this.destinations = Collections.unmodifiableList(new ArrayList<>(destinations));
        }

        /**
         * Per-transition identity: the same device, owner, scope, uuid, transition and
         * transitionTime always give the same 64-char hex key, whatever the text or destinations.
         * A null field makes digest throw IllegalStateException.
         */
        String ledgerId(String device) {
            return digest("transition-v1", Arrays.asList(
                device, owner, scope, uuid, transition, Long.toString(transitionTime)
            ));
        }
    }

    /**
     * Result of request: the idempotency key, the UTF-8 JSON body, and the normalised destinations
     * in the sorted order used for the key.
     */
    static final class Request {
        final String key;
        final byte[] bytes;
        final List<Destination> destinations;

        Request(String key, byte[] bytes, List<Destination> destinations) {
            this.key = key;
            this.bytes = bytes;
            this.destinations = destinations;
        }
    }

    public static String email(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.length() > 254
            || !s.matches("[^\\s@,;<>\\\"\\p{Cntrl}]+@[^\\s@,;<>\\\"\\p{Cntrl}]+\\.[^\\s@,;<>\\\"\\p{Cntrl}]+")) {
            throw new IllegalArgumentException("Invalid single email address on selected user");
        }
        return s;
    }

    /**
     * Allows only digits, spaces, parentheses, dots, hyphens and one optional leading plus, up to
     * 40 chars. The number is parsed with US as the default region, so a ten-digit national number
     * gains +1, and it is returned in E.164 form.
     */
    public static String phone(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (!s.matches("\\+?[0-9 () .-]+") || s.length() > 40) {
            throw new IllegalArgumentException("SMS requires one Canada/US number without an extension");
        }
        try {
            Phonenumber.PhoneNumber n = PHONES.parse(s, "US");
            // && binds tighter than ||, so the number is refused if it has an extension, has a
            // country code other than 1, or is valid in neither CA nor US.
            if (n.hasExtension()
                || n.getCountryCode() != 1
                || !PHONES.isValidNumberForRegion(n, "CA")
                    && !PHONES.isValidNumberForRegion(n, "US")) {
                throw new IllegalArgumentException("SMS number is not a valid Canada/US number");
            }
            return PHONES.format(n, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            throw new IllegalArgumentException("Invalid Canada/US SMS number");
        }
    }

    static Request request(String device, Event e) {
        // Round-tripping through UUID.fromString accepts only the canonical 8-4-4-4-12 form, in
        // either letter case. Shortened forms that fromString tolerates do not round-trip and are
        // rejected.
        if (!UUID.fromString(device).toString().equalsIgnoreCase(device)) {
            throw new IllegalArgumentException("Invalid device UUID");
        }
        if (!Arrays.asList("toOffnormal", "toNormal", "toFault", "toAlert")
            .contains(e.transition)) {
            throw new IllegalArgumentException("Unsupported alarm transition");
        }
        // Zero or negative millisecond times are refused because they are written as ISO instants
        // below and feed into the key.
        if (e.uuid == null || e.uuid.isEmpty() || e.timestamp <= 0 || e.transitionTime <= 0) {
            throw new IllegalArgumentException("Alarm UUID and transition timestamps are required");
        }
        SortedSet<Destination> set = new TreeSet<>();
        for (Destination d : e.destinations) {
            if ("email".equals(d.channel)) {
                set.add(new Destination(d.channel, email(d.to)));
            } else if ("sms".equals(d.channel)) {
                set.add(new Destination(d.channel, phone(d.to)));
            } else {
                throw new IllegalArgumentException("Unsupported delivery channel");
            }
        }
        // The bound counts unique entries, so 150 inputs that collapse to 100 distinct
        // destinations pass.
        if (set.isEmpty() || set.size() > 100) {
            throw new IllegalArgumentException("Delivery requires 1 to 100 unique entries");
        }
        // The key covers the device, alarm uuid, transition, transition time and each sorted
        // channel/address pair, but not the text, priority or station. Resending the same
        // transition to the same destinations therefore yields the same key.
        List<String> parts = new ArrayList<>(Arrays.asList(
            device, e.uuid, e.transition, Instant.ofEpochMilli(e.transitionTime).toString()
        ));
        for (Destination d : set) {
            parts.add(d.channel);
            parts.add(d.to);
        }
        String key = digest("valsarix-alarm-v1", parts);

        JsonObject a = new JsonObject();
        a.addProperty("uuid", e.uuid);
        a.addProperty("source", e.source);
        // Times use Instant.toString, which gives ISO-8601 UTC with a trailing Z.
        a.addProperty("timestamp", Instant.ofEpochMilli(e.timestamp).toString());
        a.addProperty("transition", e.transition);
        a.addProperty("transition_time", Instant.ofEpochMilli(e.transitionTime).toString());
        a.addProperty("priority", e.priority);
        a.addProperty("ack_state", e.ackState);
        a.addProperty("text", e.text);
        // sms_text is present only when at least one sms destination survived validation.
        if (set.stream().anyMatch((d) -> d.channel.equals("sms"))) {
            a.addProperty("sms_text", sms(e));
        }
        a.addProperty("station_name", e.station);
        a.addProperty("origin_station_name", e.origin);
        a.addProperty("alarm_class", e.alarmClass);
        a.addProperty("route_name", e.route);

        JsonObject root = new JsonObject();
        root.addProperty("device_uuid", device);
        root.addProperty("idempotency_key", key);
        root.add("alarm", a);
        JsonArray deliver = new JsonArray();
        for (Destination d : set) {
            JsonObject item = new JsonObject();
            item.addProperty("channel", d.channel);
            item.addProperty("to", d.to);
            deliver.add(item);
        }
        root.add("deliver", deliver);
        // The limit applies to encoded UTF-8 bytes (262144), so multibyte text reaches it with
        // fewer characters.
        byte[] bytes = JSON.toJson(root).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 256 * 1024) {
            throw new IllegalArgumentException("Alarm request exceeds station's 256 KiB bound");
        }
        // Copying from the set keeps the Request list in the same sorted order as the key and the
        // deliver array.
        return new Request(key, bytes, new ArrayList<>(set));
    }

    /**
     * The text is flattened to one line and capped at 10000 chars. The prefix holds the station
     * (16 chars), the source (24 chars), the transition with its first two chars dropped and
     * upper-cased (toFault becomes FAULT), and the UTC time. If the prefix plus text cannot be
     * counted by septets, the prefix is rebuilt with limits of 8 and 14 to leave room in the
     * 70-unit segment.
     */
    public static String sms(Event e) {
        String text = line(e.text, 10_000);
        String prefix = line(e.station, 16) + " " + line(e.source, 24) + " "
            + e.transition.substring(2).toUpperCase(Locale.ROOT) + " "
            + SMS_TIME.format(Instant.ofEpochMilli(e.transitionTime)) + ": ";
        if (septets(prefix + text) < 0) {
            prefix = line(e.station, 8) + " " + line(e.source, 14) + " "
                + e.transition.substring(2).toUpperCase(Locale.ROOT) + " "
                + SMS_TIME.format(Instant.ofEpochMilli(e.transitionTime)) + ": ";
        }
        return oneSegment(prefix + text);
    }

    /**
     * Collapses each run of control or whitespace characters into one space, trims, and cuts to
     * max chars. If the cut would leave a lone high surrogate, it steps back by one. For example,
     * 'a\n\tb' with max 16 gives 'a b'.
     */
    private static String line(String s, int max) {
        String v = (s == null ? "" : s).replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        int end = Math.min(v.length(), max);
        if (end > 0 && end < v.length() && Character.isHighSurrogate(v.charAt(end - 1))) {
            end--;
        }
        return v.substring(0, end);
    }

    /**
     * Returns the total units, with EXT characters costing 2; for example, 'a{' gives 3. It
     * returns -1 at the first character found in neither table. Surrogate halves never match, so
     * any supplementary character yields -1.
     */
    public static int septets(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (GSM.indexOf(c) >= 0) {
                count++;
            } else if (EXT.indexOf(c) >= 0) {
                count += 2;
            } else {
                return -1;
            }
        }
        return count;
    }

    /**
     * Each code point above 0xFFFF, and each lone surrogate, is replaced with '?'. The method then
     * keeps the longest prefix that fits 160 units if the whole text counts by septets, or 70
     * chars otherwise.
     */
    public static String oneSegment(String input) {
        StringBuilder clean = new StringBuilder();
        input.codePoints().forEach((cp) -> clean.append(
            cp <= 0xffff && !Character.isSurrogate((char) cp) ? (char) cp : '?'
        ));
        String s = clean.toString();
        boolean gsm = septets(s) >= 0;
        int limit = gsm ? 160 : 70;
        int used = 0;
        int end = 0;
        while (end < s.length()) {
            // An EXT character that would cross the limit is dropped whole. For example, 159 plain
            // chars followed by '€' stop before the euro, since it would make 161.
            int cost = gsm && EXT.indexOf(s.charAt(end)) >= 0 ? 2 : 1;
            if (used + cost > limit) {
                break;
            }
            used += cost;
            end++;
        }
        return s.substring(0, end);
    }

    /**
     * Writes the version and each part as a 4-byte big-endian length followed by its UTF-8 bytes,
     * so part boundaries stay unambiguous: ['ab','c'] and ['a','bc'] hash differently. Returns the
     * SHA-256 as 64 lowercase hex chars. Any failure, including a null part, surfaces as
     * IllegalStateException.
     */
    static String digest(String version, List<String> parts) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            List<String> all = new ArrayList<>();
            all.add(version);
            all.addAll(parts);
            for (String p : all) {
                byte[] utf = p.getBytes(StandardCharsets.UTF_8);
                out.writeInt(utf.length);
                out.write(utf);
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(b.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte v : hash) {
                hex.append(String.format(Locale.ROOT, "%02x", v & 0xff));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot compute alarm identity", ex);
        }
    }

    /**
     * Any parse failure, or a top-level value that is not an object, becomes an IOException that
     * does not carry the parser's message.
     */
    static JsonObject object(String json) throws IOException {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Malformed portal JSON response");
        }
    }

    /**
     * Returns an empty string when the field is absent, JSON null, an object or array, or a number
     * or boolean, so callers need no type checks.
     */
    static String string(JsonObject o, String field) {
        JsonElement v = o.get(field);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()
            ? v.getAsString()
            : "";
    }

    /**
     * Replaces each control character with a space and keeps at most 240 chars; null becomes
     * empty.
     */
    static String safe(String s) {
        String v = (s == null ? "" : s).replaceAll("[\\p{Cntrl}]", " ");
        return v.substring(0, Math.min(240, v.length()));
    }

    /**
     * Takes the first non-empty string among reason, message and error, or else the JSON text of
     * errors, each passed through safe. Unparseable bodies, and bodies with none of these fields,
     * get the fixed fallback.
     */
    static String reason(String body) {
        try {
            JsonObject o = object(body);
            for (String field : Arrays.asList("reason", "message", "error")) {
                String r = string(o, field);
                if (!r.isEmpty()) {
                    return safe(r);
                }
            }
            if (o.has("errors")) {
                return safe(JSON.toJson(o.get("errors")));
            }
        } catch (IOException ignored) {
            // Unparseable body falls back to the generic reason.
        }
        return "Portal refused alarm delivery";
    }
}
