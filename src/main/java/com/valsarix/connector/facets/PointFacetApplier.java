/*
 * Turns the facet fields of a job's JSON payload into Niagara facets on a numeric, boolean or enum
 * control point. The payload's nested "facets" object wins, and top-level payload keys are the
 * fallback. Each type-specific method builds one BFacets, sets it on the point, and copies it to a
 * BACnet proxy's device facets when there is one. Every outcome goes into a shared Result: one
 * flag per facet kind, plus error codes. The caller reads facetsApplied or mergeInto to report
 * back. Failures inside a branch are caught and recorded rather than thrown.
 */
package com.valsarix.connector.facets;

import com.valsarix.connector.jobs.EdgeJob;
import com.valsarix.connector.util.SimpleJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.units.BUnit;

/**
 * Applies facet metadata from a job payload to Niagara points via
 * {@link BControlPoint#setFacets(BFacets)}.
 * <p>Mirrors the applied facets onto {@link BBacnetProxyExt} device facets when
 * the point uses {@link BBacnetProxyExt}.</p>
 */
public final class PointFacetApplier
{
    private static final Logger log = Logger.getLogger("com.valsarix.connector.facets");

    private PointFacetApplier()
    {
    }

    /**
     * Returns a Result in every case and never throws for a missing point or unsupported type. A
     * null point and an unsupported component type become error codes. A blank payload returns a
     * Result with every flag false and no errors.
     */
    public static Result apply(EdgeJob job, BComponent point, String slotName)
    {
        Result r = new Result();
        if (point == null)
        {
            r.addError("point_null");
            return r;
        }
        String payload = job.getPayloadJson();
        if (payload == null || payload.trim().isEmpty())
        {
            return r;
        }
        // May be null when the payload has no "facets" object; each branch then reads only the
        // top-level payload keys.
        String facets = SimpleJson.getObject(payload, "facets");
        // The instanceof order matters only for dispatch, since each branch writes a different
        // facet kind. Any other BComponent, including other control point types, ends as an
        // unsupported_component_type error.
        if (point instanceof BNumericPoint)
        {
            applyNumeric((BControlPoint) point, payload, facets, r);
        }
        else if (point instanceof BBooleanPoint)
        {
            applyBoolean((BControlPoint) point, payload, facets, r);
        }
        else if (point instanceof BEnumPoint)
        {
            applyEnum((BControlPoint) point, payload, facets, r);
        }
        else
        {
            r.addError("unsupported_component_type:" + point.getClass().getName());
            return r;
        }
        // Display name is not applied here.
        r.displayNameApplied = false;
        // True only when no branch recorded an error and at least one facet kind was set. An enum
        // point whose payload carries no states therefore reports false without any error.
        r.facetsApplied = !r.hasErrors()
            && (r.unitsApplied || r.precisionApplied || r.binaryTextApplied || r.enumRangeApplied);
        return r;
    }

