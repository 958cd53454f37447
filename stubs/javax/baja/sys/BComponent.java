/*
 * Stand-in for the station framework's component: the node of the station tree. A component has
 * frozen slots, the static Property and Action fields of its class named after those fields, and
 * dynamic slots added at run time. Child components live in property slots and know their parent
 * and name. Every set calls changed, outside the tree lock; actions run the do<Name> method;
 * started and stopped are called as the station starts and stops components. One lock guards
 * every tree, since the connector's loops change it from their own threads.
 */
package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nav.BINavNode;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

/**
 * Holds slots in plain maps under one lock shared by every tree; of the framework's component
 * callbacks it runs only started, stopped, changed and isParentLegal, with no added, removed or
 * renamed calls.
 */
public class BComponent extends BValue implements BINavNode {
  static final Object LOCK = new Object();
  private static final Logger LOG = Logger.getLogger("javax.baja.sys");
  private static final AtomicLong HANDLES = new AtomicLong(0x1000);
  private static final Map<Class<?>, List<Slot>> FROZEN = new ConcurrentHashMap<>();

  private final LinkedHashMap<String, Slot> slots = new LinkedHashMap<>();
  private final Map<String, BValue> values = new LinkedHashMap<>();
  private final Map<Id, BValue> tagMap = new LinkedHashMap<>();
  /**
   * Handles are given at construction from a shared counter, so the first component gets 1000,
   * whereas the framework gives a handle only once a component is mounted in a station.
   */
  private final String handle = Long.toHexString(HANDLES.getAndIncrement());
  private BComponent parent;
  private String name;
  private volatile boolean running;

  public BComponent() {
    for (Slot s : frozenSlots(getClass())) {
      slots.put(s.name, s);
      if (s instanceof Property) values.put(s.name, ((Property) s).defaultValue);
    }
  }

  private static List<Slot> frozenSlots(Class<?> c) {
    return FROZEN.computeIfAbsent(c, k -> {
      Deque<Class<?>> chain = new ArrayDeque<>();
      for (Class<?> x = k; x != null && x != Object.class; x = x.getSuperclass()) chain.push(x);
      List<Slot> out = new ArrayList<>();
      for (Class<?> x : chain) for (Field f : x.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) continue;
        try {
          f.setAccessible(true);
          Slot s = (Slot) f.get(null);
          if (s.name == null) s.name = f.getName();
          out.add(s);
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
      }
      return out;
    });
  }

