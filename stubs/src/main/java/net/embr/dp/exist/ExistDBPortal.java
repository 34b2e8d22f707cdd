// Stand-in for the host server, not the real host.
package net.embr.dp.exist;

import java.util.Collection;

import net.embr.dp.apisrvint.Group;
import net.embr.rm.facade.DeviceIdentifier;

/**
 * The host's per-device and per-group XML database. The stand-in has none: it prints what it was
 * asked to do.
 */
public class ExistDBPortal {
  public static void deleteDevice(String deviceId) {
    System.err.println("[host xmldb] delete data of device " + deviceId);
  }

  public static void addDevice(DeviceIdentifier did) {
    System.err.println("[host xmldb] add device " + did);
  }

  public static void deleteItems(Group group, Collection items) {
    System.err.println("[host xmldb] delete items " + items + " of group " + group.getName());
  }
}