    /**
     * Units come from facets.units, falling back to payload.resolved_units. Precision comes from
     * facets.precision, falling back to payload.precision. Precision is always written, even when
     * no unit resolves, so precisionApplied is set on every successful call.
     */
    private static void applyNumeric(BControlPoint bp, String payload, String facets, Result r)
    {
        // When facets is null the lookup runs against an empty object, so only the top-level key
        // can supply a value.
        String units = firstNonEmpty(SimpleJson.getString(facets != null ? facets : "{}", "units"),
            SimpleJson.getString(payload, "resolved_units"));
        // Used only in the log line; "(none)" marks that no units token was found.
        String finalUnits = (units != null && !units.isEmpty()) ? units.trim() : "(none)";
        Integer prec = SimpleJson.getInt(facets != null ? facets : "{}", "precision");
        if (prec == null)
        {
            prec = SimpleJson.getInt(payload, "precision");
        }
        // A missing or negative precision becomes 2 decimals; for example -1 and absent both give
        // 2, while 0 is kept as 0.
        int precInt = prec != null ? prec.intValue() : 2;
        if (precInt < 0)
        {
            precInt = 2;
        }
        try
        {
            /*
             * Units must be a Niagara BUnit name or are left null. Numeric-only tokens (e.g. "34")
             * are skipped. Precision still applies even if units are skipped.
             */
            BUnit unit = null;
            if (units != null && !units.isEmpty())
            {
                // A digits-only token such as "34" is never looked up as a unit name, and
                // unitsApplied stays false.
                if (isNumericBacnetUnitCode(units))
                {
                    log.warning("PointFacetApplier: unit token '" + units.trim()
                        + "' is numeric; expected Niagara BUnit name from SaaS \u2014 skipping units (precision still applied)");
                }
                else
                {
                    unit = resolveBUnit(units);
                    if (unit != null)
                    {
                        r.unitsApplied = true;
                    }
                }
            }
            // The min and max bounds are set to negative and positive infinity, so the numeric
            // facets carry no range limit.
            BFacets f = BFacets.makeNumeric(unit, BInteger.make(precInt),
                BDouble.make(Double.NEGATIVE_INFINITY), BDouble.make(Double.POSITIVE_INFINITY));
            bp.setFacets(f);
            // Runs only after setFacets succeeds; a throw from setFacets skips the copy and
            // precisionApplied.
            copyToDeviceFacets(bp, f);
            r.precisionApplied = true;
            log.info("PointFacetApplier: numeric finalUnitsToken='" + finalUnits + "' precisionDecimals=" + precInt);
        }
        catch (Throwable t)
        {
            log.log(Level.WARNING, "PointFacetApplier: numeric facets failed", t);
            r.addError("numeric_facets:" + t.getMessage());
        }
    }

