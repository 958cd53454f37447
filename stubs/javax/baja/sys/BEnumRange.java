/*
 * Stand-in for the station framework's enum range: ordinals with unique identifier tags. Tags
 * must look like slot names, with $XX escapes for other characters; the display name of an entry
 * is its unescaped tag unless the range was made with display names of its own.
 */
package javax.baja.sys;

import javax.baja.naming.SlotPath;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BEnumRange extends BValue {
  public static final BEnumRange DEFAULT = new BEnumRange(new int[0], new String[0], null);
  private final Map<Integer, String> tags = new LinkedHashMap<>();
  private final Map<Integer, String> displays = new LinkedHashMap<>();

  private BEnumRange(int[] ordinals, String[] tagList, String[] displayList) {
    if (ordinals.length != tagList.length) throw new IllegalArgumentException("ordinals and tags differ in length");
    for (int i = 0; i < ordinals.length; i++) {
      String t = tagList[i];
      if (t == null || !t.matches("[A-Za-z_$][A-Za-z0-9_$]*")) throw new IllegalArgumentException("Invalid enum tag: " + t);
      if (tags.containsKey(ordinals[i]) || tags.containsValue(t)) throw new IllegalArgumentException("Duplicate enum entry: " + t);
      tags.put(ordinals[i], t);
      displays.put(ordinals[i], displayList != null ? displayList[i] : SlotPath.unescape(t));
    }
  }

  public static BEnumRange make(String[] tags) {
    int[] o = new int[tags.length];
    for (int i = 0; i < o.length; i++) o[i] = i;
    return new BEnumRange(o, tags, null);
  }
  public static BEnumRange make(int[] ordinals, String[] tags) { return new BEnumRange(ordinals, tags, null); }
  /** Stand-in only: a range whose entries show display names other than their tags. */
  public static BEnumRange make(int[] ordinals, String[] tags, String[] displays) { return new BEnumRange(ordinals, tags, displays); }

  public int[] getOrdinals() { return tags.keySet().stream().mapToInt(Integer::intValue).toArray(); }
  public BEnum get(int ordinal) {
    if (!tags.containsKey(ordinal)) throw new IllegalArgumentException("No ordinal " + ordinal + " in range");
    return BDynamicEnum.make(ordinal, this);
  }
  /** The entry with this tag, or null. */
  public BEnum get(String tag) {
    for (Map.Entry<Integer, String> e : tags.entrySet()) if (e.getValue().equals(tag)) return get(e.getKey());
    return null;
  }
  String tagOf(int ordinal) { return tags.get(ordinal); }
  String displayOf(int ordinal) { return displays.get(ordinal); }
  public String encodeToString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<Integer, String> e : tags.entrySet()) sb.append(sb.length() > 1 ? "," : "").append(e.getValue()).append('=').append(e.getKey());
    return sb.append('}').toString();
  }
  @Override public boolean equals(Object o) { return o instanceof BEnumRange && ((BEnumRange) o).tags.equals(tags); }
  @Override public int hashCode() { return tags.hashCode(); }
  @Override public String toString() { return encodeToString(); }
}
