// Stand-in for the host server, not the real host.
package net.embr.dp.api;

import java.util.List;

import net.embr.dp.connection.AICConnectionAttributes;
import net.embr.protocol.common.ConnectionException;

/** The host's side of one mapped application. */
public interface Server {
  void setNewConnectionStrategy(Strategy strategy);

  void setLostConnectionStrategy(Strategy strategy);

  void setAIC(boolean enabled);

  /**
   * Application-initiated connection of the DeviceMembers in the list; the outcome comes later
   * through the attributes' callbacks.
   */
  void connect(List deviceMembers, AICConnectionAttributes attributes) throws ConnectionException;

  /** null when the device is not connected. */
  Session getSession(String deviceId);
}
