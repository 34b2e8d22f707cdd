// Stand-in for the host server, not the real host.
package net.embr.protocol.common;

/** A device id in its usual form, 00000000-00000000-XXXXXXXX-XXXXXXXX. */
public class DeviceID extends DeviceIdentifier {
  public DeviceID(String deviceId) {
    super(deviceId);
  }
}
