/* Stand-in for the station framework's slot path: "/a/b" names from the station root. */
package javax.baja.naming;

import java.util.Arrays;

public final class SlotPath {
  private final String body;
  public SlotPath(String body) { this.body = body == null ? "" : body; }
  public String[] getNames() { return Arrays.stream(body.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new); }
  /** Decodes $XX escapes in one slot name. */
  public static String unescape(String name) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '$' && i + 3 <= name.length() && name.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) { sb.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16)); i += 2; }
      else sb.append(c);
    }
    return sb.toString();
  }
  @Override public String toString() { return "slot:" + body; }
}