  // ---- frozen slot declarations ----
  protected static Property newProperty(int flags, BValue def, BFacets facets) { return new Property(def, false); }
  /**
   * Every newProperty overload drops its flags and facets, so these properties carry neither,
   * unlike the framework's slots, which report them.
   */
  protected static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }
  protected static Property newProperty(int flags, int def, BFacets facets) { return newProperty(flags, BInteger.make(def), facets); }
  protected static Property newProperty(int flags, long def, BFacets facets) { return newProperty(flags, BLong.make(def), facets); }
  protected static Property newProperty(int flags, double def, BFacets facets) { return newProperty(flags, BDouble.make(def), facets); }
  protected static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }
  /**
   * Actions drop their flags and facets in the same way.
   */
  protected static Action newAction(int flags, BFacets facets) { return new Action(null); }
  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets) { return new Action(parameterDefault); }

  // ---- identity and position ----
  public String getName() { synchronized (LOCK) { return name; } }
  public BComponent getParent() { synchronized (LOCK) { return parent; } }
  public SlotPath getSlotPath() {
    synchronized (LOCK) {
      StringBuilder sb = new StringBuilder();
      for (BComponent c = this; c.parent != null; c = c.parent) sb.insert(0, "/" + c.name);
      return new SlotPath(sb.length() == 0 ? "/" : sb.toString());
    }
  }
  public BOrd getSlotPathOrd() { return BOrd.make("station:|" + getSlotPath()); }
  public BOrd getHandleOrd() { return BOrd.make("h:" + handle); }
  /** Stand-in only: the handle without its scheme. */
  public String getHandle() { return handle; }

  // ---- slot access ----
  public Slot getSlot(String n) { synchronized (LOCK) { return slots.get(n); } }
  public Property getProperty(String n) { Slot s = getSlot(n); return s instanceof Property ? (Property) s : null; }
  public SlotCursor getSlots() { synchronized (LOCK) { return new SlotCursor(new ArrayList<>(slots.values())); } }
  public SlotCursor getProperties() {
    synchronized (LOCK) {
      List<Slot> p = new ArrayList<>();
      for (Slot s : slots.values()) if (s instanceof Property) p.add(s);
      return new SlotCursor(p);
    }
  }
  public BValue get(String n) { synchronized (LOCK) { return values.get(n); } }
  public BValue get(Property p) { return get(p.name); }

  public void set(Property p, BValue v) { set(p.name, v); }
  public void set(String n, BValue v) {
    Property p;
    BComponent old = null;
    synchronized (LOCK) {
      Slot s = slots.get(n);
      if (!(s instanceof Property)) throw new IllegalArgumentException("No such slot: " + n);
      p = (Property) s;
      BValue prev = values.put(n, v);
      if (prev instanceof BComponent && prev != v) { old = (BComponent) prev; old.parent = null; }
      if (v instanceof BComponent && v != prev) adopt(n, (BComponent) v);
    }
    if (old != null && old.running) old.stop();
    if (v instanceof BComponent && running) ((BComponent) v).start();
    // The setters' Context argument is ignored and changed always gets null, whereas the framework
    // passes the caller's context through.
    changed(p, null);
  }
  public String getString(Property p) { BValue v = get(p); return v == null ? null : v.toString(); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v)); }
  public int getInt(Property p) { return ((BInteger) get(p)).getInt(); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v)); }
  public long getLong(Property p) { return ((BLong) get(p)).getLong(); }
  public void setDouble(Property p, double v, Context cx) { set(p, BDouble.make(v)); }
  public boolean getBoolean(Property p) { return ((BBoolean) get(p)).getBoolean(); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v)); }

  private void adopt(String n, BComponent child) {
    if (child.parent != null) throw new IllegalArgumentException("Component already parented: " + child.getSlotPath());
    for (BComponent c = this; c != null; c = c.parent) if (c == child) throw new IllegalArgumentException("Cannot add a component under itself");
    // Only the child's isParentLegal is asked; the framework also asks the parent's isChildLegal,
    // which this stub lacks.
    if (!child.isParentLegal(this)) throw new IllegalArgumentException(child.getType() + " is not legal under " + getType());
    child.parent = this;
    child.name = n;
  }

  // ---- dynamic slots ----
  public Property add(String n, BValue v) {
    Property p;
    synchronized (LOCK) {
      if (n == null) for (int i = 1; n == null || slots.containsKey(n); i++) n = "slot" + i;
      // Only empty names and names holding /, | or : are refused, a looser check than the
      // framework's, which accepts only valid slot names with other characters $-escaped.
      if (n.isEmpty() || n.contains("/") || n.contains("|") || n.contains(":")) throw new IllegalArgumentException("Invalid slot name: " + n);
      if (slots.containsKey(n)) throw new IllegalArgumentException("Duplicate slot: " + n);
      if (v instanceof BComponent) adopt(n, (BComponent) v);
      p = new Property(v, true);
      p.name = n;
      slots.put(n, p);
      values.put(n, v);
    }
    if (v instanceof BComponent && running) ((BComponent) v).start();
    return p;
  }
  public void remove(String n) {
    BValue v;
    synchronized (LOCK) {
      Slot s = slots.get(n);
      if (s == null) throw new IllegalArgumentException("No such slot: " + n);
      if (!(s instanceof Property) || !((Property) s).dynamic) throw new IllegalArgumentException("Cannot remove frozen slot: " + n);
      slots.remove(n);
      v = values.remove(n);
      if (v instanceof BComponent) ((BComponent) v).parent = null;
    }
    if (v instanceof BComponent && ((BComponent) v).running) ((BComponent) v).stop();
  }
  public void remove(BComponent child) {
    String n = null;
    synchronized (LOCK) { for (Map.Entry<String, BValue> e : values.entrySet()) if (e.getValue() == child) n = e.getKey(); }
    if (n == null) throw new IllegalArgumentException("No such slot for component");
    remove(n);
  }
  public void rename(Property p, String newName, Context cx) {
    synchronized (LOCK) {
      if (slots.get(p.name) != p || !p.dynamic) throw new IllegalArgumentException("Cannot rename slot: " + p.name);
      if (slots.containsKey(newName)) throw new IllegalArgumentException("Duplicate slot: " + newName);
      LinkedHashMap<String, Slot> s2 = new LinkedHashMap<>();
      LinkedHashMap<String, BValue> v2 = new LinkedHashMap<>();
      for (Map.Entry<String, Slot> e : slots.entrySet()) {
        String k = e.getKey().equals(p.name) ? newName : e.getKey();
        s2.put(k, e.getValue());
        if (values.containsKey(e.getKey())) v2.put(k, values.get(e.getKey()));
      }
      BValue v = values.get(p.name);
      p.name = newName;
      if (v instanceof BComponent) ((BComponent) v).name = newName;
      slots.clear(); slots.putAll(s2); values.clear(); values.putAll(v2);
    }
  }

  // ---- children ----
  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }
  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> type) {
    synchronized (LOCK) {
      List<T> out = new ArrayList<>();
      for (BValue v : values.values()) if (v instanceof BComponent && type.isInstance(v)) out.add(type.cast(v));
      return out.toArray((T[]) Array.newInstance(type, out.size()));
    }
  }
  @Override public BINavNode[] getNavChildren() { return getChildComponents(); }

  // ---- tags ----
  public Tags tags() {
    return new Tags() {
      public boolean contains(Id id) { synchronized (LOCK) { return tagMap.containsKey(id); } }
      public void set(Id id, BValue value) { synchronized (LOCK) { tagMap.put(id, value); } }
      public boolean remove(Tag tag) { synchronized (LOCK) { return tagMap.remove(tag.getId()) != null; } }
      public Iterator<Tag> iterator() {
        synchronized (LOCK) {
          List<Tag> all = new ArrayList<>();
          for (Map.Entry<Id, BValue> e : tagMap.entrySet()) all.add(new Tag(e.getKey(), e.getValue()));
          return all.iterator();
        }
      }
    };
  }

  // ---- callbacks ----
  public void started() throws Exception {}
  public void stopped() throws Exception {}
  public void changed(Property p, Context cx) {}
  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isRunning() { return running; }

  /** Stand-in only: the station's part, starting this component and then its children. */
  public final void start() {
    if (running) return;
    running = true;
    try { started(); } catch (Exception e) { LOG.log(Level.WARNING, "started() failed for " + getSlotPath(), e); }
    for (BComponent c : getChildComponents()) c.start();
  }
  /** Stand-in only: stops the children, then this component. */
  public final void stop() {
    if (!running) return;
    for (BComponent c : getChildComponents()) c.stop();
    try { stopped(); } catch (Exception e) { LOG.log(Level.WARNING, "stopped() failed for " + getSlotPath(), e); }
    running = false;
  }

  // ---- actions ----
  public BValue invoke(Action a, BValue arg, Context cx) {
    String m = "do" + Character.toUpperCase(a.name.charAt(0)) + a.name.substring(1);
    for (Method method : getClass().getMethods()) {
      if (!method.getName().equals(m) || method.getParameterCount() > 1) continue;
      try {
        Object r = method.getParameterCount() == 0 ? method.invoke(this) : method.invoke(this, arg != null ? arg : a.parameterDefault);
        return r instanceof BValue ? (BValue) r : null;
      } catch (InvocationTargetException e) {
        Throwable c = e.getCause();
        throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
      } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    throw new IllegalArgumentException("No method " + m + " on " + getType());
  }

  @Override public String toString() { return getType() + " " + getSlotPath(); }
}
