// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/**
 * A device of the device table as the host manages it. Status bits: 1 = restricted,
 * 2 = connected.
 */
public interface ManagedDevice {
  int getStatus();

  String getDeviceID();
}
