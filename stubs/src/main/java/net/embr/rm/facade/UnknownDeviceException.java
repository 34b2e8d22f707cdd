// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** The device is not in the device table; the message is the device id. */
public class UnknownDeviceException extends Exception {
  public UnknownDeviceException(String message) {
    super(message);
  }
}
