/* Stand-in for the station framework's tag id: a dictionary and a name, written "dict:name". */
package javax.baja.tag;

import java.util.Objects;

public final class Id {
  private final String dictionary, name;
  private Id(String dictionary, String name) { this.dictionary = dictionary == null ? "" : dictionary; this.name = name; }
  public static Id newId(String dictionary, String name) { return new Id(dictionary, name); }
  public String getDictionary() { return dictionary; }
  public boolean hasDictionary() { return !dictionary.isEmpty(); }
  public String getName() { return name; }
  @Override public boolean equals(Object o) { return o instanceof Id && ((Id) o).dictionary.equals(dictionary) && Objects.equals(((Id) o).name, name); }
  @Override public int hashCode() { return Objects.hash(dictionary, name); }
  @Override public String toString() { return hasDictionary() ? dictionary + ":" + name : name; }
}
