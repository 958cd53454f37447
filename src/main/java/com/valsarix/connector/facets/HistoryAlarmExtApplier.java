/*
 * Adds or removes the history and alarm extensions on a control point according to a job payload.
 * apply reads enable_history, enable_alarm and haystack_tags, and returns untouched when none of
 * them is present. For each extension, resolveRequested decides the wanted state. applyHistory or
 * applyAlarm then adds or reuses an extension, or removeHistory or removeAlarm takes it away. All
 * four find existing extensions through findChild, and new slots are named by uniqueSlot. Failures
 * do not propagate: they become prefixed strings in Result.errors, and mergeInto copies every flag
 * and slot name into a JSON builder.
 */
package com.valsarix.connector.facets;

import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.util.SimpleJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm;
import javax.baja.alarm.ext.offnormal.BEnumChangeOfStateAlgorithm;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.history.ext.BBooleanIntervalHistoryExt;
import javax.baja.history.ext.BEnumIntervalHistoryExt;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.history.ext.BNumericIntervalHistoryExt;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

/**
 * Adds or removes a {@code BHistoryExt} / {@code BAlarmSourceExt} on a point, gated by
 * {@code enable_history} / {@code enable_alarm} in the job payload or by the
 * {@code his} / {@code alarm} entries in {@code haystack_tags}. Explicit boolean always wins;
 * tags only matter when no explicit flag was set.
 *
 * <p>New alarm exts are added with alarm inhibit set.
 */
public final class HistoryAlarmExtApplier {
    private static final Logger log = Logger.getLogger("com.valsarix.connector.facets");

    private HistoryAlarmExtApplier() {}

    public static Result apply(EdgeJob job, BComponent point) {
        Result r = new Result();
        if (point == null || job == null) return r;

        String payload = job.getPayloadJson();
        Boolean historyFlag = SimpleJson.getBoolean(payload, "enable_history");
        Boolean alarmFlag   = SimpleJson.getBoolean(payload, "enable_alarm");
        String  rawTags     = SimpleJson.getArray(payload, "haystack_tags");
        boolean tagsPresent = rawTags != null;

        // If the payload declares nothing for this point, leave the component alone.
        if (historyFlag == null && alarmFlag == null && !tagsPresent) return r;

        // Example: {"haystack_tags":["point"]} with no flags gives historyRequested false, and
        // because tags are present, removeHistory runs. {"enable_alarm":true} alone leaves history
        // untouched, since neither its flag nor tags were given.
        r.historyRequested = resolveRequested(historyFlag, rawTags, "his");
        r.alarmRequested   = resolveRequested(alarmFlag,   rawTags, "alarm");

        // When a point does not support the ext, the reason is recorded in the result
        // rather than thrown.
        if (r.historyRequested)        applyHistory(point, r);
        else if (historyFlag != null || tagsPresent) removeHistory(point, r);

        // Alarm follows the same rule as history: it is removed only if the payload said something
        // about it.
        if (r.alarmRequested)          applyAlarm(point, r);
        else if (alarmFlag != null || tagsPresent)   removeAlarm(point, r);
        return r;
    }

