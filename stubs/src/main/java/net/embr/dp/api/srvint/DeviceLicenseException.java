// Stand-in for the host server, not the real host.
package net.embr.dp.api.srvint;

/** No device licence is available for the device; the message is the device id. */
public class DeviceLicenseException extends Exception {
  public DeviceLicenseException(String deviceId) {
    super(deviceId);
  }
}
