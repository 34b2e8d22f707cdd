// Stand-in for the host server, not the real host.
package net.embr.dp.ddi;

/** The device a display belongs to. */
public class DeviceDI {
  private final String deviceId;

  public DeviceDI(String deviceId) {
    this.deviceId = deviceId;
  }

  public String toString() {
    return deviceId;
  }
}
