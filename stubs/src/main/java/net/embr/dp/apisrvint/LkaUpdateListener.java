// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import net.embr.dp.api.Session;

/** Told about last-known-address (LKA) connections and address changes. */
public interface LkaUpdateListener {
  void lkaConnection(Session session);

  void lkaUpdate(Session session, String ipAddress);
}
