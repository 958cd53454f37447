/*
 * Gets the cloudflared binary onto disk only in a form whose SHA-256 matches a pin, and can check
 * it again right before it runs. ensureInstalled keeps a matching file already at the target, or
 * falls through to downloadInstall. downloadInstall fetches through a Downloader into a uniquely
 * named .part sibling, verifies the hash, marks the file executable and moves it over the target
 * in one atomic step, so a failed attempt leaves any existing binary untouched. HTTPS is the real
 * Downloader; its downloadHttp caps the size at CloudflaredRelease.SIZE_BYTES and bounds the total
 * time. cleanupParts and cleanupLegacyBinary are separate best-effort sweeps.
 */
package com.valsarix.connector.view;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acquisition, integrity verification and atomic install of the pinned
 * cloudflared binary.
 *
 * Trust = pinned release URL + pinned SHA-256 of the exact artifact.
 */
public final class CloudflaredInstaller
{
    /** Outcome of a download/install attempt. */
    public static final class Result
    {
        /**
         * Agrees with the message prefix: true exactly when the message starts with "Ready:".
         */
        public final boolean ok;
        /** "Ready: ..." on success, "Failed: <reason>" otherwise. */
        public final String message;
        Result(boolean ok, String message)
        {
            this.ok = ok;
            this.message = message;
        }
    }

    /** Seam for the actual HTTP transfer. */
    public interface Downloader
    {
        /** Fetches {@code url} into {@code dest}. */
        void download(String url, File dest) throws IOException;
    }

    /**
     * Static helpers only; no instances.
     */
    private CloudflaredInstaller() {}

