// Stand-in for the host server, not the real host.
package net.embr.dp.apicomp;

/** A device in a device list (e.g. for Server.connect). toString() is the id. */
public class DeviceMember {
  private final String deviceId;

  public DeviceMember(String deviceId) {
    this.deviceId = deviceId;
  }

  public String toString() {
    return deviceId;
  }
}
