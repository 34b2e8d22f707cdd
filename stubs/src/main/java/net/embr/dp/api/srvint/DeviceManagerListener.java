// Stand-in for the host server, not the real host.
package net.embr.dp.api.srvint;

/** Told about device table changes, after the change is made. */
public interface DeviceManagerListener {
  void addDevice(String deviceId);

  void deleteDevice(String deviceId);
}
