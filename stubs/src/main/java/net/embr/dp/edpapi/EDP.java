// Stand-in for the host server, not the real host.
package net.embr.dp.edpapi;

import java.io.IOException;

import net.embr.stub.Connections;
import net.embr.stub.SimulatedDevice;
import net.embr.stub.StubSession;

/** A channel from an application to one connector of a connected device. */
public class EDP {
  private final String deviceId;

  public EDP(String service, String deviceId, String connector) {
    this.deviceId = deviceId;
  }

  /** One RCI request/reply exchange with the device; IOException when the device is not connected. */
  public EdpRCIConnection openConnection() throws IOException {
    StubSession session = (StubSession) Connections.getSession(deviceId);
    if (session == null)
      throw new IOException("Device " + deviceId + " is not connected");
    return new EdpRCIConnection(session, SimulatedDevice.get(deviceId));
  }
}
