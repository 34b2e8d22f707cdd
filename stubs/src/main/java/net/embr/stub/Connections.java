// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.HashMap;
import java.util.Map;

import net.embr.dp.api.Session;

/**
 * The one view of which devices have a session. Server.getSession, DeviceInformationManager and
 * DeviceConnectionManager all read it.
 */
public final class Connections {
  private static final Map<String, StubSession> sessions = new HashMap<String, StubSession>();

  private Connections() {
  }

  public static boolean isConnected(String deviceId) {
    return getSession(deviceId) != null;
  }

  /** null when the device is not connected. */
  public static Session getSession(String deviceId) {
    synchronized (sessions) {
      return sessions.get(deviceId);
    }
  }

  /**
   * A device-initiated connection: opens a session, marks the device connected and runs the
   * new-connection strategy of each mapped application. A device that is already connected keeps
   * its session. null when the device is not in the device table.
   */
  public static Session deviceConnect(String deviceId) {
    if (deviceId == null || !HostData.hasDevice(deviceId))
      return null;
    StubSession session;
    synchronized (sessions) {
      session = sessions.get(deviceId);
      if (session != null)
        return session;
      session = new StubSession(deviceId);
      sessions.put(deviceId, session);
    }
    System.err.println("[host] device " + deviceId + " connected");
    StubServer.connectionOpened(session);
    return session;
  }

  /** Called by the session when it ends; only the device's current session is dropped. */
  static boolean remove(StubSession session) {
    synchronized (sessions) {
      if (sessions.get(session.getDeviceIdentifier()) != session)
        return false;
      sessions.remove(session.getDeviceIdentifier());
      return true;
    }
  }
}
