/*
 * The HTTP transport for AlarmOutbox, with the two rules the outbox applies to its inputs:
 * baseUrl normalises the configured portal URL, and retryAfter turns a Retry-After header, in
 * seconds or as an HTTP date, into a delay in milliseconds. call sends the alarm password as a
 * Bearer credential, bounds the connect and read times and the body it reads, and follows no
 * redirects.
 */
package com.valsarix.connector.alarm;

import com.valsarix.connector.view.HealthHttp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class AlarmHttp implements AlarmHttpTransport {
    private static final int TIMEOUT_MS = 15_000, MAX_BODY = 1 << 20;

    /**
     * Trims the URL and drops trailing slashes; it must be an absolute http(s) URL with a host
     * and no query or fragment, otherwise IllegalArgumentException.
     */
    static String baseUrl(String raw) {
        String b = raw == null ? "" : raw.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        URI u;
        try { u = new URI(b); } catch (Exception e) { throw new IllegalArgumentException("Invalid portal base URL"); }
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        if (!(scheme.equals("https") || scheme.equals("http")) || u.getHost() == null || u.getRawQuery() != null || u.getRawFragment() != null)
            throw new IllegalArgumentException("Invalid portal base URL");
        return b;
    }

    /**
     * Milliseconds to wait from now: "120" gives 120000, an HTTP date gives the time until then.
     * A missing, malformed or past value gives 0; a huge one saturates at Long.MAX_VALUE.
     */
    static long retryAfter(String value, long now) {
        if (value == null || value.trim().isEmpty()) return 0L;
        String v = value.trim();
        if (v.matches("[0-9]{1,18}")) { long s = Long.parseLong(v); return s > Long.MAX_VALUE / 1000L ? Long.MAX_VALUE : s * 1000L; }
        try { return Math.max(0L, ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - now); }
        catch (RuntimeException e) { return 0L; }
    }

    @Override public Response call(String base, String token, String method, String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS); c.setReadTimeout(TIMEOUT_MS); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
            c.setRequestMethod(method); c.setRequestProperty("Authorization", "Bearer " + token); c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            int code = c.getResponseCode();
            String text = HealthHttp.readBody(code >= 400 ? c.getErrorStream() : c.getInputStream(), MAX_BODY);
            return new Response(code, text, c.getHeaderField("Retry-After"));
        } finally { c.disconnect(); }
    }
}
