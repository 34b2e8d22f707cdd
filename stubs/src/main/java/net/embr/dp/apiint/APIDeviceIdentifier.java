// Stand-in for the host server, not the real host.
package net.embr.dp.apiint;

/** A device id as the host API takes it. A value: equal ids are equal; toString() is the id. */
public class APIDeviceIdentifier {
  private final String deviceId;

  public APIDeviceIdentifier(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public boolean equals(Object o) {
    return o instanceof APIDeviceIdentifier && java.util.Objects.equals(deviceId, ((APIDeviceIdentifier) o).deviceId);
  }

  public int hashCode() {
    return java.util.Objects.hashCode(deviceId);
  }

  public String toString() {
    return deviceId;
  }
}
