/*
 * Brings a component's hs dictionary tags into line with the haystack_tags array of a job payload.
 * apply cleans the array into a set of desired names and adds a marker for each name the component
 * lacks. It then lists the component's current hs names and removes each one that is not desired.
 * The adds run before that listing, so names just added count as desired and are kept. Outcomes
 * collect in a Result, whose mergeInto writes counts and name lists into a JSON builder; a failure
 * on one tag is logged and recorded as an error string instead of ending the run.
 */
package com.valsarix.connector.facets;

import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.util.SimpleJson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

/**
 * Reconciles the {@code hs:*} tags declared in the job payload's {@code haystack_tags} array
 * against what is actually set on the component: missing {@code hs:<name>} markers are added
 * and {@code hs} tags that are no longer listed are removed.
 *
 * <p>Only the {@code hs} dictionary is touched; tags in other dictionaries are left alone.
 */
public final class HaystackTagApplier {
    /**
     * The logger name is the package name, which HistoryAlarmExtApplier shares.
     */
    private static final Logger log = Logger.getLogger("com.valsarix.connector.facets");

    private HaystackTagApplier() {}

    /**
     * Apply the {@code haystack_tags} array from the job payload. A missing array means
     * "nothing to do". Tags that are no longer in the array get removed.
     */
    public static Result apply(EdgeJob job, BComponent point) {
        // Every return hands back this same Result, so callers get a non-null, empty result for
        // null inputs or a missing array.
        Result r = new Result();
        if (point == null || job == null) return r;

        String payload = job.getPayloadJson();
        String raw = SimpleJson.getArray(payload, "haystack_tags");
        if (raw == null) return r; // not managed by this job

        List<String> tags = SimpleJson.parseStringArray(raw);
        // The set merges entries that clean to the same name: ["Point", "hs:point"] both become
        // point, and requested is 1.
        Set<String> desired = new HashSet<String>();
        for (int i = 0; i < tags.size(); i++) {
            String tag = sanitize(tags.get(i));
            if (tag != null) desired.add(tag);
        }
        // requested counts distinct valid names, not raw entries; dropped entries are not reported
        // as errors.
        r.requested = desired.size();

        // 1. Additive: every desired tag missing from the component gets added.
        for (String tag : desired) {
            // Each tag has its own try, so one failure does not stop the others; the error reads
            // tag:<name>:<message>.
            try {
                if (hasHsTag(point, tag)) {
                    r.alreadyPresent.add(tag);
                    continue;
                }
                setHsMarker(point, tag);
                r.applied.add(tag);
            } catch (Throwable t) {
                r.errors.add("tag:" + tag + ":" + t.getMessage());
                log.log(Level.WARNING, "HaystackTagApplier: failed hs:" + tag, t);
            }
        }

        // 2. Subtractive: any existing hs:* tag not in the desired set is removed.
        List<String> existing = listHsTags(point);
        for (int i = 0; i < existing.size(); i++) {
            String tag = existing.get(i);
            // An empty array gives an empty desired set, so every hs tag on the component is
            // removed; only a missing array leaves them alone.
            if (!desired.contains(tag)) {
                try {
                    removeHsTag(point, tag);
                    r.removed.add(tag);
                } catch (Throwable t) {
                    r.errors.add("tag_remove:" + tag + ":" + t.getMessage());
                    log.log(Level.WARNING, "HaystackTagApplier: failed remove hs:" + tag, t);
                }
            }
        }

        log.info("HaystackTagApplier: requested=" + r.requested
                + " applied=" + r.applied.size()
                + " already=" + r.alreadyPresent.size()
                + " removed=" + r.removed.size()
                + " errors=" + r.errors.size());
        return r;
    }

