/* Stand-in for the station framework's ord list value. */
package javax.baja.naming;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.baja.sys.BValue;

public final class BOrdList extends BValue implements Iterable<BOrd> {
  public static final BOrdList NULL = new BOrdList(new BOrd[0]);
  private final List<BOrd> ords;
  private BOrdList(BOrd[] ords) { this.ords = List.of(ords); }
  public static BOrdList make(BOrd... ords) { return new BOrdList(ords); }
  /** Stand-in only: ords separated by commas. */
  public static BOrdList make(String text) {
    return new BOrdList(Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(BOrd::make).toArray(BOrd[]::new));
  }
  @Override public Iterator<BOrd> iterator() { return ords.iterator(); }
  @Override public String toString() { return ords.stream().map(String::valueOf).collect(Collectors.joining(",")); }
}
