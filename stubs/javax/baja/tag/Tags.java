/* Stand-in for the station framework's tag set on one component: the component's direct tags. */
package javax.baja.tag;

import javax.baja.sys.BValue;

public interface Tags extends Iterable<Tag> {
  boolean contains(Id id);
  void set(Id id, BValue value);
  boolean remove(Tag tag);
}
