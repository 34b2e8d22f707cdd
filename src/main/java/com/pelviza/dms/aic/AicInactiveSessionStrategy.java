package com.pelviza.dms.aic;

import com.pelviza.dms.main.Startup;

import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apicomp.log.InfoLog;

/**
 * <p>The current inactive session strategy.  Logs the fact that
 * an inactive device session is being terminated and terminates it.</p>
 *
 */
public class AicInactiveSessionStrategy
  implements AicInactivityListener
{
  /**
   * Called from the timer thread while the device activity map is locked, so a listener that
   * blocks here stalls every other activity update.
   */
  public void inactivity(String deviceId) {
    disconnectSession(deviceId);
  }

  /**
   * <p>disconnectSession - disconnect session with device</p>
   * @param deviceId String device id
   */
  private void disconnectSession(String deviceId) {
    Server server = ServerInfo.getInstance().getServer(Startup.getName());
    if (server != null) {
      Session session =  server.getSession(deviceId);
      if (session != null) {
        // The device id is appended directly after the period with no separator.
        session.log("Session terminated because of inactivity." + deviceId, new InfoLog());
        session.done();
      }
    }
  }

}