    /** Explicit boolean wins; otherwise look for the matching tag in the tag list. */
    private static boolean resolveRequested(Boolean flag, String rawTags, String tag) {
        // An explicit false overrides a his or alarm tag. Tags match after trim and lowercase
        // only, with no hs: prefix stripping: ["His "] matches his but ["hs:his"] does not.
        if (flag != null) return flag;
        if (rawTags == null) return false;
        List<String> tags = SimpleJson.parseStringArray(rawTags);
        for (int i = 0; i < tags.size(); i++) {
            String t = tags.get(i);
            if (t == null) continue;
            if (tag.equals(t.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static void applyHistory(BComponent point, Result r) {
        BHistoryExt existing = findChild(point, BHistoryExt.class);
        // An existing extension is reused and re-enabled, never duplicated; historyEnabled is read
        // back from it, not assumed.
        if (existing != null) {
            r.historyAlready = true;
            r.historySlot    = existing.getName();
            // Ensure the existing ext is enabled.
            try { existing.setEnabled(true); r.historyEnabled = existing.getEnabled(); }
            catch (Throwable t) { r.errors.add("history_enable:" + t.getMessage()); }
            return;
        }
        // Only numeric, boolean and enum points get a history extension; any other type records
        // history_unsupported with its class name.
        BHistoryExt ext = newHistoryExt(point);
        if (ext == null) {
            r.errors.add("history_unsupported:" + point.getClass().getName());
            return;
        }
        try {
            String slot = uniqueSlot(point, "HistoryExt");
            // Enabling happens after the add. If the add throws, the flags stay false and only the
            // error is recorded.
            point.add(slot, ext);
            ext.setEnabled(true);
            r.historyAdded   = true;
            r.historyEnabled = ext.getEnabled();
            r.historySlot    = slot;
        } catch (Throwable t) {
            r.errors.add("history_add:" + t.getMessage());
            log.log(Level.WARNING, "HistoryAlarmExtApplier: history add failed", t);
        }
    }

    private static void applyAlarm(BComponent point, Result r) {
        BAlarmSourceExt existing = findChild(point, BAlarmSourceExt.class);
        // An existing alarm extension is left as it is; its inhibit state is only reported, never
        // forced on.
        if (existing != null) {
            r.alarmAlready  = true;
            r.alarmSlot     = existing.getName();
            r.alarmInhibited = isInhibited(existing);
            return;
        }
        BAlarmSourceExt ext = new BAlarmSourceExt();
        try {
            // The offnormal algorithm is chosen by point type; for any other type none is set here
            // and the extension is added as built.
            if (point instanceof BNumericPoint) {
                // Wide-open default limits so the ext is wired; real limits have to be
                // set elsewhere.
                BOutOfRangeAlgorithm algo = new BOutOfRangeAlgorithm();
                // With limits of plus and minus 1e9, practically no numeric value goes out of
                // range.
                algo.setHighLimit(1e9);
                algo.setLowLimit(-1e9);
                ext.setOffnormalAlgorithm(algo);
            } else if (point instanceof BBooleanPoint) {
                ext.setOffnormalAlgorithm(new BBooleanChangeOfStateAlgorithm());
            } else if (point instanceof BEnumPoint) {
                ext.setOffnormalAlgorithm(new BEnumChangeOfStateAlgorithm());
            }
            // New alarm exts start inhibited.
            ext.setAlarmInhibit(new BStatusBoolean(true));
            String slot = uniqueSlot(point, "AlarmExt");
            point.add(slot, ext);
            r.alarmAdded    = true;
            // alarmInhibited is read back from the extension after the add.
            r.alarmInhibited = isInhibited(ext);
            r.alarmSlot     = slot;
        } catch (Throwable t) {
            r.errors.add("alarm_add:" + t.getMessage());
            log.log(Level.WARNING, "HistoryAlarmExtApplier: alarm add failed", t);
        }
    }

    private static void removeHistory(BComponent point, Result r) {
        BHistoryExt existing = findChild(point, BHistoryExt.class);
        // With nothing to remove, historyRemoved stays false and no error is recorded.
        if (existing == null) { r.historyRemoved = false; return; }
        // Disable before removing the slot.
        try { existing.setEnabled(false); } catch (Throwable ignored) {}
        // The slot name is read before the removal, which leaves the extension without one.
        String slot = existing.getName();
        if (removeChild(point, existing)) {
            r.historyRemoved = true;
            r.historySlot    = slot;
        } else {
            r.errors.add("history_remove:" + existing.getName());
        }
    }

    private static void removeAlarm(BComponent point, Result r) {
        BAlarmSourceExt existing = findChild(point, BAlarmSourceExt.class);
        // Unlike history, the alarm extension is removed without first being disabled.
        if (existing == null) { r.alarmRemoved = false; return; }
        String slot = existing.getName();
        if (removeChild(point, existing)) {
            r.alarmRemoved = true;
            r.alarmSlot    = slot;
        } else {
            r.errors.add("alarm_remove:" + existing.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean removeChild(BComponent parent, BComponent child) {
        try {
            parent.remove(child.getName());
            // Verify no child of that class is left.
            return findChild(parent, (Class) child.getClass()) == null;
        } catch (Throwable t) {
            log.log(Level.WARNING, "HistoryAlarmExtApplier: remove failed " + child.getName(), t);
            return false;
        }
    }

    /**
     * A null inhibit value or any exception reads as not inhibited.
     */
    private static boolean isInhibited(BAlarmSourceExt ext) {
        try {
            BStatusBoolean inh = ext.getAlarmInhibit();
            return inh != null && inh.getBoolean();
        } catch (Throwable ignored) { return false; }
    }

    private static BHistoryExt newHistoryExt(BComponent point) {
        if (point instanceof BNumericPoint) return new BNumericIntervalHistoryExt();
        if (point instanceof BBooleanPoint) return new BBooleanIntervalHistoryExt();
        if (point instanceof BEnumPoint)    return new BEnumIntervalHistoryExt();
        return null; // unsupported point type
    }

    /**
     * Example: if HistoryExt is taken, HistoryExt2 through HistoryExt19 are tried in turn; if all
     * are taken, the name becomes HistoryExt_ plus the current milliseconds.
     */
    private static String uniqueSlot(BComponent point, String preferred) {
        if (point.get(preferred) == null) return preferred;
        for (int i = 2; i < 20; i++) {
            String name = preferred + i;
            if (point.get(name) == null) return name;
        }
        return preferred + "_" + System.currentTimeMillis();
    }

    /**
     * Find an existing child of the given class. Scans children by type first so slots with
     * any name are found; falls back to the default slot name.
     */
    private static <T> T findChild(BComponent parent, Class<T> type) {
        // The first non-null child of the type is returned. An empty result or an exception falls
        // through to probing one slot name: HistoryExt for BHistoryExt.class, AlarmExt for any
        // other class. Null is returned unless that slot holds an instance of the type.
        try {
            T[] kids = parent.getChildren(type);
            if (kids != null) for (int i = 0; i < kids.length; i++) if (kids[i] != null) return kids[i];
        } catch (Throwable ignored) { /* fall through to name probe */ }
        try {
            String guess = (type == BHistoryExt.class) ? "HistoryExt" : "AlarmExt";
            BValue v = parent.get(guess);
            if (!type.isInstance(v)) return null;
            return type.cast(v);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * The booleans default to false and the slot names to an empty string, which stays when the
     * extension was not touched.
     */
    public static final class Result {
        public boolean historyRequested;
        public boolean historyAdded;
        public boolean historyAlready;
        public boolean historyEnabled;
        public boolean historyRemoved;
        public String  historySlot = "";
        public boolean alarmRequested;
        public boolean alarmAdded;
        public boolean alarmAlready;
        public boolean alarmInhibited;
        public boolean alarmRemoved;
        public String  alarmSlot = "";
        public final List<String> errors = new ArrayList<String>();

        public boolean hasErrors() { return !errors.isEmpty(); }

        /**
         * Errors go under ext_errors, so they do not collide with haystack_errors when both
         * results merge into one builder.
         */
        public void mergeInto(SimpleJson.Builder target) {
            target.put("history_requested", historyRequested);
            target.put("history_added",     historyAdded);
            target.put("history_already",   historyAlready);
            target.put("history_enabled",   historyEnabled);
            target.put("history_removed",   historyRemoved);
            target.put("history_slot",      historySlot);
            target.put("alarm_requested",   alarmRequested);
            target.put("alarm_added",       alarmAdded);
            target.put("alarm_already",     alarmAlready);
            target.put("alarm_inhibited",   alarmInhibited);
            target.put("alarm_removed",     alarmRemoved);
            target.put("alarm_slot",        alarmSlot);
            target.putRaw("ext_errors", HaystackTagApplier.toJsonArray(errors));
        }
    }
}