    /** Optionally signed all-digit token (e.g. "34") = BACnet numeric code, not a Niagara unit name. */
    private static boolean isNumericBacnetUnitCode(String u)
    {
        // Null, blank, or a lone sign are not codes. "+12" and "-3" count as codes, while "12a"
        // and "1.5" do not.
        if (u == null)
        {
            return false;
        }
        u = u.trim();
        if (u.isEmpty())
        {
            return false;
        }
        // Skips one leading sign; if the sign is the whole string, the length check below rejects
        // it.
        int i = (u.charAt(0) == '+' || u.charAt(0) == '-') ? 1 : 0;
        if (i >= u.length())
        {
            return false;
        }
        for (; i < u.length(); i++)
        {
            if (!Character.isDigit(u.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** Niagara {@link BUnit} lookup by name, then by lowercase name. */
    private static BUnit resolveBUnit(String u)
    {
        if (u == null || u.trim().isEmpty())
        {
            return null;
        }
        u = u.trim();
        // Repeats the numeric check so the method stays correct if called from elsewhere.
        if (isNumericBacnetUnitCode(u))
        {
            return null;
        }
        try
        {
            // Exceptions from either lookup are swallowed so that the lowercase retry and the
            // null-unit fallback still run.
            BUnit unit = BUnit.getUnit(u);
            if (unit != null)
            {
                return unit;
            }
        }
        catch (Throwable ignore)
        {
        }
        try
        {
            BUnit unit = BUnit.getUnit(u.toLowerCase(Locale.ROOT));
            if (unit != null)
            {
                return unit;
            }
        }
        catch (Throwable ignore)
        {
        }
        log.warning("PointFacetApplier: unknown Niagara unit name '" + u + "'; using null unit (precision still applied)");
        return null;
    }

    /**
     * Label text comes from facets.inactiveText and facets.activeText, falling back to
     * payload.binary_inactive_text and payload.binary_active_text. Blank values are skipped and
     * the chosen value is trimmed by firstNonEmpty.
     */
    private static void applyBoolean(BControlPoint bp, String payload, String facets, Result r)
    {
        String falseText = firstNonEmpty(
            SimpleJson.getString(facets != null ? facets : "{}", "inactiveText"),
            SimpleJson.getString(payload, "binary_inactive_text"));
        String trueText = firstNonEmpty(
            SimpleJson.getString(facets != null ? facets : "{}", "activeText"),
            SimpleJson.getString(payload, "binary_active_text"));
        // Defaults keep the point with readable labels, so binaryTextApplied is set even when the
        // payload gives no text at all.
        if (falseText == null)
        {
            falseText = "Inactive";
        }
        if (trueText == null)
        {
            trueText = "Active";
        }
        try
        {
            BFacets f = BFacets.make(
                "falseText", BString.make(falseText),
                "trueText", BString.make(trueText));
            bp.setFacets(f);
            copyToDeviceFacets(bp, f);
            r.binaryTextApplied = true;
            log.info("PointFacetApplier: boolean falseText='" + falseText + "' trueText='" + trueText + "'");
        }
        catch (Throwable t)
        {
            log.log(Level.WARNING, "PointFacetApplier: boolean facets failed", t);
            r.addError("boolean_facets:" + t.getMessage());
        }
    }

    /**
     * Builds an enum range from facets.range in the form "0=Off,1=On". Only when that yields no
     * entries does it fall back to the payload's enum_states array. With neither source, it
     * returns without any flag or error.
     */
    private static void applyEnum(BControlPoint bp, String payload, String facets, Result r)
    {
        List<EnumDraft> drafts = new ArrayList<>();
        if (facets != null)
        {
            String range = SimpleJson.getString(facets, "range");
            if (range != null && !range.trim().isEmpty())
            {
                drafts.addAll(parseRangeSegments(range));
            }
        }
        if (drafts.isEmpty())
        {
            String enumStates = SimpleJson.getArray(payload, "enum_states");
            drafts.addAll(parseEnumStatesArray(enumStates));
        }
        if (drafts.isEmpty())
        {
            log.fine("PointFacetApplier: no enum range in payload; skip");
            return;
        }
        // Sorting by ordinal makes the ordinals and tags arrays line up in ascending order,
        // whatever the input order.
        Collections.sort(drafts, Comparator.comparingInt(e -> e.ordinal));

        // Shared across the loop, so each tag in this range is distinct even when display texts
        // repeat.
        Set<String> usedTags = new HashSet<>();
        int n = drafts.size();
        int[] ordinals = new int[n];
        String[] tags = new String[n];
        for (int i = 0; i < n; i++)
        {
            EnumDraft d = drafts.get(i);
            ordinals[i] = d.ordinal;
            // Display text becomes an identifier-like tag, for example "Fan On" becomes "Fan_On".
            // The original text appears only in the log.
            String base = sanitizeTagBase(d.display, d.ordinal);
            tags[i] = allocateUniqueTag(base, usedTags);
            log.info("PointFacetApplier: enum draft ordinal=" + d.ordinal + " tag=" + tags[i] + " display=\"" + d.display + "\"");
        }

        /*
         * Priority:
         * 1) ordinal[] + tag[] → BEnumRange.make(int[], String[])
         * 2) tags only → BEnumRange.make(String[]); display labels deferred
         */
        BEnumRange range;
        String apiPath;
        boolean ordinalsUsed;
        boolean displayDeferred = true;
        // The first attempt keeps the payload ordinals, for example 0, 5, 10. If it throws, the
        // tags-only range numbers the entries 0..n-1 instead. Only when both attempts fail is an
        // enum_facets error recorded.
        try
        {
            range = BEnumRange.make(ordinals, tags);
            apiPath = "BEnumRange.make(int[],String[])";
            ordinalsUsed = true;
            log.info("PointFacetApplier: enum API path=" + apiPath + " ordinals=" + summarizeOrdinals(ordinals)
                + " tags=" + Arrays.toString(tags));
        }
        catch (Throwable ordErr)
        {
            log.log(Level.WARNING, "PointFacetApplier: ordinal+tag range failed; falling back to tags-only (ordinals deferred to 0..n-1)", ordErr);
            try
            {
                range = BEnumRange.make(tags);
                apiPath = "BEnumRange.make(String[])";
                ordinalsUsed = false;
                log.info("PointFacetApplier: enum API path=" + apiPath + " tags=" + Arrays.toString(tags)
                    + " ordinalsDeferred=true");
            }
            catch (Throwable tagErr)
            {
                log.log(Level.WARNING, "PointFacetApplier: tags-only enum range failed", tagErr);
                r.addError("enum_facets:" + tagErr.getMessage());
                return;
            }
        }

        // Guards against a range that encodes to nothing. A range whose encoding cannot be checked
        // counts as usable, because isNonEmptyEnumRange returns true on a throw.
        if (range == null || !isNonEmptyEnumRange(range))
        {
            log.warning("PointFacetApplier: BEnumRange empty or unusable (encodeToString check); skip setFacets apiPath="
                + apiPath);
            return;
        }
        // Encoding here serves only the log; a failure is logged and does not stop the range from
        // being set.
        try
        {
            String enc = range.encodeToString();
            log.info("PointFacetApplier: enum final apiPath=" + apiPath
                + " encodeToString=" + enc
                + " ordinalsUsed=" + ordinalsUsed
                + " display_labels_deferred=" + displayDeferred);
        }
        catch (Throwable encErr)
        {
            log.info("PointFacetApplier: enum encodeToString failed (range still applied): "
                + encErr.getMessage() + " apiPath=" + apiPath);
        }
        // enumRangeApplied and displayLabelsDeferred are set only after setFacets and the device
        // copy both return.
        try
        {
            BFacets f = BFacets.make("range", range);
            bp.setFacets(f);
            copyToDeviceFacets(bp, f);
            r.enumRangeApplied = true;
            r.displayLabelsDeferred = displayDeferred;
            log.info("PointFacetApplier: enum range applied entries=" + n
                + " enum_range_applied=true display_labels_deferred=" + displayDeferred);
        }
        catch (Throwable t)
        {
            log.log(Level.WARNING, "PointFacetApplier: enum facets failed", t);
            r.addError("enum_facets:" + t.getMessage());
        }
    }

    /**
     * Treats a null or blank encoding, or the literal "{}", as empty. If encodeToString throws,
     * the range is assumed usable rather than dropped.
     */
    private static boolean isNonEmptyEnumRange(BEnumRange range)
    {
        if (range == null)
        {
            return false;
        }
        try
        {
            String enc = range.encodeToString();
            if (enc == null)
            {
                return false;
            }
            enc = enc.trim();
            return !enc.isEmpty() && !"{}".equals(enc);
        }
        catch (Throwable t)
        {
            return true;
        }
    }

    /** Tag base: ASCII letters and digits kept, other runs become one underscore; starts with a letter. */
    private static String sanitizeTagBase(String display, int ordinal)
    {
        // Null display is handled like empty text, which ends in the state_<ordinal> fallback.
        if (display == null)
        {
            display = "";
        }
        StringBuilder sb = new StringBuilder(display.length());
        for (int i = 0; i < display.length(); i++)
        {
            char c = display.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            {
                sb.append(c);
            }
            else
            {
                sb.append('_');
            }
        }
        // Collapses repeated underscores, for example "Low -- Speed" becomes "Low____Speed", then
        // "Low_Speed".
        String s = sb.toString().replaceAll("_+", "_");
        s = trimUnderscores(s);
        // Text with no ASCII letters or digits, such as "--", becomes "state_3" for ordinal 3. A
        // leading digit gets a prefix, so "2 Stage" becomes "s_2_Stage".
        if (s.isEmpty())
        {
            s = "state_" + ordinal;
        }
        else if (!Character.isLetter(s.charAt(0)))
        {
            s = "s_" + s;
        }
        return s;
    }

    /**
     * Strips leading and trailing underscores only; inner ones are kept.
     */
    private static String trimUnderscores(String s)
    {
        int a = 0;
        int b = s.length();
        while (a < b && s.charAt(a) == '_')
        {
            a++;
        }
        while (b > a && s.charAt(b - 1) == '_')
        {
            b--;
        }
        return s.substring(a, b);
    }

    /**
     * Appends _2, _3 and so on until the tag is unused, then records it. Two "Off" entries become
     * "Off" and "Off_2".
     */
    private static String allocateUniqueTag(String base, Set<String> used)
    {
        String t = base;
        int n = 2;
        while (used.contains(t))
        {
            t = base + "_" + (n++);
        }
        used.add(t);
        return t;
    }

    /**
     * Log-only formatting with no spaces, for example [0,5,10].
     */
    private static String summarizeOrdinals(int[] ordinals)
    {
        if (ordinals == null || ordinals.length == 0)
        {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < ordinals.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append(ordinals[i]);
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * One parsed enum entry before tags are assigned; ordinal comes from the payload and display
     * is the untrimmed label text.
     */
    private static final class EnumDraft
    {
        final int ordinal;
        final String display;

        EnumDraft(int ordinal, String display)
        {
            this.ordinal = ordinal;
            this.display = display;
        }
    }

    /** Parses {@code 0=Off,1=On} style range segments. */
    private static List<EnumDraft> parseRangeSegments(String range)
    {
        List<EnumDraft> out = new ArrayList<>();
        if (range == null || range.isEmpty())
        {
            return out;
        }
        // start marks the current segment's first character. depth counts open parentheses, so
        // commas inside "(...)" do not split a segment.
        int start = 0;
        int depth = 0;
        for (int i = 0; i <= range.length(); i++)
        {
            // The loop runs one step past the end with a virtual comma, so the last segment is
            // flushed without a separate check.
            char c = i < range.length() ? range.charAt(i) : ',';
            // Jumps over a quoted run, honoring backslash escapes, so commas inside quotes stay in
            // the segment. The i-- offsets the loop's increment, leaving i on the character after
            // the closing quote.
            if (i < range.length() && c == '"')
            {
                i++;
                while (i < range.length())
                {
                    char d = range.charAt(i++);
                    if (d == '\\' && i < range.length())
                    {
                        i++;
                        continue;
                    }
                    if (d == '"')
                    {
                        break;
                    }
                }
                i--;
                continue;
            }
            if (i < range.length() && c == '(')
            {
                depth++;
                continue;
            }
            if (i < range.length() && c == ')')
            {
                // Clamped at zero, so a stray ")" cannot make later top-level commas look nested.
                depth = Math.max(0, depth - 1);
                continue;
            }
            // Empty segments, as in "0=Off,,1=On", are skipped; unparsable ones are dropped
            // silently by parseOneSegment.
            if ((c == ',' && depth == 0) || i == range.length())
            {
                String seg = range.substring(start, i).trim();
                start = i + 1;
                if (seg.isEmpty())
                {
                    continue;
                }
                EnumDraft d = parseOneSegment(seg);
                if (d != null)
                {
                    out.add(d);
                }
            }
        }
        return out;
    }

    /**
     * Splits at the first '=', so "1=a=b" gives ordinal 1 and display "a=b". A missing left side,
     * an empty right side, or a non-integer left side yields null.
     */
    private static EnumDraft parseOneSegment(String segment)
    {
        segment = segment.trim();
        int eq = segment.indexOf('=');
        if (eq <= 0)
        {
            return null;
        }
        String left = segment.substring(0, eq).trim();
        String right = segment.substring(eq + 1).trim();
        if (right.isEmpty())
        {
            return null;
        }
        try
        {
            int ord = Integer.parseInt(left);
            return new EnumDraft(ord, right);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Extracts each top-level {...} object from a JSON array by brace counting. It reads value
     * (else state) as the ordinal and text (else name) as the label. Objects lacking either are
     * skipped.
     */
    private static List<EnumDraft> parseEnumStatesArray(String arrayJson)
    {
        List<EnumDraft> out = new ArrayList<>();
        if (arrayJson == null || arrayJson.trim().isEmpty())
        {
            return out;
        }
        arrayJson = arrayJson.trim();
        if (!arrayJson.startsWith("["))
        {
            return out;
        }
        int i = 0;
        while (i < arrayJson.length())
        {
            int s = arrayJson.indexOf('{', i);
            if (s < 0)
            {
                break;
            }
            // Counts braces from the opening '{' until depth returns to zero; e then points just
            // past the matching '}'.
            int depth = 0;
            int e = s;
            for (; e < arrayJson.length(); e++)
            {
                char c = arrayJson.charAt(e);
                if (c == '{')
                {
                    depth++;
                }
                else if (c == '}')
                {
                    depth--;
                    if (depth == 0)
                    {
                        e++;
                        break;
                    }
                }
            }
            // An unbalanced object ends the scan and keeps only the entries already parsed.
            if (depth != 0)
            {
                break;
            }
            String obj = arrayJson.substring(s, e);
            Integer val = SimpleJson.getInt(obj, "value");
            if (val == null)
            {
                val = SimpleJson.getInt(obj, "state");
            }
            String text = SimpleJson.getString(obj, "text");
            if (text == null)
            {
                text = SimpleJson.getString(obj, "name");
            }
            if (val != null && text != null && !text.isEmpty())
            {
                out.add(new EnumDraft(val.intValue(), text));
            }
            // Resumes after the current object, so a nested object is never treated as a separate
            // entry.
            i = e;
        }
        return out;
    }

    /**
     * Copies the facets onto the BACnet proxy's {@code deviceFacets} when the point has one.
     */
    private static void copyToDeviceFacets(BControlPoint bp, BFacets f)
    {
        // Errors here are logged at fine level only and never recorded in Result, so a failed copy
        // does not change facetsApplied.
        if (bp == null || f == null)
        {
            return;
        }
        try
        {
            if (bp.getProxyExt() instanceof BBacnetProxyExt)
            {
                ((BBacnetProxyExt) bp.getProxyExt()).setDeviceFacets(f);
            }
        }
        catch (Throwable t)
        {
            log.fine("PointFacetApplier: deviceFacets copy skipped " + t.getMessage());
        }
    }

    /**
     * Returns the first argument that is not null or blank, trimmed; returns null if none qualify.
     */
    private static String firstNonEmpty(String... vals)
    {
        if (vals == null)
        {
            return null;
        }
        for (String v : vals)
        {
            if (v != null && !v.trim().isEmpty())
            {
                return v.trim();
            }
        }
        return null;
    }

    /**
     * Collects the outcome of one apply call. Flags start false and are set only by the branch
     * that ran. Errors are short codes such as "numeric_facets:<message>".
     */
    public static final class Result
    {
        public boolean facetsApplied;
        public boolean unitsApplied;
        public boolean precisionApplied;
        public boolean binaryTextApplied;
        public boolean enumRangeApplied;
        public boolean displayLabelsDeferred;
        public boolean displayNameApplied;
        public final List<String> facetErrors = new ArrayList<>();

        /**
         * Null or empty codes are ignored, so hasErrors reflects only real codes.
         */
        void addError(String code)
        {
            if (code != null && !code.isEmpty())
            {
                facetErrors.add(code);
            }
        }

        public boolean hasErrors()
        {
            return !facetErrors.isEmpty();
        }

        /**
         * Writes every flag as a JSON key and facet_errors as a hand-built array of escaped
         * strings, for example ["point_null"]; with no errors it writes [].
         */
        public void mergeInto(SimpleJson.Builder b)
        {
            b.put("facets_applied", facetsApplied);
            b.put("units_applied", unitsApplied);
            b.put("precision_applied", precisionApplied);
            b.put("binary_text_applied", binaryTextApplied);
            b.put("enum_range_applied", enumRangeApplied);
            b.put("display_labels_deferred", displayLabelsDeferred);
            b.put("display_name_applied", displayNameApplied);
            StringBuilder arr = new StringBuilder("[");
            for (int i = 0; i < facetErrors.size(); i++)
            {
                if (i > 0)
                {
                    arr.append(',');
                }
                arr.append('"').append(SimpleJson.esc(facetErrors.get(i))).append('"');
            }
            arr.append(']');
            b.putRaw("facet_errors", arr.toString());
        }
    }
}
