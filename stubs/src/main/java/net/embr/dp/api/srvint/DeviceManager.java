// Stand-in for the host server, not the real host.
package net.embr.dp.api.srvint;

import java.util.Iterator;
import java.util.List;

import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apiint.APIDeviceIdentifier;
import net.embr.dp.apisrvint.DeviceFirmware;

/** The host's device table and device types (ServerInfo.getDeviceManager()). */
public interface DeviceManager {
  void addListener(DeviceManagerListener listener);

  /** net.embr.protocol.common.DeviceIdentifier of every device in the table. */
  Iterator getDevices();

  void addDeviceType(String type);

  void removeDeviceType(String type);

  /** The device type names (String); empty when there are none. */
  List getDeviceTypeList();

  int getNumberOfDevicesUsingType(String type);

  String getGlobalIP(APIDeviceIdentifier device);

  /** The recorded firmware of a target of the device; null when none is recorded. */
  DeviceFirmware getDeviceFirmware(DeviceMember device, int target);
}
