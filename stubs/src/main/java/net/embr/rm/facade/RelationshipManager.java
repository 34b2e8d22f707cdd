// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import net.embr.dp.api.srvint.DeviceLicenseException;
import net.embr.dp.db.DeviceCache;
import net.embr.stub.HostData;

/**
 * The writer side of the host's device table (HostData). A range is count consecutive device ids
 * starting at the given one.
 *
 * Licence: the stand-in has no device licences, so addNewDevice never adds a device: a device the
 * table does not hold is refused with DeviceLicenseException, always. Devices only come from the
 * host's data file.
 */
public class RelationshipManager {
  public RelationshipManager() {
  }

  public DeviceIdentifier getDID(String deviceId) {
    return new DeviceIdentifier(deviceId);
  }

  public String getHostName(DeviceIdentifier did) throws UnknownDeviceException, PersistenceException {
    return record(did).getHostName();
  }

  public void setHostName(DeviceIdentifier did, String hostName) throws UnknownDeviceException, PersistenceException {
    record(did).setHostName(hostName);
    changed(did.toString());
  }

  public String getDeviceType(DeviceIdentifier did) throws UnknownDeviceException, PersistenceException {
    return record(did).getType();
  }

  /** A type not yet in the host's device type list is added to it. */
  public void setDeviceTypeByRange(DeviceIdentifier first, int count, String type)
      throws UnknownDeviceException, PersistenceException {
    for (HostData.Device d : range(first, count)) {
      d.setType(type);
      changed(d.getDeviceID());
    }
    HostData.addDeviceType(type);
  }

  public void restrictDevicesByRange(DeviceIdentifier first, int count) throws UnknownDeviceException, PersistenceException {
    for (HostData.Device d : range(first, count)) {
      d.setRestricted(true);
      changed(d.getDeviceID());
    }
  }

  public void unrestrictDevicesByRange(DeviceIdentifier first, int count) throws UnknownDeviceException, PersistenceException {
    for (HostData.Device d : range(first, count)) {
      d.setRestricted(false);
      changed(d.getDeviceID());
    }
  }

  public String getLastKnownAddress(DeviceIdentifier did) throws UnknownDeviceException, PersistenceException {
    return record(did).getLastKnownAddress();
  }

  public void setLastKnownAddress(DeviceIdentifier did, String address) throws UnknownDeviceException, PersistenceException {
    record(did).setLastKnownAddress(address);
    changed(did.toString());
  }

  /** Removes the devices from the table; the DeviceManagerListeners are told after each removal. */
  public void deleteDevicesByRange(DeviceIdentifier first, int count) throws UnknownDeviceException, PersistenceException {
    for (HostData.Device d : range(first, count))
      HostData.removeDevice(d.getDeviceID());
  }

  /**
   * The host's device-licence check. DuplicateDeviceException(id) for a device the table holds;
   * for any other device DeviceLicenseException(id), always: the stand-in has no licences.
   */
  public void addNewDevice(DeviceTypeInfo type, DeviceIdentifier did, String offering)
      throws AddDeviceHookException, UnknownOfferingException, DuplicateDeviceException,
      PersistenceException, DeviceLicenseException {
    if (HostData.hasDevice(did.toString()))
      throw new DuplicateDeviceException(did.toString());
    throw new DeviceLicenseException(did.toString());
  }

  public boolean isProvisioned(DeviceIdentifier did) {
    return HostData.hasDevice(did.toString());
  }

  /** The stand-in host runs no other services: null for every name. */
  public ServiceInfo getService(String name) {
    return null;
  }

  private static HostData.Device record(DeviceIdentifier did) throws UnknownDeviceException {
    HostData.Device d = HostData.record(did.toString());
    if (d == null)
      throw new UnknownDeviceException(did.toString());
    return d;
  }

  /** The records of count consecutive ids from first; UnknownDeviceException for any missing one. */
  private static List<HostData.Device> range(DeviceIdentifier first, int count) throws UnknownDeviceException {
    List<HostData.Device> l = new ArrayList<HostData.Device>();
    l.add(record(first));
    String id = first.toString();
    for (int i = 1; i < count; i++) {
      id = next(id);
      l.add(record(new DeviceIdentifier(id)));
    }
    return l;
  }

  /** The id after this one: the hex digits as one number plus 1, in the same dashed layout. */
  private static String next(String id) {
    String hex = id.replace("-", "");
    String n = new BigInteger(hex, 16).add(BigInteger.ONE).toString(16).toUpperCase();
    StringBuilder digits = new StringBuilder();
    for (int i = n.length(); i < hex.length(); i++)
      digits.append('0');
    digits.append(n);
    StringBuilder sb = new StringBuilder();
    int k = 0;
    for (int i = 0; i < id.length(); i++)
      sb.append(id.charAt(i) == '-' ? '-' : digits.charAt(k++));
    return sb.toString();
  }

  private static void changed(String deviceId) {
    DeviceCache.getInstance().removeDevice(deviceId);
  }
}
