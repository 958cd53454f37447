/*
 * Runs the facet, Haystack tag and history/alarm extension appliers on one point, in that order,
 * and bundles their results. Every applier runs even when an earlier one reported errors.
 */
package com.valsarix.connector.facets;

import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.util.SimpleJson;

import javax.baja.sys.BComponent;

/**
 * Applies point metadata.
 * Order: facets → tags → history / alarm ext.
 */
public final class PointMetadataApplier
{
    private PointMetadataApplier()
    {
    }

    public static Combined apply(EdgeJob job, BComponent point, String slotName)
    {
        Combined c = new Combined();
        c.facets = PointFacetApplier.apply(job, point, slotName);
        c.tags = HaystackTagApplier.apply(job, point);
        c.exts = HistoryAlarmExtApplier.apply(job, point);
        return c;
    }

    public static final class Combined
    {
        public PointFacetApplier.Result facets;
        public HaystackTagApplier.Result tags;
        public HistoryAlarmExtApplier.Result exts;

        /**
         * True if any present result holds errors; null results are ignored.
         */
        public boolean hasErrors()
        {
            return (facets != null && facets.hasErrors())
                || (tags != null && tags.hasErrors())
                || (exts != null && exts.hasErrors());
        }

        /**
         * Writes each present result into the same builder in the order facets, tags, extensions.
         */
        public void mergeInto(SimpleJson.Builder b)
        {
            if (facets != null)
            {
                facets.mergeInto(b);
            }
            if (tags != null)
            {
                tags.mergeInto(b);
            }
            if (exts != null)
            {
                exts.mergeInto(b);
            }
        }
    }
}
