// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** The device type of a device being added. */
public class DeviceTypeInfo {
  private final String deviceType;

  public DeviceTypeInfo(String deviceType) {
    this.deviceType = deviceType;
  }

  public String getDeviceType() {
    return deviceType;
  }
}
