// Stand-in for the host server, not the real host.
package net.embr.protocol.server;

import net.embr.protocol.common.DeviceID;
import net.embr.stub.Connections;
import net.embr.stub.StubSession;

/** Looks up live connections; the connection state is the one view kept by Connections. */
public class DeviceConnectionManager {
  private static final DeviceConnectionManager INSTANCE = new DeviceConnectionManager();

  public static DeviceConnectionManager getInstance() {
    return INSTANCE;
  }

  /** null when the device has no live connection. */
  public DeviceConnection getDeviceConnection(DeviceID deviceId) {
    StubSession s = (StubSession) Connections.getSession(deviceId.toString());
    return s == null ? null : s.getDeviceConnection();
  }
}
