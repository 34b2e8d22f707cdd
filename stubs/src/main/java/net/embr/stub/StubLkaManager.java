// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.embr.dp.api.Session;
import net.embr.dp.apisrvint.LkaManager;
import net.embr.dp.apisrvint.LkaUpdateListener;

/**
 * The "LkaManager" extension. lkaUpdate reports a device's new last known address to every
 * listener (the host calls it when a device reports its address).
 */
public class StubLkaManager implements LkaManager {
  private final List<LkaUpdateListener> listeners = new CopyOnWriteArrayList<LkaUpdateListener>();

  public void addListener(LkaUpdateListener listener) {
    listeners.add(listener);
  }

  public void lkaUpdate(Session session, String ipAddress) {
    System.err.println("[host] LKA update of " + session.getDeviceIdentifier() + ": " + ipAddress);
    for (LkaUpdateListener l : listeners)
      l.lkaUpdate(session, ipAddress);
  }
}
