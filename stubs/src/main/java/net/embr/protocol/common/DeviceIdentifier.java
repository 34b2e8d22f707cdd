// Stand-in for the host server, not the real host.
package net.embr.protocol.common;

/** A device on the protocol side. toString() is the id. */
public class DeviceIdentifier {
  private final String deviceId;

  public DeviceIdentifier(String deviceId) {
    this.deviceId = deviceId;
  }

  public String toString() {
    return deviceId;
  }
}
