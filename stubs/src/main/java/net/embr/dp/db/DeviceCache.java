// Stand-in for the host server, not the real host.
package net.embr.dp.db;

import java.util.HashMap;
import java.util.Map;

import net.embr.dp.apisrvint.ManagedDevice;

/** The host's cache of device table rows, by device id. Rows leave it when the device changes. */
public class DeviceCache {
  private static final DeviceCache instance = new DeviceCache();

  private final Map<String, ManagedDevice> devices = new HashMap<String, ManagedDevice>();

  private DeviceCache() {
  }

  public static DeviceCache getInstance() {
    return instance;
  }

  /** null when the device is not cached. */
  public synchronized ManagedDevice getDevice(String deviceId) {
    return devices.get(deviceId);
  }

  public synchronized void putDevice(ManagedDevice device) {
    devices.put(device.getDeviceID(), device);
  }

  /** Drops the device's row (the device was changed or deleted). */
  public synchronized void removeDevice(String deviceId) {
    devices.remove(deviceId);
  }

  public synchronized void clear() {
    devices.clear();
  }
}
