// Stand-in for the host server, not the real host.
package net.embr.rm.utility;

import net.embr.dp.api.Session;
import net.embr.rm.facade.DeviceIdentifier;
import net.embr.rm.facade.DeviceTypeInfo;
import net.embr.rm.facade.RelationshipManager;

/** Provisions a connecting device the host does not hold yet, through the licence-checked add. */
public class AutoProvisionUtility {
  public static void autoProvision(Session session) {
    String deviceId = session.getDeviceIdentifier();
    RelationshipManager rm = new RelationshipManager();
    DeviceIdentifier did = rm.getDID(deviceId);
    if (rm.isProvisioned(did))
      return;
    try {
      rm.addNewDevice(new DeviceTypeInfo(session.getDeviceType()), did, "AutoProvision");
      System.err.println("[host] auto-provisioned " + deviceId);
    } catch (Exception e) {
      System.err.println("[host] auto-provisioning of " + deviceId + " refused: " + e);
    }
  }
}
