/*
 * Immutable pair of counts returned by OwnershipRegistry.updateSlotOrdPrefix. It records the rows
 * rewritten and the px_file rows that matched the old prefix but were left alone because their
 * type was not allowed.
 */
package com.valsarix.connector.ownership;

/**
 * Result of {@link OwnershipRegistry#updateSlotOrdPrefix}.
 */
public final class SlotOrdPrefixUpdateResult
{
    /** Entries whose {@code slot_ord} was rewritten and persisted. */
    public final int updatedEntries;
    /** {@code px_file} entries matching the old prefix but skipped due to component type. */
    public final int skippedPxFileEntries;

    public SlotOrdPrefixUpdateResult(int updatedEntries, int skippedPxFileEntries)
    {
        this.updatedEntries = updatedEntries;
        this.skippedPxFileEntries = skippedPxFileEntries;
    }
}
