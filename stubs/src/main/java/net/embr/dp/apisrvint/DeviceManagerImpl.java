// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.api.srvint.DeviceManagerListener;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apiint.APIDeviceIdentifier;
import net.embr.protocol.common.DeviceID;
import net.embr.stub.HostData;
import net.embr.util.log.Log;

/** The host's device manager, reading the one device table (HostData). */
public class DeviceManagerImpl implements DeviceManager {
  private static final DeviceManagerImpl instance = new DeviceManagerImpl();

  private final List<DeviceManagerListener> listeners = new CopyOnWriteArrayList<DeviceManagerListener>();

  private DeviceManagerImpl() {
  }

  public static DeviceManagerImpl getInstance() {
    return instance;
  }

  public void addListener(DeviceManagerListener listener) {
    listeners.add(listener);
  }

  public Iterator getDevices() {
    List<DeviceID> ids = new ArrayList<DeviceID>();
    for (String id : HostData.deviceIds())
      ids.add(new DeviceID(id));
    return ids.iterator();
  }

  public void addDeviceType(String type) {
    HostData.addDeviceType(type);
  }

  public void removeDeviceType(String type) {
    HostData.removeDeviceType(type);
  }

  public List getDeviceTypeList() {
    return HostData.deviceTypes();
  }

  public int getNumberOfDevicesUsingType(String type) {
    int n = 0;
    for (HostData.Device d : HostData.records()) {
      if (d.getType().equals(type))
        n++;
    }
    return n;
  }

  /** "" when the device is not in the table. */
  public String getGlobalIP(APIDeviceIdentifier device) {
    HostData.Device d = HostData.record(device.toString());
    return d == null ? "" : d.getGlobalIP();
  }

  /** Only target 0 (the EOS firmware) is recorded; null when nothing is. */
  public DeviceFirmware getDeviceFirmware(DeviceMember device, int target) {
    HostData.Device d = HostData.record(device.toString());
    if (d == null || target != 0 || d.getFirmwareVersion() == 0)
      return null;
    return new DeviceFirmware(d.getFirmwareVersion());
  }

  /** null when the device is not in the table, "" when it has no host name. */
  public String getHostName(DeviceMember device) {
    HostData.Device d = HostData.record(device.toString());
    return d == null ? null : d.getHostName();
  }

  /** null when the device is not in the table, "" when no address is known. */
  public String getLastKnownAddress(DeviceMember device) {
    HostData.Device d = HostData.record(device.toString());
    return d == null ? null : d.getLastKnownAddress();
  }

  /** null when the device is not in the table. */
  public String getType(DeviceID device) {
    return HostData.deviceType(device.toString());
  }

  /** Tells every listener that the device is now in the table. */
  public void fireAddDevice(String deviceId) {
    for (DeviceManagerListener l : listeners) {
      try {
        l.addDevice(deviceId);
      } catch (RuntimeException e) {
        Log.log(this, e, 4, 64);
      }
    }
  }

  /** Tells every listener that the device has left the table. */
  public void fireDeleteDevice(String deviceId) {
    for (DeviceManagerListener l : listeners) {
      try {
        l.deleteDevice(deviceId);
      } catch (RuntimeException e) {
        Log.log(this, e, 4, 64);
      }
    }
  }
}
