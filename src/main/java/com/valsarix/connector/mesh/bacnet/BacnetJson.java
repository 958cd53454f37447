/*
 * Strict JSON reading for the relay's plugin commands and binding messages. parse accepts exactly
 * one JSON object and turns it into a map: strings stay strings, numbers become BigDecimal,
 * booleans Boolean, JSON null null, objects maps and arrays lists. Anything else, including
 * trailing text or lenient syntax, is an IllegalArgumentException. string and integer read one
 * key without type coercion.
 */
package com.valsarix.connector.mesh.bacnet;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BacnetJson {
  private BacnetJson() {}

  static Map<String, Object> parse(String json) {
    if (json == null) throw new IllegalArgumentException("Malformed JSON");
    try {
      JsonReader reader = new JsonReader(new StringReader(json));
      reader.setStrictness(Strictness.STRICT);
      JsonElement root = JsonParser.parseReader(reader);
      if (!root.isJsonObject() || reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("Malformed JSON");
      @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value(root);
      return map;
    } catch (RuntimeException | java.io.IOException e) {
      throw new IllegalArgumentException("Malformed JSON", e);
    }
  }

  /** The value when it is a JSON string, else null. */
  static String string(Map<String, Object> map, String key) {
    Object v = map.get(key);
    return v instanceof String ? (String) v : null;
  }

  /** The value when it is a whole number within int range, else null. */
  static Integer integer(Map<String, Object> map, String key) {
    Object v = map.get(key);
    if (!(v instanceof BigDecimal)) return null;
    try {
      return ((BigDecimal) v).intValueExact();
    } catch (ArithmeticException e) {
      return null;
    }
  }

  private static Object value(JsonElement e) {
    if (e.isJsonNull()) return null;
    if (e.isJsonObject()) {
      Map<String, Object> m = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) m.put(f.getKey(), value(f.getValue()));
      return m;
    }
    if (e.isJsonArray()) {
      List<Object> l = new ArrayList<>();
      for (JsonElement x : e.getAsJsonArray()) l.add(value(x));
      return l;
    }
    JsonPrimitive p = e.getAsJsonPrimitive();
    return p.isString() ? p.getAsString() : p.isBoolean() ? p.getAsBoolean() : p.getAsBigDecimal();
  }
}
