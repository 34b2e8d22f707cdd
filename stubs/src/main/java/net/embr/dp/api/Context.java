// Stand-in for the host server, not the real host.
package net.embr.dp.api;

import net.embr.protocol.common.DeviceIdentifier;

/** The session and device a strategy runs for. */
public interface Context {
  Session getSession();

  /** toString() is the device id. */
  DeviceIdentifier getIdentifier();
}
