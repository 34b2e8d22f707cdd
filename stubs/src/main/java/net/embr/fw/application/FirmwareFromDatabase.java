// Stand-in for the host server, not the real host.
package net.embr.fw.application;

import java.util.HashMap;
import java.util.Map;

/** The host's firmware repository, in memory: images by device type and version. */
public class FirmwareFromDatabase {
  private static final Map<String, byte[]> images = new HashMap<String, byte[]>();

  public FirmwareFromDatabase() {
  }

  /** Puts an image into the repository. */
  public static void addImage(String deviceType, int version, byte[] image) {
    synchronized (images) {
      images.put(deviceType + "|" + version, image);
    }
  }

  /** The version under which the repository holds this image for the device type, or 0. */
  public static int versionOf(String deviceType, byte[] image) {
    synchronized (images) {
      for (Map.Entry<String, byte[]> e : images.entrySet()) {
        if (e.getKey().startsWith(deviceType + "|") && java.util.Arrays.equals(e.getValue(), image))
          return Integer.parseInt(e.getKey().substring(deviceType.length() + 1));
      }
    }
    return 0;
  }

  public byte[] getImageFor(FirmwareTarget target) throws ImageUnavailableException {
    byte[] image;
    synchronized (images) {
      image = images.get(target.getDeviceType() + "|" + target.getVersion());
    }
    if (image == null)
      throw new ImageUnavailableException("No image of version " + VersionHelper.formatVersion(target.getVersion())
          + " for device type " + target.getDeviceType());
    return image;
  }
}