    /**
     * Example: " HS:Sensor " trims and lowercases to "hs:sensor", loses the prefix and returns
     * "sensor"; "2zone" and "air-temp" fail the pattern and return null.
     */
    private static String sanitize(String raw) {
        if (raw == null) return null;
        String tag = raw.trim().toLowerCase(Locale.ROOT);
        if (tag.startsWith("hs:")) tag = tag.substring(3);
        if (tag.isEmpty()) return null;
        // hs tag names are restricted to an identifier grammar; anything else is dropped
        // rather than rewritten.
        if (!tag.matches("[a-z][a-z0-9_]*")) return null;
        return tag;
    }

    /**
     * Any exception counts as absent, so apply then tries an add, and if that fails the failure is
     * recorded as an error.
     */
    private static boolean hasHsTag(BComponent point, String tag) {
        try {
            return point.tags() != null && point.tags().contains(Id.newId("hs", tag));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null tags() throws here, and apply records that as an error for this tag.
     */
    private static void setHsMarker(BComponent point, String tag) {
        // Sets hs:<tag> as a marker via the Id overload.
        point.tags().set(Id.newId("hs", tag), BMarker.DEFAULT);
    }

    /**
     * Only the first Tag whose Id matches is removed. If none matches, the method returns quietly
     * and apply still lists the name as removed.
     */
    private static void removeHsTag(BComponent point, String tag) {
        Tags tags = point.tags();
        if (tags == null) return;
        // The iterator is walked with instanceof checks rather than binding to an element type.
        Id want = Id.newId("hs", tag);
        Iterator<?> it = tags.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (!(next instanceof Tag)) continue;
            Tag found = (Tag) next;
            if (found.getId() != null && want.equals(found.getId())) {
                tags.remove(found);
                return;
            }
        }
    }

    /**
     * Returns hs names without duplicates, in iteration order. Elements that are neither Tag nor
     * Id are skipped, as are ids with no dictionary.
     */
    private static List<String> listHsTags(BComponent point) {
        List<String> out = new ArrayList<String>();
        try {
            Tags tags = point.tags();
            if (tags == null) return out;
            // Elements may be a Tag or an Id; handle both.
            Iterator<?> it = tags.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                Id id = null;
                if (next instanceof Tag)      id = ((Tag) next).getId();
                else if (next instanceof Id)  id = (Id) next;
                if (id == null) continue;
                if (!id.hasDictionary()) continue;
                if (!"hs".equals(id.getDictionary())) continue;
                String name = id.getName();
                if (name != null && !name.isEmpty() && !out.contains(name)) out.add(name);
            }
        } catch (Throwable ignored) {
            // On failure only the tags listed so far are returned, so nothing else is removed.
        }
        return out;
    }

    /**
     * The lists fill in the order apply visits tags; error entries start with tag: for adds and
     * tag_remove: for removals.
     */
    public static final class Result {
        public int requested;
        public final List<String> applied = new ArrayList<String>();
        public final List<String> alreadyPresent = new ArrayList<String>();
        public final List<String> removed = new ArrayList<String>();
        public final List<String> errors = new ArrayList<String>();

        public boolean hasErrors() { return !errors.isEmpty(); }

        /**
         * Counts are written for applied, already present and removed, but names only for applied
         * and removed; alreadyPresent names are not written.
         */
        public void mergeInto(SimpleJson.Builder target) {
            target.put("haystack_requested", requested);
            target.put("haystack_applied", applied.size());
            target.put("haystack_already", alreadyPresent.size());
            target.put("haystack_removed", removed.size());
            target.putRaw("haystack_tags_applied", toJsonArray(applied));
            target.putRaw("haystack_tags_removed", toJsonArray(removed));
            target.putRaw("haystack_errors", toJsonArray(errors));
        }
    }

    /**
     * Builds a JSON array of escaped strings: ["a","b"] gives ["a","b"] and an empty list gives
     * []. HistoryAlarmExtApplier reuses it.
     */
    static String toJsonArray(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(SimpleJson.esc(items.get(i))).append('"');
        }
        return sb.append(']').toString();
    }
}
