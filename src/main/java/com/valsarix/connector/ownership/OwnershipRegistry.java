/*
 * Keeps an in-memory map from ownership key to OwnedEntry and mirrors it into a single string
 * property on the connector service. load rebuilds the map from that string and then canonicalises
 * px_file ords. Every mutator edits the map and calls save, which serialises the whole map back.
 * Lookups match entries by normalised slot path or by canonical file ord. Bulk rewrites for
 * slot-prefix moves and files-folder renames rebuild the map in insertion order. Every public
 * method locks the instance, so readers never see a half-rebuilt map.
 */
package com.valsarix.connector.ownership;

import com.valsarix.connector.BValsarixEdgeConnectorService;
import com.valsarix.connector.util.OrdUtil;
import com.valsarix.connector.util.PxFileOrd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Local-only ownership registry.
 *
 * <h3>Identity</h3>
 * Owned entries are keyed by their ownership key and record the slot ord of the
 * control slot at the time of registration together with the design id.
 *
 * <p>For {@code px_file} entries, {@code slot_ord} is the Niagara file ord
 * ({@code file:^/…} or {@code file:/…}); stored canonical as {@code file:^…} (see
 * {@link PxFileOrd#canonicalFileOrd}).
 *
 * <h3>Persistence</h3>
 * The registry is serialised as a single {@code String} property
 * ({@code registryData}). It is loaded via {@link #load()} and saved after
 * every mutation.
 *
 * <h3>Thread safety</h3>
 * All mutating methods are {@code synchronized} on the instance.
 */
public final class OwnershipRegistry
{
    private static final Logger log =
        Logger.getLogger("com.valsarix.connector.ownership");

    /**
     * Both source and sink of the persisted registry string: load reads it and save writes it.
     */
    private final BValsarixEdgeConnectorService service;

    /** In-memory store. key = ownershipKey. */
    private final Map<String, OwnedEntry> entries = new LinkedHashMap<>();

    /**
     * Default component types whose {@code slotOrd} may be rewritten when a slot
     * prefix changes. {@code px_file} is not among them.
     */
    public static final Set<String> CONFIG_REGISTRY_PREFIX_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "folder",
                    "numeric_writable",
                    "boolean_writable",
                    "enum_writable")));

    /**
     * Does not read persisted data. The map stays empty until load is called.
     */
    public OwnershipRegistry(BValsarixEdgeConnectorService service)
    {
        this.service = service;
    }

    // ------------------------------------------------------------------
    // Load / Save
    // ------------------------------------------------------------------

    /**
     * Loads the registry from the {@code registryData} String property.
     *
     * <p>If the property is null or blank the registry is left unchanged.
     */
    public synchronized void load()
    {
        String data = service.getRegistryData();
        // A blank property leaves whatever is already in memory, so only non-blank data triggers
        // the clear-and-reparse below.
        if (data == null || data.trim().isEmpty())
        {
            log.info("OwnershipRegistry: no persisted data found, starting empty");
            return;
        }
        // Clearing first makes rows absent from the persisted string disappear from memory.
        // Malformed rows are skipped inside parseEntries instead of aborting the load.
        entries.clear();
        parseEntries(data);
        // Runs after parsing, so older rows with non-canonical px_file ords are corrected and, if
        // any changed, saved back once.
        migratePxFileCanonicalOrds();
        log.info("OwnershipRegistry: loaded " + entries.size() + " entries");
    }

    /** Normalise any stored {@code px_file} <strong>slot_ord</strong> to {@code file:^…}. */
    private void migratePxFileCanonicalOrds()
    {
        // The new values go into a separate LinkedHashMap, which is then swapped in, so each key
        // keeps its original position.
        boolean changed = false;
        Map<String, OwnedEntry> rebuilt = new LinkedHashMap<>();
        for (Map.Entry<String, OwnedEntry> e : entries.entrySet())
        {
            OwnedEntry ex = e.getValue();
            if (ex == null)
            {
                rebuilt.put(e.getKey(), ex);
                continue;
            }
            if (!"px_file".equals(ex.componentType) || ex.slotOrd == null || ex.slotOrd.trim().isEmpty())
            {
                rebuilt.put(e.getKey(), ex);
                continue;
            }
            String c = PxFileOrd.canonicalFileOrd(ex.slotOrd);
            // The comparison is against the trimmed ord. An ord that differs from its canonical
            // form only by surrounding whitespace therefore counts as unchanged and keeps its
            // stored text.
            if (!c.equals(ex.slotOrd.trim()))
            {
                changed = true;
                rebuilt.put(e.getKey(), new OwnedEntry(
                        ex.ownershipKey, c, ex.componentType, ex.designId, ex.createdAt));
            }
            else
            {
                rebuilt.put(e.getKey(), ex);
            }
        }
        // The map is replaced and saved only on a real change, so loading an already-canonical
        // registry writes nothing back.
        if (changed)
        {
            entries.clear();
            entries.putAll(rebuilt);
            save();
            log.info("OwnershipRegistry: migrated px_file slot_ord values to canonical file:^valsarix/... form");
        }
    }

    /**
     * Persists the current in-memory state back to the {@code registryData} property.
     *
     * <p>Called after every register / unregister / updateSlotOrd operation.
     * The synchronized block ensures the serialised snapshot is consistent.
     */
    public synchronized void save()
    {
        // Writes a full snapshot of every entry each time; there is no incremental write, so the
        // stored string grows with the entry count.
        String json = serialise();
        service.setRegistryData(json);
    }

    // ------------------------------------------------------------------
    // Mutation methods
    // ------------------------------------------------------------------

    /** Adds or replaces an entry. Always saves to persistence. */
    public synchronized void register(String ownershipKey, String slotOrd,
                                      String componentType, int designId)
    {
        // Both px_file and files_system ords are canonicalised before storing, so stored file ords
        // share one form. A null ord is stored as null.
        String ord = slotOrd;
        if ("px_file".equals(componentType) && ord != null)
        {
            ord = PxFileOrd.canonicalFileOrd(ord);
        }
        else if ("files_system".equals(componentType) && ord != null)
        {
            ord = PxFileOrd.canonicalFileOrd(ord);
        }
        // Replacing an existing key resets createdAt to now, unlike updateSlotOrd, which keeps the
        // original time.
        entries.put(ownershipKey, new OwnedEntry(
                ownershipKey, ord,
                componentType, designId, System.currentTimeMillis()));
        save();
        log.info("OwnershipRegistry: registered " + ownershipKey + " -> " + ord);
    }

    /** Returns the entry for {@code ownershipKey}, or null. */
    public synchronized OwnedEntry get(String ownershipKey)
    {
        return entries.get(ownershipKey);
    }

    /** Returns true if {@code ownershipKey} is present. */
    public synchronized boolean isOwned(String ownershipKey)
    {
        return entries.containsKey(ownershipKey);
    }

    /** Removes the entry. Saves to persistence. */
    public synchronized void unregister(String ownershipKey)
    {
        // Removing a key that is not present still saves and logs.
        entries.remove(ownershipKey);
        save();
        log.info("OwnershipRegistry: unregistered " + ownershipKey);
    }

    /**
     * Finds the first registry key whose {@code slotOrd} normalizes to the same slot path
     * as {@code slotOrd}.
     *
     * @return ownership key, or {@code null} if none
     */
    public synchronized String ownershipKeyForSlotOrd(String slotOrd)
    {
        // Both the argument and each stored ord pass through OrdUtil.normalizeSlotPath, so
        // differently written ords for the same slot match. An argument that normalises to empty
        // returns null. Iteration follows insertion order, so the earliest-inserted matching key
        // wins.
        final String want = OrdUtil.normalizeSlotPath(slotOrd);
        if (want.isEmpty()) return null;
        for (OwnedEntry e : entries.values())
        {
            if (e == null || e.slotOrd == null || e.slotOrd.isEmpty()) continue;
            if (want.equals(OrdUtil.normalizeSlotPath(e.slotOrd)))
            {
                return e.ownershipKey;
            }
        }
        return null;
    }

    /** Updates only the {@code slotOrd} of an existing entry. */
    public synchronized boolean updateSlotOrd(String ownershipKey, String newSlotOrd)
    {
        OwnedEntry existing = entries.get(ownershipKey);
        if (existing == null) return false;
        // A null new ord is stored as an empty string, unlike register, which keeps null. Type,
        // design id and createdAt are copied from the existing row.
        String ord = newSlotOrd != null ? newSlotOrd : "";
        if ("px_file".equals(existing.componentType))
        {
            ord = PxFileOrd.canonicalFileOrd(ord);
        }
        else if ("files_system".equals(existing.componentType))
        {
            ord = PxFileOrd.canonicalFileOrd(ord);
        }
        entries.put(ownershipKey, new OwnedEntry(
                existing.ownershipKey, ord,
                existing.componentType, existing.designId, existing.createdAt));
        save();
        log.info("OwnershipRegistry: updated " + ownershipKey + " slotOrd -> " + ord);
        return true;
    }

    /**
     * Rewrites {@code slotOrd} for rows of the allowed component types when the slot prefix changes.
     * Matching {@code px_file} rows that are not allowed are counted as skipped.
     */
    public synchronized SlotOrdPrefixUpdateResult updateSlotOrdPrefix(String oldPrefix, String newPrefix,
                                                                      Set<String> allowedComponentTypes)
    {
        // A null or empty set falls back to the default types, so an empty set cannot switch all
        // rewrites off.
        Set<String> allowed = allowedComponentTypes != null && !allowedComponentTypes.isEmpty()
                ? allowedComponentTypes
                : CONFIG_REGISTRY_PREFIX_TYPES;
        // Empty or identical normalised prefixes return 0/0 without rebuilding or saving anything.
        String oldBase = slotPathFromOrd(oldPrefix);
        String newBase = slotPathFromOrd(newPrefix);
        if (oldBase.isEmpty() || newBase.isEmpty())
        {
            return new SlotOrdPrefixUpdateResult(0, 0);
        }
        if (oldBase.equals(newBase))
        {
            return new SlotOrdPrefixUpdateResult(0, 0);
        }
        int updated = 0;
        int skippedPx = 0;
        // The prefix match is tested before the type check, so skippedPx counts only px_file rows
        // that would otherwise have moved. Rows are rebuilt into a new map so each key keeps its
        // position.
        Map<String, OwnedEntry> rebuilt = new LinkedHashMap<>();
        for (Map.Entry<String, OwnedEntry> e : entries.entrySet())
        {
            OwnedEntry ex = e.getValue();
            String slotOrd = ex.slotOrd;
            if (slotOrd == null || slotOrd.isEmpty())
            {
                rebuilt.put(e.getKey(), ex);
                continue;
            }
            Optional<OwnedEntry> rewritten = computePrefixRewrite(ex, oldBase, newBase);
            if (!rewritten.isPresent())
            {
                rebuilt.put(e.getKey(), ex);
                continue;
            }
            if (!allowed.contains(ex.componentType))
            {
                if ("px_file".equals(ex.componentType))
                {
                    skippedPx++;
                }
                rebuilt.put(e.getKey(), ex);
                continue;
            }
            rebuilt.put(e.getKey(), rewritten.get());
            updated++;
        }
        // The map is replaced and saved even when no row was updated.
        entries.clear();
        entries.putAll(rebuilt);
        save();
        log.info("OwnershipRegistry: updateSlotOrdPrefix old=" + oldPrefix + " new=" + newPrefix
                + " updated_entries=" + updated + " skipped_px_file=" + skippedPx
                + " allowed_types=" + allowed);
        return new SlotOrdPrefixUpdateResult(updated, skippedPx);
    }

    /** Overload using {@link #CONFIG_REGISTRY_PREFIX_TYPES}. */
    public synchronized SlotOrdPrefixUpdateResult updateSlotOrdPrefix(String oldPrefix, String newPrefix)
    {
        return updateSlotOrdPrefix(oldPrefix, newPrefix, CONFIG_REGISTRY_PREFIX_TYPES);
    }

    /**
     * Returns the entry as it would be after moving oldBase to newBase, or empty when its ord lies
     * outside oldBase. A match needs equality or a following '/', so with oldBase /A an ord under
     * /AB is left alone.
     */
    private static Optional<OwnedEntry> computePrefixRewrite(OwnedEntry ex, String oldBase, String newBase)
    {
        String slotOrd = ex.slotOrd;
        if (slotOrd == null || slotOrd.isEmpty())
        {
            return Optional.empty();
        }
        // File ords (file:^rel) are rewritten as file paths and kept in file:^ form.
        if (slotOrd.regionMatches(true, 0, PxFileOrd.FILE_CARET_PREFIX, 0, PxFileOrd.FILE_CARET_PREFIX.length()))
        {
            // File ords become absolute config-style paths so they can be compared against the
            // same slot-path bases as slot ords. The result is turned back into a file:^ ord
            // afterwards.
            String canonPx = PxFileOrd.canonicalFileOrd(slotOrd);
            String absFile = PxFileOrd.toAbsoluteConfigStylePath(PxFileOrd.relativeAfterCaret(canonPx));
            if (absFile.isEmpty())
            {
                return Optional.empty();
            }
            String newAbs;
            if (absFile.equals(oldBase))
            {
                newAbs = newBase;
            }
            else if (absFile.startsWith(oldBase + "/"))
            {
                // For example, with oldBase /A and newBase /C, the path /A/x becomes "/C" + "/x" =
                // /C/x.
                newAbs = newBase + absFile.substring(oldBase.length());
            }
            else
            {
                return Optional.empty();
            }
            // Dropping the leading slash makes the path relative again before it is wrapped as a
            // file:^ ord.
            String newRel = newAbs.startsWith("/") ? newAbs.substring(1) : newAbs;
            String newOrd = PxFileOrd.toFileCaretOrd(newRel);
            return Optional.of(new OwnedEntry(ex.ownershipKey, newOrd, ex.componentType, ex.designId, ex.createdAt));
        }
        String slotHead = slotOrd;
        String fileTail = null;
        // For an ord with a |file: tail, only the slot part before the tail is rewritten. The tail
        // is appended unchanged afterwards.
        int q = slotOrd.indexOf("|file:");
        if (q >= 0)
        {
            slotHead = slotOrd.substring(0, q);
            fileTail = slotOrd.substring(q);
        }
        String path = slotPathFromOrd(slotHead);
        String newPath;
        if (path.equals(oldBase))
        {
            newPath = newBase;
        }
        else if (path.startsWith(oldBase + "/"))
        {
            // For example, with oldBase /A and newBase /C, the path /A/b/p becomes /C/b/p. The
            // slice starts at oldBase.length(), so the separating slash is kept.
            newPath = newBase + path.substring(oldBase.length());
        }
        else
        {
            return Optional.empty();
        }
        // The rebuilt ord always uses the station:|slot: form, whatever prefix the original ord
        // had.
        String newOrd = ordFromSlotPath(newPath);
        if (fileTail != null)
        {
            newOrd = newOrd + fileTail;
        }
        return Optional.of(new OwnedEntry(ex.ownershipKey, newOrd, ex.componentType, ex.designId, ex.createdAt));
    }

    /** Number of entries. */
    public synchronized int size()
    {
        return entries.size();
    }

    /**
     * Another owned {@code px_file} entry that also maps to {@code canonicalFileOrd}.
     *
     * @param excludeOwnershipKey skip this key
     */
    public synchronized String findConflictingPxFileOwner(String canonicalFileOrd, String excludeOwnershipKey)
    {
        // The argument is canonicalised here, while stored ords are compared through
        // sameCanonicalFileOrd. The excluded key lets a caller check one entry against the others
        // without finding itself. Only px_file rows are considered.
        final String want = PxFileOrd.canonicalFileOrd(canonicalFileOrd);
        if (want.isEmpty()) return null;
        for (Map.Entry<String, OwnedEntry> e : entries.entrySet())
        {
            if (excludeOwnershipKey != null && excludeOwnershipKey.equals(e.getKey()))
            {
                continue;
            }
            OwnedEntry ex = e.getValue();
            if (ex == null
                    || !"px_file".equals(ex.componentType)
                    || ex.slotOrd == null)
            {
                continue;
            }
            if (PxFileOrd.sameCanonicalFileOrd(want, ex.slotOrd))
            {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Whether any owned {@code px_file} path lives under PX folder {@code bodyPrefix} (or equals it).
     * {@code bodyPrefix} is a files-relative body (see {@link PxFileOrd#normalizeFilesRelativeBody}).
     */
    public synchronized boolean hasAnyPxFileUnderFilesBodyPrefix(String bodyPrefix)
    {
        // A stored body matches when it equals the prefix or continues with '/'. So the prefix
        // test matches test/a.px but not test2/a.px.
        final String p = PxFileOrd.normalizeFilesRelativeBody(bodyPrefix);
        if (p.isEmpty()) return false;
        for (Map.Entry<String, OwnedEntry> e : entries.entrySet())
        {
            OwnedEntry ex = e.getValue();
            if (ex == null
                    || !"px_file".equals(ex.componentType)
                    || ex.slotOrd == null)
            {
                continue;
            }
            String canon = PxFileOrd.canonicalFileOrd(ex.slotOrd);
            String body = PxFileOrd.filePathBody(canon);
            if (body.isEmpty()) continue;
            if (body.equals(p) || body.startsWith(p + "/"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * After a files-system folder rename, re-map stored {@code px_file} paths
     * from OLD to NEW so the registry matches the station file tree.
     *
     * @param oldFolderBody old files-relative folder body (e.g. {@code test})
     * @param newFolderBody new body (e.g. {@code tt777})
     * @return number of entries updated
     */
    public synchronized int rewritePxFileOrdsForFilesSystemFolderRename(String oldFolderBody, String newFolderBody)
    {
        // Both bodies are normalised before comparing. An empty or unchanged rename returns 0 and
        // does not save.
        final String o = PxFileOrd.normalizeFilesRelativeBody(oldFolderBody);
        final String n = PxFileOrd.normalizeFilesRelativeBody(newFolderBody);
        if (o.isEmpty() || n.isEmpty() || o.equals(n))
        {
            return 0;
        }
        int updated = 0;
        Map<String, OwnedEntry> rebuilt = new LinkedHashMap<>();
        for (Map.Entry<String, OwnedEntry> e : entries.entrySet())
        {
            OwnedEntry ex = e.getValue();
            if (ex == null
                    || !"px_file".equals(ex.componentType)
                    || ex.slotOrd == null)
            {
                rebuilt.put(e.getKey(), ex);
                continue;
            }
            String canon = PxFileOrd.canonicalFileOrd(ex.slotOrd);
            String body = PxFileOrd.filePathBody(canon);
            if (body.isEmpty())
            {
                rebuilt.put(e.getKey(), ex);
                continue;
            }
            String newBody;
            if (body.equals(o))
            {
                newBody = n;
            }
            else if (body.startsWith(o + "/"))
            {
                // For example, with o=test and n=tt777, the body test/sub/a.px becomes
                // tt777/sub/a.px, which is then stored as a file:^ ord.
                newBody = n + body.substring(o.length());
            }
            else
            {
                rebuilt.put(e.getKey(), ex);
                continue;
            }
            rebuilt.put(e.getKey(), new OwnedEntry(
                    ex.ownershipKey,
                    PxFileOrd.toFileCaretOrd(newBody),
                    ex.componentType,
                    ex.designId,
                    ex.createdAt));
            updated++;
        }
        // The map is swapped and saved only when at least one row moved.
        if (updated > 0)
        {
            entries.clear();
            entries.putAll(rebuilt);
            save();
            log.info("OwnershipRegistry: rewritePxFileOrdsForFilesSystemFolderRename count=" + updated
                    + " " + o + " -> " + n);
        }
        return updated;
    }

    private static String slotPathFromOrd(String ord)
    {
        return OrdUtil.normalizeSlotPath(ord);
    }

    /**
     * Converts backslashes to slashes, strips trailing slashes while keeping a lone "/", and
     * forces a leading slash. For example, "A\b/" becomes station:|slot:/A/b, and null or ""
     * becomes station:|slot:/.
     */
    private static String ordFromSlotPath(String slotPath)
    {
        String p = slotPath == null ? "" : slotPath.replace('\\', '/');
        while (p.endsWith("/") && p.length() > 1)
        {
            p = p.substring(0, p.length() - 1);
        }
        if (!p.startsWith("/")) p = "/" + p;
        return "station:|slot:" + p;
    }

    // ------------------------------------------------------------------
    // Serialisation helpers
    // ------------------------------------------------------------------

    /** Serialises all entries to a JSON object holding an {@code entries} array. */
    private String serialise()
    {
        // Produces {"entries":[obj,obj]}, with each obj from OwnedEntry.toJson joined by bare
        // commas. This is the only shape parseEntries is written to read back.
        StringBuilder sb = new StringBuilder("{\"entries\":[");
        boolean first = true;
        for (OwnedEntry e : entries.values())
        {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.toJson());
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Parses the entries array from the persisted JSON and populates the
     * in-memory map. Designed for our own compact output format only.
     */
    private void parseEntries(String json)
    {
        // Find the entries array
        int arrStart = json.indexOf('[');
        // Takes everything between the first '[' and the last ']' as the array text.
        int arrEnd   = json.lastIndexOf(']');
        if (arrStart < 0 || arrEnd <= arrStart) return;

        String arr = json.substring(arrStart + 1, arrEnd).trim();
        if (arr.isEmpty()) return;

        // Split on top-level '{' ... '}' boundaries
        List<String> objects = splitTopLevelObjects(arr);
        for (String obj : objects)
        {
            try
            {
                OwnedEntry e = OwnedEntry.fromJson(obj);
                // Entries with an empty key are dropped. A later object with the same key
                // overwrites the earlier one.
                if (e.ownershipKey != null && !e.ownershipKey.isEmpty())
                {
                    entries.put(e.ownershipKey, e);
                }
            }
            catch (Exception ex)
            {
                log.warning("OwnershipRegistry: skipping malformed entry: " + obj);
            }
        }
    }

    /**
     * Splits a comma-separated list of top-level JSON objects
     * {@code {...},{...}} into individual object strings.
     */
    private static List<String> splitTopLevelObjects(String s)
    {
        // Tracks brace depth and emits an object each time depth returns to zero. Commas and other
        // text between objects are skipped, and an unclosed trailing object is never emitted.
        List<String> result = new ArrayList<>();
        int depth = 0;
        int start = -1;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '{')
            {
                if (depth == 0) start = i;
                depth++;
            }
            else if (c == '}')
            {
                depth--;
                if (depth == 0 && start >= 0)
                {
                    result.add(s.substring(start, i + 1));
                    start = -1;
                }
            }
        }
        return result;
    }
}
