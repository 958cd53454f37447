/* Stand-in for the station framework's file helpers: creating or truncating the file an ord names. */
package javax.baja.file;

import java.io.IOException;
import java.nio.file.Files;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Context;

public final class BajaFileUtil {
  private BajaFileUtil() {}
  public static BIFile createFileToOverwrite(BOrd ord, Context cx) throws IOException {
    OrdQuery[] q = ord.parse();
    if (q.length == 0 || !q[q.length - 1].getScheme().equals("file")) throw new IOException("Not a file ord: " + ord);
    for (int i = 0; i < q.length - 1; i++) if (!q[i].getScheme().equals("local")) throw new IOException("Not a local file ord: " + ord);
    FilePath p = new FilePath(q[q.length - 1].getBody());
    try {
      if (!Files.isRegularFile(p.toFile().toPath())) Files.createFile(p.toFile().toPath());
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage());
    }
    return new BAbstractFile(p);
  }
}
