// Stand-in for the host server, not the real host.
package net.embr.stub;

import net.embr.dp.api.Context;
import net.embr.dp.api.Session;
import net.embr.protocol.common.DeviceID;
import net.embr.protocol.common.DeviceIdentifier;

/** The (session, device) pair handed to a connection strategy. */
public class StubContext implements Context {
  private final Session session;
  private final DeviceIdentifier identifier;

  public StubContext(Session session) {
    this.session = session;
    this.identifier = new DeviceID(session.getDeviceIdentifier());
  }

  public Session getSession() {
    return session;
  }

  public DeviceIdentifier getIdentifier() {
    return identifier;
  }
}
