/* Stand-in for the station framework's tag: an id with its value. */
package javax.baja.tag;

import javax.baja.sys.BValue;

public final class Tag {
  private final Id id;
  private final BValue value;
  public Tag(Id id, BValue value) { this.id = id; this.value = value; }
  public Id getId() { return id; }
  @Override public String toString() { return id + "=" + value; }
}
