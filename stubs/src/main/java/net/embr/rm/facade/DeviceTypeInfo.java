// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** The device type of a device being added. */
public class DeviceTypeInfo {
  /** The stand-in adds no devices (see RelationshipManager.addNewDevice), so the type is not used. */
  public DeviceTypeInfo(String deviceType) {
  }
}
