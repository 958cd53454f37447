/*
 * Posts the remote-view health body to the portal's health URL with the API token as a Bearer
 * credential, and hands back the status and the bounded response body whatever the status is;
 * only a transport failure is an IOException. The SaaS edge client posts through it too, which is
 * why replies may be as large as a job payload. readBody is the shared bounded reader, also used
 * for the loopback metrics probe.
 */
package com.valsarix.connector.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Health check-in transport.
 */
public final class HealthHttp
{
    /** Reply bodies are read up to this many bytes (a job payload may carry PX markup). */
    private static final int MAX_BODY = 16 << 20;

    private final String url;
    private final String token;
    private final int timeoutMs;

    /** A timeout below one second is raised to one second. */
    public HealthHttp(String url, String token, int timeoutSec)
    {
        this.url = url;
        this.token = token == null ? "" : token;
        this.timeoutMs = Math.max(1, timeoutSec) * 1000;
    }

    /** Status and body of one health reply. */
    public static final class Response
    {
        public final int status;
        public final String body;

        Response(int status, String body)
        {
            this.status = status;
            this.body = body;
        }
    }

    /** POSTs the JSON body; redirects are not followed. */
    public Response post(String body) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token);
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream())
            {
                out.write(bytes);
            }
            int status = c.getResponseCode();
            return new Response(status, readBody(status >= 400 ? c.getErrorStream() : c.getInputStream(), MAX_BODY));
        }
        finally
        {
            c.disconnect();
        }
    }

    /**
     * Reads at most {@code max} bytes as UTF-8 and closes the stream; the rest is left unread. A
     * null stream gives "".
     */
    public static String readBody(InputStream in, int max) throws IOException
    {
        if (in == null) return "";
        try (InputStream s = in)
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while (buf.size() < max && (n = s.read(b, 0, Math.min(b.length, max - buf.size()))) > 0)
                buf.write(b, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
