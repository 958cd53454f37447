/*
 * Stand-in for the station framework's file path. "^a/b" is a path under the station home folder;
 * a path that climbs out with ".." is refused.
 */
package javax.baja.file;

import java.io.File;

import javax.baja.sys.Sys;

public final class FilePath {
  private final String text;
  public FilePath(String text) { this.text = text == null ? "" : text.trim(); }

  /** Stand-in only: the disk file behind a "^" path. */
  public File toFile() {
    if (!text.startsWith("^")) throw new IllegalArgumentException("Only station-home paths (^...) are supported: " + text);
    String rel = text.substring(1).replace('\\', '/').replaceAll("/+", "/").replaceAll("^/", "");
    for (String seg : rel.split("/")) if (seg.equals("..")) throw new IllegalArgumentException("Path leaves the station home: " + text);
    return rel.isEmpty() ? Sys.getStationHome() : new File(Sys.getStationHome(), rel);
  }
  @Override public String toString() { return text; }
}
