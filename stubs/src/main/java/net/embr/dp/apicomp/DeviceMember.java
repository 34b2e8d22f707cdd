// Stand-in for the host server, not the real host.
package net.embr.dp.apicomp;

/** A device in a device list (e.g. for Server.connect). A value: equal ids are equal; toString() is the id. */
public class DeviceMember {
  private final String deviceId;

  public DeviceMember(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public boolean equals(Object o) {
    return o instanceof DeviceMember && java.util.Objects.equals(deviceId, ((DeviceMember) o).deviceId);
  }

  public int hashCode() {
    return java.util.Objects.hashCode(deviceId);
  }

  public String toString() {
    return deviceId;
  }
}