    /** Lowercase hex SHA-256 of a file's contents. */
    public static String sha256Hex(File f) throws IOException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (Exception e)
        {
            // A missing digest algorithm is rethrown as IOException, so callers deal with a single
            // checked exception type.
            throw new IOException("SHA-256 unavailable", e);
        }
        byte[] buf = new byte[65536];
        try (InputStream in = Files.newInputStream(f.toPath()))
        {
            // read(buf) blocks until at least one byte arrives or returns -1 at end of stream, so
            // the loop ends only at end of stream.
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        byte[] h = md.digest();
        StringBuilder sb = new StringBuilder(h.length * 2);
        // Each byte is masked to 0..255 and written as two lowercase hex digits, so the result is
        // always 64 characters; a byte of -1 becomes "ff".
        for (byte b : h) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** True iff the file's SHA-256 equals {@code expectedHex} (case-insens.). */
    public static boolean verify(File f, String expectedHex) throws IOException
    {
        // A missing file, a directory or a null pin returns false without hashing; I/O errors
        // during hashing propagate.
        if (f == null || !f.isFile() || expectedHex == null) return false;
        // Only the pin needs lowercasing, because sha256Hex already returns lowercase, so an
        // uppercase pin still matches.
        return expectedHex.toLowerCase(Locale.ROOT)
            .equals(sha256Hex(f));
    }

    /**
     * Reports an already present, matching pinned binary as ready (and marks
     * it executable); otherwise downloads and installs it.
     *
     * @param target   final binary path
     * @param url      pinned download URL
     * @param expected pinned SHA-256 (lowercase hex)
     */
    public static Result ensureInstalled(File target,
                                         String url,
                                         String expected,
                                         Downloader dl)
    {
        try
        {
            // verify returns false for a target that does not exist, so a first install falls
            // straight through to the download.
            if (verify(target, expected))
            {
                // The execute bit is applied again even to a matching file, in case it was lost.
                markExecutable(target);
                return new Result(true, "Ready: pinned binary present");
            }
        }
        catch (IOException ignored)
        {
            // unreadable -> redownload over it
        }
        // Reached when the target is missing, does not match the pin, or could not be read.
        return downloadInstall(target, url, expected, dl);
    }

    /**
     * Downloads to a temp sibling, atomically installs only after the pinned
     * SHA-256 verifies, exec-marks on success, and removes the temp on any
     * failure.
     */
    public static Result downloadInstall(File target,
                                         String url,
                                         String expected,
                                         Downloader dl)
    {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory())
        {
            // mkdirs returns false when the directory cannot be created; the attempt stops before
            // any download.
            if (!dir.mkdirs()) return new Result(false, "Failed: cannot create " + dir);
        }
        // Unique per attempt; leftovers are reaped by cleanupParts.
        File tmp = new File(dir, target.getName() + "."
            + System.nanoTime() + ".part");
        // The temp name is the target name, a nanoTime stamp and ".part" (for example
        // cloudflared.123456789.part). This is the shape cleanupParts removes, and it keeps two
        // attempts from writing the same file.
        try
        {
            // The downloader writes only into tmp, so a partial or failed transfer never touches
            // the working binary at the target.
            dl.download(url, tmp);
            // verify also returns false when the downloader produced no file at all.
            if (!verify(tmp, expected))
            {
                deleteQuietly(tmp);
                return new Result(false,
                    "Failed: SHA-256 mismatch; working binary preserved");
            }
            // The file is marked executable before the move, so it appears at the target already
            // runnable. If the filesystem cannot do an atomic move, Files.move throws an
            // IOException and the attempt fails instead of falling back to a copy.
            markExecutable(tmp);
            // Atomic replace-in-place; the existing binary is never deleted first.
            Files.move(tmp.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            // Permissions are set again at the final path; markExecutable swallows its own
            // failures, so this cannot turn a success into a failure.
            markExecutable(target);
            return new Result(true, "Ready: installed "
                + CloudflaredRelease.VERSION);
        }
        catch (IOException | SecurityException e)
        {
            String msg = e.getMessage();
            // The exception message is cut to 120 characters and the class name is always kept,
            // for example "Failed: SocketTimeoutException (Download interrupted or total time
            // limit exceeded); working binary preserved".
            if (msg != null && msg.length() > 120) msg = msg.substring(0, 120);
            return new Result(false, "Failed: " + e.getClass().getSimpleName()
                + (msg != null ? " (" + msg + ")" : "")
                + "; working binary preserved");
        }
        finally
        {
            // Runs on every path; after a successful move tmp no longer exists, so deleteIfExists
            // does nothing.
            deleteQuietly(tmp);
        }
    }

    /**
     * True only when the target is present and hashes to the pin. Never exec
     * on false.
     */
    public static boolean verifyBeforeExec(File target, String expectedSha256)
    {
        try
        {
            // An IOException becomes false, so callers have a single boolean gate before running
            // the binary.
            return verify(target, expectedSha256);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Best-effort removal of a legacy binary and its directory. Runs only when
     * the new binary verifies, and only deletes the legacy file when it is
     * still the pinned artifact. Every failure is swallowed.
     */
    public static void cleanupLegacyBinary(File legacy,
                                           File newBinary,
                                           String expectedSha256)
    {
        try
        {
            // The legacy copy is removed only after the new binary verifies, so a good copy exists
            // at all times.
            if (!verify(newBinary, expectedSha256)) return;
            // A legacy file whose hash differs from the pin is left in place.
            if (!verify(legacy, expectedSha256)) return;
            Files.delete(legacy.toPath());
            File legacyDir = legacy.getParentFile();
            // File.delete fails on a non-empty directory, so a directory that still holds other
            // files survives.
            if (legacyDir != null) legacyDir.delete(); // empty-only, best-effort
        }
        catch (IOException | SecurityException swallow)
        {
            // best-effort
        }
    }

    /** Removes stale {@code <name>.*.part} temps next to the target. */
    public static void cleanupParts(File target)
    {
        try
        {
            File dir = target.getParentFile();
            // listFiles returns null when the directory is missing or is not a directory; in that
            // case there is nothing to sweep.
            File[] names = dir == null ? null : dir.listFiles();
            if (names == null) return;
            for (File f : names)
            {
                String n = f.getName();
                // Matches the temp-name shape from downloadInstall: the target name plus a dot at
                // the start, ".part" at the end.
                if (!n.startsWith(target.getName() + ".")
                    || !n.endsWith(".part")) continue;
                // A symlink sharing the prefix/suffix is never deleted.
                if (!Files.isRegularFile(f.toPath(),
                        LinkOption.NOFOLLOW_LINKS)) continue;
                deleteQuietly(f);
            }
        }
        catch (SecurityException ignored)
        {
            // unreadable listing -> skip
        }
    }

    /** Marks a file owner read/write/execute, falling back to java.io.File. */
    static void markExecutable(File f)
    {
        try
        {
            // Sets exactly owner read, write and execute, which clears every group and other bit.
            Files.setPosixFilePermissions(f.toPath(), EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE));
        }
        catch (Throwable failure)
        {
            // Non-POSIX filesystem -> java.io fallback.
            try
            {
                // The fallback only adds owner bits; unlike the POSIX call above, it removes no
                // existing permission bits.
                f.setExecutable(true, true);
                f.setReadable(true, true);
            }
            catch (Throwable ignored)
            {
                // best-effort
            }
        }
    }

    /**
     * Accepts null, and a file that is already gone is not an error.
     */
    private static void deleteQuietly(File f)
    {
        try
        {
            if (f != null) Files.deleteIfExists(f.toPath());
        }
        catch (IOException | SecurityException ignored)
        {
            // best-effort cleanup
        }
    }

    // -- Real HTTP downloader --------------------------

    /** Downloader over HttpURLConnection honouring the pinned size and timeouts. */
    public static final Downloader HTTPS = (url, dest) -> downloadHttp(url,
        dest, 15_000, 15_000, 120_000L);

    /**
     * Streams {@code url} into {@code dest}, never exceeding
     * CloudflaredRelease.SIZE_BYTES and bounding total wall time by
     * {@code totalMs} (the per-read timeout alone cannot bound a slow trickle).
     */
    static void downloadHttp(String spec,
                             File dest,
                             int connectMs,
                             int readMs,
                             long totalMs) throws IOException
    {
        // Nothing is sent until getResponseCode, so the timeouts and headers set below still apply
        // to this request.
        HttpURLConnection c = (HttpURLConnection)new URL(spec).openConnection();
        // The deadline starts before connecting, so connect time and header time also count
        // against totalMs (120 s for HTTPS).
        long deadline = System.nanoTime()
            + TimeUnit.MILLISECONDS.toNanos(totalMs);
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        // Redirects are not followed; a 3xx reply fails the check below because only 200 is
        // accepted.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "curl/8.4.0");
        c.setRequestProperty("Accept", "*/*");
        try
        {
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for download");
            // getContentLengthLong returns -1 when no length is announced; both length checks are
            // then skipped, and only the running count limits the size.
            long expected = c.getContentLengthLong();
            // Refuse an oversized announced length up front and abort the copy
            // if the real stream exceeds the pin.
            if (expected > CloudflaredRelease.SIZE_BYTES)
                throw new IOException("Download exceeds pinned binary size");
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(dest))
            {
                long count = 0;
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0)
                {
                    // Checked once per received chunk; a stall inside a single read is bounded by
                    // readMs instead (15 s for HTTPS).
                    if (Thread.currentThread().isInterrupted()
                        || System.nanoTime() >= deadline)
                        throw new SocketTimeoutException(
                            "Download interrupted or total time limit exceeded");
                    count += n;
                    // Checked before the write, so dest never holds more than SIZE_BYTES bytes.
                    if (count > CloudflaredRelease.SIZE_BYTES)
                        throw new IOException("Download exceeds pinned binary size");
                    out.write(buf, 0, n);
                }
                // A stream that ends before the announced length is a failure.
                if (expected >= 0 && count != expected)
                    throw new EOFException("Truncated binary download");
            }
        }
        finally
        {
            // Runs on both success and failure paths, including the early HTTP-status and size
            // failures.
            c.disconnect();
        }
    }
}
