// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** The device is already in the device table; the message is the device id. */
public class DuplicateDeviceException extends Exception {
  public DuplicateDeviceException(String message) {
    super(message);
  }
}
