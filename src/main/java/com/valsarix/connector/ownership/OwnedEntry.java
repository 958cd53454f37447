/*
 * Immutable record of one ownership registry row, holding the key, slot ord, component type,
 * design id and creation time. It converts itself to and from the compact single-line JSON object
 * that OwnershipRegistry joins into its persisted string.
 */
package com.valsarix.connector.ownership;

import com.valsarix.connector.util.SimpleJson;

/**
 * One entry in the ownership registry.
 *
 * <p>{@code slotOrd} is the slot ord string recorded at the time of registration.
 */
public final class OwnedEntry
{
    /** Primary lookup key. */
    public final String ownershipKey;

    /**
     * Slot ord, e.g.
     * {@code station:|slot:/Drivers/BACnetNetwork/.../point_0}
     */
    public final String slotOrd;

    /** Component type, e.g. {@code numeric_writable}. */
    public final String componentType;

    /** Design id. */
    public final int designId;

    /** Creation epoch millis — informational only, not used for identity. */
    public final long createdAt;

    public OwnedEntry(String ownershipKey, String slotOrd, String componentType,
                      int designId, long createdAt)
    {
        this.ownershipKey  = ownershipKey;
        this.slotOrd       = slotOrd;
        this.componentType = componentType;
        this.designId      = designId;
        this.createdAt     = createdAt;
    }

    // ------------------------------------------------------------------
    // Serialise to compact single-line JSON
    // Short keys used to keep registry string small.
    // k = ownershipKey, o = slotOrd, t = componentType, d = designId, c = createdAt
    // ------------------------------------------------------------------
    public String toJson()
    {
        // Emits the five fields under one-letter names. fromJson looks each one up by name, so the
        // order of the put calls does not matter for reading back.
        return SimpleJson.object()
                .put("k", ownershipKey)
                .put("o", slotOrd)
                .put("t", componentType)
                .put("d", designId)
                .put("c", createdAt)
                .build();
    }

    public static OwnedEntry fromJson(String json)
    {
        // Any key that is absent comes back as null and is replaced below with an empty string or
        // zero, so a partial object still yields an entry. The registry later drops any entry
        // whose key ended up empty.
        String k = SimpleJson.getString(json, "k");
        String o = SimpleJson.getString(json, "o");
        String t = SimpleJson.getString(json, "t");
        Integer d = SimpleJson.getInt(json, "d");
        Long c = SimpleJson.getLong(json, "c");
        return new OwnedEntry(
                k != null ? k : "",
                o != null ? o : "",
                t != null ? t : "",
                d != null ? d : 0,
                c != null ? c : 0);
    }
}
