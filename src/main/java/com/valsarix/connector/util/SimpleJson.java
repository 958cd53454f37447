/*
 * Small JSON helpers shared by the connector. object() gives a Builder that writes one JSON object
 * in insertion order, a later put of the same key replacing the earlier value. The readers take
 * the text of a JSON object and pull one top-level field out of it, each answering null when the
 * text is not a JSON object or the field is absent or of another kind. Parsing is handed to gson.
 */
package com.valsarix.connector.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal JSON building and field reading for the edge API, job payloads and the registry.
 */
public final class SimpleJson {

    private SimpleJson() {}

    /** Starts a new JSON object. */
    public static Builder object() {
        return new Builder();
    }

    /** Writes one JSON object; values are kept as JSON text until build. */
    public static final class Builder {
        private final Map<String, String> fields = new LinkedHashMap<>();

        /** A null string is written as JSON null. */
        public Builder put(String key, String value) {
            return putRaw(key, value == null ? "null" : "\"" + esc(value) + "\"");
        }

        public Builder put(String key, int value) {
            return putRaw(key, Integer.toString(value));
        }

        public Builder put(String key, long value) {
            return putRaw(key, Long.toString(value));
        }

        public Builder put(String key, boolean value) {
            return putRaw(key, Boolean.toString(value));
        }

        /** Inserts already serialised JSON as the value; null becomes JSON null. */
        public Builder putRaw(String key, String rawJson) {
            fields.put(key, rawJson == null ? "null" : rawJson);
            return this;
        }

        public String build() {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append('"').append(esc(e.getKey())).append("\":").append(e.getValue());
            }
            return sb.append('}').toString();
        }
    }

    /** The string value of a top-level field; null when absent or not a JSON string. */
    public static String getString(String json, String key) {
        JsonElement v = field(json, key);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : null;
    }

    /** A numeric field holding a whole number within int range; null otherwise. */
    public static Integer getInt(String json, String key) {
        Long v = getLong(json, key);
        return v != null && v == v.intValue() ? v.intValue() : null;
    }

    /** A numeric field holding a whole number within long range; null otherwise. */
    public static Long getLong(String json, String key) {
        JsonElement v = field(json, key);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) return null;
        try {
            return v.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }

    /** A JSON true or false; null otherwise. */
    public static Boolean getBoolean(String json, String key) {
        JsonElement v = field(json, key);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() ? v.getAsBoolean() : null;
    }

    /** The JSON text of a nested object; null when absent or not an object. */
    public static String getObject(String json, String key) {
        JsonElement v = field(json, key);
        return v != null && v.isJsonObject() ? v.toString() : null;
    }

    /** The JSON text of a nested array; null when absent or not an array. */
    public static String getArray(String json, String key) {
        JsonElement v = field(json, key);
        return v != null && v.isJsonArray() ? v.toString() : null;
    }

    /** The first of the keys whose string value is not empty; null when none has one. */
    public static String getFirstNonEmptyString(String json, String... keys) {
        for (String key : keys) {
            String v = getString(json, key);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    /**
     * Reads the string value that follows the first {@code "key":} in the raw text, without
     * parsing the rest of the document, so a large field such as PX markup is found even when the
     * text around it does not parse. Null when the key is absent or its value is not a string.
     */
    public static String getJsonStringField(String json, String key) {
        if (json == null || key == null) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(esc(key)) + "\"\\s*:\\s*(?=\")").matcher(json);
        if (!m.find()) return null;
        try {
            return new JsonReader(new StringReader(json.substring(m.end()))).nextString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The elements of a JSON array text: strings as they are, JSON null as null, other scalars as text. */
    public static List<String> parseStringArray(String arrayJson) {
        List<String> out = new ArrayList<>();
        JsonElement root = parse(arrayJson);
        if (root == null || !root.isJsonArray()) return out;
        for (JsonElement e : (JsonArray) root) {
            if (e.isJsonNull()) out.add(null);
            else if (e.isJsonPrimitive()) out.add(((JsonPrimitive) e).getAsString());
        }
        return out;
    }

    /** Escapes text for use between the quotes of a JSON string; null gives "". */
    public static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    private static JsonElement field(String json, String key) {
        JsonElement root = parse(json);
        if (root == null || !root.isJsonObject()) return null;
        JsonElement v = ((JsonObject) root).get(key);
        return v == null || v.isJsonNull() ? null : v;
    }

    private static JsonElement parse(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
