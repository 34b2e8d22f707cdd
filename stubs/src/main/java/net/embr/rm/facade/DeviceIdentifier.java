// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** A device id as the relationship manager takes it. A value: equal ids are equal; toString() is the id. */
public class DeviceIdentifier {
  private final String deviceId;

  public DeviceIdentifier(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public boolean equals(Object o) {
    return o instanceof DeviceIdentifier && java.util.Objects.equals(deviceId, ((DeviceIdentifier) o).deviceId);
  }

  public int hashCode() {
    return java.util.Objects.hashCode(deviceId);
  }

  public String toString() {
    return deviceId;
  }
}
