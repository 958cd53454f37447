/* Stand-in for the station framework's file interface. */
package javax.baja.file;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.naming.BOrd;

public interface BIFile {
  void delete() throws IOException;
  OutputStream getOutputStream() throws IOException;
  BOrd getAbsoluteOrd();
}
