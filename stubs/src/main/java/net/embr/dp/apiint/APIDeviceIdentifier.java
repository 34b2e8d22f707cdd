// Stand-in for the host server, not the real host.
package net.embr.dp.apiint;

/** A device id as the host API takes it. toString() is the id. */
public class APIDeviceIdentifier {
  private final String deviceId;

  public APIDeviceIdentifier(String deviceId) {
    this.deviceId = deviceId;
  }

  public String toString() {
    return deviceId;
  }
}
