/*
 * Stand-in for the station framework's ord: a path of "scheme:body" queries joined by "|". get
 * resolves station: (the running station), slot: (a slot path, absolute from the root of the tree
 * reached so far, or relative to the component reached so far), h: (a component's handle), local: (this host) and
 * file:^ (a file under the station home folder). A part that cannot be resolved throws.
 */
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BAbstractFile;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * Resolves only the five schemes handled below, and on failure throws IllegalArgumentException or
 * IllegalStateException rather than the framework's own naming exceptions.
 */
public final class BOrd extends BValue {
  public static final BOrd NULL = new BOrd("null");
  private final String text;
  private BOrd(String text) { this.text = text; }
  public static BOrd make(String s) { return s == null || s.trim().isEmpty() ? NULL : new BOrd(s.trim()); }
  public boolean isNull() { return text.equals("null"); }

  public OrdQuery[] parse() {
    List<OrdQuery> out = new ArrayList<>();
    if (isNull()) return new OrdQuery[0];
    for (String part : text.split("\\|")) {
      int c = part.indexOf(':');
      final String scheme = c < 0 ? part : part.substring(0, c), body = c < 0 ? "" : part.substring(c + 1);
      out.add(new OrdQuery() {
        public String getScheme() { return scheme; }
        public String getBody() { return body; }
        @Override public String toString() { return scheme + ":" + body; }
      });
    }
    return out.toArray(new OrdQuery[0]);
  }

  public BObject get() { return get(null); }
  public BObject get(BObject base) {
    if (isNull()) throw new IllegalArgumentException("Cannot resolve null ord");
    BObject cur = base;
    for (OrdQuery q : parse()) {
      switch (q.getScheme()) {
        case "station": cur = station(); break;
        // The framework resolves local: to the local host object, but here it leaves nothing, so
        // an ord ending in local: throws below and only a following part gives a result.
        case "local": cur = null; break;
        case "h": cur = byHandle(station(), q.getBody()); break;
        case "slot": cur = slot(cur, q.getBody()); break;
        case "file": cur = BAbstractFile.resolve(q.getBody()); break;
        default: throw new IllegalArgumentException("Unsupported ord scheme: " + q.getScheme());
      }
      if (cur == null && !q.getScheme().equals("local")) throw new IllegalArgumentException("Cannot resolve " + text);
    }
    if (cur == null) throw new IllegalArgumentException("Cannot resolve " + text);
    return cur;
  }

  private static BStation station() {
    BStation s = Sys.getStation();
    if (s == null) throw new IllegalStateException("No station running");
    return s;
  }
  private static BComponent byHandle(BComponent c, String h) {
    if (c.getHandle().equals(h)) return c;
    for (BComponent k : c.getChildComponents()) { BComponent f = byHandle(k, h); if (f != null) return f; }
    return null;
  }
  private static BObject slot(BObject base, String body) {
    BObject cur = base instanceof BComponent ? base : station();
    if (body.startsWith("/")) while (((BComponent) cur).getParent() != null) cur = ((BComponent) cur).getParent();
    for (String name : new SlotPath(body).getNames()) {
      if (!(cur instanceof BComponent)) throw new IllegalArgumentException("Not a component on the way to " + body);
      cur = ((BComponent) cur).get(name);
      if (cur == null) throw new IllegalArgumentException("No such slot: " + name + " in " + body);
    }
    return cur;
  }

  @Override public boolean equals(Object o) { return o instanceof BOrd && ((BOrd) o).text.equals(text); }
  @Override public int hashCode() { return text.hashCode(); }
  @Override public String toString() { return text; }
}
