// Stand-in for the host server, not the real host.
package net.embr.fw.application;

/**
 * Firmware versions as numbers: a dotted version a.b.c.d packs one byte per part
 * ((a << 24) | (b << 16) | (c << 8) | d); missing trailing parts are 0. A string that is not one
 * to four dotted numbers of 0-255 (such as "", when a device has not reported its version yet) is
 * no version: 0.
 */
public class VersionHelper {
  public static int parseVersion(String version) {
    String[] parts = version.trim().split("\\.");
    if (parts.length > 4)
      return 0;
    int v = 0;
    for (int i = 0; i < 4; i++) {
      int p = 0;
      if (i < parts.length) {
        try {
          p = Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
          return 0;
        }
        if (p < 0 || p > 255)
          return 0;
      }
      v = (v << 8) | p;
    }
    return v;
  }

  public static String formatVersion(int version) {
    return ((version >>> 24) & 0xff) + "." + ((version >>> 16) & 0xff) + "."
        + ((version >>> 8) & 0xff) + "." + (version & 0xff);
  }
}
