/*
 * Maps FILES-relative body paths to their parent directory and leaf name, resolves and probes
 * files through PxFileOrd, and moves or deletes files on the station file system. Every move first
 * checks the canonical file:^ destination with the SandboxGuard and only then calls
 * BFileSystem.INSTANCE.move with a caret FilePath. Deletes resolve the ord to a BIFile and call
 * its own delete. The class keeps no state besides its logger.
 */
package com.valsarix.connector.files;

import com.valsarix.connector.sandbox.SandboxGuard;
import com.valsarix.connector.util.PxFileOrd;

import java.io.IOException;
import java.util.logging.Logger;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Resolves {@link BIFile} from {@code file:^} ord strings, moves via {@link BFileSystem}, deletes via
 * {@link BIFile#delete()}, and maps FILES-relative body paths to parent directory and file name.
 */
public final class OwnedFileMove {

    private static final Logger log = Logger.getLogger("com.valsarix.connector.files");

    private OwnedFileMove() {}

    /** Parent directory body (e.g. {@code valsarix/Systems/…/Graphics}); may be empty if file is at FILES root. */
    public static String parentDirectoryBody(String fileBody) {
        // Splits at the last slash of the normalized body: for a body like "a/b/c.px" the slash at
        // index 3 gives "a/b". With no slash (-1), or a slash only at index 0, the result is
        // empty.
        String b = PxFileOrd.normalizeFilesRelativeBody(fileBody);
        int last = b.lastIndexOf('/');
        if (last <= 0) {
            return "";
        }
        return b.substring(0, last);
    }

    /** Leaf file name (last segment) or whole string if no slash. */
    public static String fileNameFromBody(String fileBody) {
        // Takes everything after the last slash: "a/b/c.px" gives "c.px", "c.px" is returned
        // whole, and a body ending in a slash gives an empty name.
        String b = PxFileOrd.normalizeFilesRelativeBody(fileBody);
        int last = b.lastIndexOf('/');
        if (last < 0) {
            return b;
        }
        return b.substring(last + 1);
    }

    public static BIFile resolveFile(String anyOrd, BObject resolver) {
        return PxFileOrd.resolveBiFile(anyOrd, resolver);
    }

    /** Best-effort absolute path for logs; empty if not a {@link BAbstractFile} or unsupported. */
    public static String physicalPathForLogging(BIFile file) {
        if (!(file instanceof BAbstractFile)) {
            return "";
        }
        // Any exception from toPathString is swallowed, so building a log line never breaks the
        // caller.
        try {
            String p = ((BAbstractFile) file).toPathString();
            return p != null ? p : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean existsByBody(String body, BObject resolver) {
        return PxFileOrd.fileExistsByBody(body, resolver);
    }

    /** Moves a FILES system directory tree to {@code destSystemFolderBody}. */
    public static void moveFilesSystemFolder(
            BAbstractFile fromDir,
            String destSystemFolderBody,
            SandboxGuard guard,
            Context ctx) throws IOException {
        // The destination is normalized and checked against the guard before any move, so a
        // rejection ends the call with whatever the guard throws and leaves the source tree in
        // place. A null context becomes Context.NULL, and an IOException from the move reaches the
        // caller.
        String dest = PxFileOrd.normalizeFilesRelativeBody(destSystemFolderBody);
        String canon = PxFileOrd.canonicalFileOrd(PxFileOrd.FILE_CARET_PREFIX + dest);
        guard.assertWithinFilesCaretOrd(canon);
        FilePath fromFp = fromDir.getFilePath();
        FilePath toFp = new FilePath(PxFileOrd.toCaretFilePath(dest));
        Context c = ctx != null ? ctx : Context.NULL;
        log.info("OwnedFileMove: BFileSystem.move (FILES system dir) " + fromFp + " -> " + toFp);
        BFileSystem.INSTANCE.move(fromFp, toFp, c);
    }

    /**
     * Moves a single file to {@code destFilesRelativeBody} (body path under {@code file:^}, no ^).
     */
    public static void moveFile(BAbstractFile fromFile, String destFilesRelativeBody, SandboxGuard guard, Context ctx)
            throws IOException {
        String canon = PxFileOrd.canonicalFileOrd(PxFileOrd.FILE_CARET_PREFIX + PxFileOrd.normalizeFilesRelativeBody(destFilesRelativeBody));
        guard.assertWithinFilesCaretOrd(canon);
        FilePath fromFp = fromFile.getFilePath();
        FilePath toFp = new FilePath(PxFileOrd.toCaretFilePath(destFilesRelativeBody));
        Context c = ctx != null ? ctx : Context.NULL;
        log.info("OwnedFileMove: BFileSystem.move " + fromFp + " -> " + toFp);
        BFileSystem.INSTANCE.move(fromFp, toFp, c);
    }

    /**
     * Deletes the file at an ord via {@link BIFile#delete()}. Returns true when the file is absent or
     * was deleted, false when the delete fails.
     */
    public static boolean deleteFileAtOrd(String ord, SandboxGuard guard, BObject resolver) {
        BIFile f = PxFileOrd.resolveBiFile(ord, resolver);
        if (f == null) {
            return true;
        }
        String c = PxFileOrd.canonicalFileOrd(ord);
        // Every ord is checked by the guard, which refuses one whose canonical form is not a file:^
        // ord under the sandbox. A guard exception is not caught here and propagates, while an
        // IOException from delete is logged and turned into false.
        guard.assertWithinFilesCaretOrd(c);
        try {
            f.delete();
            log.info("OwnedFileMove: deleted ord=" + ord);
            return true;
        } catch (IOException e) {
            log.warning("OwnedFileMove: delete failed ord=" + ord + " — " + e.getMessage());
            return false;
        }
    }
}
