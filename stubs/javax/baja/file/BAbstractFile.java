/*
 * Stand-in for the station framework's file object: one file or directory under the station home
 * folder on disk, reached through a file:^ ord. Writes, moves and deletes act on the real file.
 */
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;

public class BAbstractFile extends BValue implements BIFile {
  private final FilePath path;
  BAbstractFile(FilePath path) { this.path = path; }

  /** Stand-in only: the file for the body of a file: query ("^a/b"), or null when it does not exist. */
  public static BAbstractFile resolve(String body) {
    FilePath p = new FilePath(body);
    return p.toFile().exists() ? new BAbstractFile(p) : null;
  }

  public FilePath getFilePath() { return path; }
  public String toPathString() { return path.toString(); }
  public boolean isDirectory() { return path.toFile().isDirectory(); }
  /** The names in a directory; a plain file has none. */
  public String[] listNames() {
    String[] n = path.toFile().list();
    if (n == null) return new String[0];
    Arrays.sort(n);
    return n;
  }
  @Override public void delete() throws IOException { Files.delete(path.toFile().toPath()); }
  @Override public OutputStream getOutputStream() throws IOException { return Files.newOutputStream(path.toFile().toPath()); }
  @Override public BOrd getAbsoluteOrd() { return BOrd.make("local:|file:" + path); }
  @Override public String toString() { return path.toString(); }
}
