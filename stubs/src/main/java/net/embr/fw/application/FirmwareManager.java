// Stand-in for the host server, not the real host.
package net.embr.fw.application;

import net.embr.dp.api.Session;

/** The "FirmwareManager" extension. */
public interface FirmwareManager {
  /** The loader of this session: the same loader, with the same targets, for one session. */
  FirmwareLoader getLoader(Session session);
}
