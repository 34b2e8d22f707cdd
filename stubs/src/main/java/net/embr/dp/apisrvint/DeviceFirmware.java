// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/** The firmware version the host has recorded for a device target (VersionHelper encoding). */
public class DeviceFirmware {
  private final int version;

  public DeviceFirmware(int version) {
    this.version = version;
  }

  public int getVersion() {
    return version;
  }
}
