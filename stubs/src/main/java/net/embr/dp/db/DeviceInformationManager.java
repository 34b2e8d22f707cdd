// Stand-in for the host server, not the real host.
package net.embr.dp.db;

import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Session;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.stub.Connections;

/** Connection information of the devices, from the host's one view of the sessions. */
public class DeviceInformationManager {
  private static final DeviceInformationManager instance = new DeviceInformationManager();

  private DeviceInformationManager() {
  }

  public static DeviceInformationManager getInstance() {
    return instance;
  }

  public boolean isConnected(String deviceId) {
    return Connections.isConnected(deviceId);
  }

  /** Sets the connection status of each ManagedDeviceOffering of the list, in place. */
  public void setConnectionStatus(List offerings) {
    for (Iterator i = offerings.iterator(); i.hasNext();) {
      ManagedDeviceOffering mdo = (ManagedDeviceOffering) i.next();
      mdo.setConnected(isConnected(mdo.getDeviceID()));
    }
  }

  /**
   * Tells a connected device to connect to another server from now on: the host prints the
   * target and ends the device's session here. Nothing happens for a device that is not connected.
   */
  public void redirect(String deviceId, String uri) {
    Session session = Connections.getSession(deviceId);
    if (session == null)
      return;
    System.err.println("[host] device " + deviceId + " redirected to " + uri);
    session.done();
  }
}
