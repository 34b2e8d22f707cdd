// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** A hook refused the device. */
public class AddDeviceHookException extends Exception {
  public AddDeviceHookException(String message) {
    super(message);
  }
}
