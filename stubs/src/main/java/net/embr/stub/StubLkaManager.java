// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.embr.dp.api.Session;
import net.embr.dp.apisrvint.LkaManager;
import net.embr.dp.apisrvint.LkaUpdateListener;

/**
 * The "LkaManager" extension. lkaConnection / lkaUpdate report a last-known-address event of a
 * session to every listener (the host calls them when a device reports its address).
 */
public class StubLkaManager implements LkaManager {
  private final List<LkaUpdateListener> listeners = new CopyOnWriteArrayList<LkaUpdateListener>();

  public StubLkaManager() {
  }

  public void addListener(LkaUpdateListener listener) {
    listeners.add(listener);
  }

  public void lkaConnection(Session session) {
    System.err.println("[host] LKA connection from " + session.getDeviceIdentifier());
    for (LkaUpdateListener l : listeners)
      l.lkaConnection(session);
  }

  public void lkaUpdate(Session session, String ipAddress) {
    System.err.println("[host] LKA update of " + session.getDeviceIdentifier() + ": " + ipAddress);
    for (LkaUpdateListener l : listeners)
      l.lkaUpdate(session, ipAddress);
  }
}
