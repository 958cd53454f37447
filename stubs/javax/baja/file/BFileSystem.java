/* Stand-in for the station framework's file system: directories made and files moved under the station home. */
package javax.baja.file;

import java.io.IOException;
import java.nio.file.Files;

import javax.baja.sys.Context;

public final class BFileSystem {
  public static final BFileSystem INSTANCE = new BFileSystem();
  private BFileSystem() {}
  /** Fails when the directory already exists or its parent does not. */
  public void makeDir(FilePath dir, Context cx) throws IOException { Files.createDirectory(dir.toFile().toPath()); }
  /** Moves a file or a whole directory; fails when the target exists. */
  public void move(FilePath from, FilePath to, Context cx) throws IOException { Files.move(from.toFile().toPath(), to.toFile().toPath()); }
}
