/*
 * Pure helpers for starting a cloudflared child process and judging its state. buildArgs makes the
 * command line with metrics bound to loopback. ready asks a ReadyProbe for readyConnections, and
 * HttpReadyProbe is the real probe, reading /ready from that same metrics port. isUp combines
 * readiness with checks the caller supplies, and redact scrubs secrets from child log lines. The
 * port given to buildArgs and to HttpReadyProbe must be the same, or the probe cannot reach the
 * child.
 */
package com.valsarix.connector.view;

import com.valsarix.connector.util.SimpleJson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Child argv construction + readiness/status evaluation for the cloudflared
 * supervisor.
 */
public final class CloudflaredSupervisor
{
    private CloudflaredSupervisor() {}

    // The readyConnections gate below certifies upstream connectivity only,
    // not the local origin path.

    /**
     * Builds the child argv for an installed pinned binary; the list is passed
     * straight to ProcessBuilder (no shell).
     */
    public static List<String> buildArgs(String binaryPath, int metricsPort)
    {
        // No secret appears in this list; it holds only the binary path, the loopback metrics
        // address and fixed flags.
        List<String> argv = new ArrayList<String>();
        argv.add(binaryPath);
        argv.add("--no-autoupdate");
        argv.add("--metrics");
        argv.add("127.0.0.1:" + metricsPort); // loopback only
        argv.add("tunnel");
        argv.add("run");
        argv.add("--protocol");
        argv.add("http2");
        return argv;
    }

    // -- Ready probe --------------------------------------------------

    /** Injected so the ready derivation is testable without a socket. */
    public interface ReadyProbe
    {
        /** @return metrics {@code readyConnections}. */
        int readyConnections() throws IOException;
    }

    /**
     * True iff the probe reports at least one ready connection. A missing
     * probe or an I/O failure -> false.
     */
    public static boolean ready(ReadyProbe probe)
    {
        try
        {
            // A null probe short-circuits before any call. A count of zero or below means not
            // ready; only IOException is turned into false.
            return probe != null && probe.readyConnections() > 0;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * HTTP GET client against the loopback metrics endpoint's /ready. Parses
     * the flat JSON with SimpleJson.
     */
    public static final class HttpReadyProbe implements ReadyProbe
    {
        private final int metricsPort; // host is the literal "127.0.0.1"
        public HttpReadyProbe(int metricsPort) { this.metricsPort = metricsPort; }
        @Override
        public int readyConnections() throws IOException
        {
            HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:"
                + metricsPort + "/ready")
                .openConnection();
            try
            {
                // Three-second connect and read timeouts keep one probe from stalling the
                // supervisor for long.
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                // Redirects are not followed, so a 3xx reply counts as zero through the 200 check
                // below.
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                // The body is read before the status check, from the error stream for 4xx/5xx
                // replies.
                InputStream stream = code >= 400
                    ? c.getErrorStream() : c.getInputStream();
                // Body read is capped at 4096 bytes.
                String body = HealthHttp.readBody(stream, 4096);
                // Any status other than 200, such as 503, means zero ready connections.
                if (code != 200) return 0;
                Integer n = SimpleJson.getInt(body, "readyConnections");
                // A missing or non-integer readyConnections field also yields zero.
                return n == null ? 0 : n.intValue();
            }
            finally
            {
                c.disconnect();
            }
        }
    }

    /** Up only when every input holds. */
    public static boolean isUp(boolean childAlive,
                               boolean ready,
                               boolean localProbeOk,
                               boolean appliedMatch)
    {
        return childAlive && ready && localProbeOk && appliedMatch;
    }

    /** Replaces each secret (of at least 4 chars) in a log line with "[redacted]". */
    public static String redact(String line, String... secrets)
    {
        // A null line comes back as "", so the result can be logged directly.
        if (line == null) return "";
        String out = line;
        if (secrets != null)
        {
            for (String s : secrets)
                if (s != null && s.length() >= 4)
                    out = out.replace(s, "[redacted]");
        }
        return out;
    }
}
