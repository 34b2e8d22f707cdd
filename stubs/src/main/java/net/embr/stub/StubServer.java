// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.embr.dp.api.Context;
import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.api.Strategy;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.connection.AICConnectionAttributes;
import net.embr.protocol.common.ConnectionException;
import net.embr.protocol.common.DeviceID;

/**
 * The host's Server for one mapped application (created by ServerInfo.addMappedApplication). The
 * sessions are the shared ones of Connections; each mapped application gets its strategies run
 * when a device connects or its session ends.
 */
public class StubServer implements Server {
  /** How long an application-initiated connection takes before its callback arrives (ms). */
  private static final long AIC_CONNECT_DELAY = 100;

  private static final List<StubServer> servers = new CopyOnWriteArrayList<StubServer>();

  private final String appName;
  private volatile Strategy newConnectionStrategy;
  private volatile Strategy lostConnectionStrategy;
  private volatile boolean aic = false;

  public StubServer(String appName) {
    this.appName = appName;
    servers.add(this);
  }

  public void setNewConnectionStrategy(Strategy strategy) {
    newConnectionStrategy = strategy;
  }

  public void setLostConnectionStrategy(Strategy strategy) {
    lostConnectionStrategy = strategy;
  }

  public void setAIC(boolean enabled) {
    aic = enabled;
  }

  /**
   * Connects each device of the list on its own thread, after this call has returned: a device in
   * the device table gets a session (the new-connection strategies run) and then the success
   * callback; any other device gets the failure callback.
   */
  public void connect(List deviceMembers, final AICConnectionAttributes attributes) throws ConnectionException {
    if (!aic)
      throw new ConnectionException("Application-initiated connections are not enabled for " + appName);
    for (Iterator i = deviceMembers.iterator(); i.hasNext();) {
      final String deviceId = i.next().toString();
      Thread t = new Thread("host-aic-" + deviceId) {
        public void run() {
          try {
            Thread.sleep(AIC_CONNECT_DELAY);
          } catch (InterruptedException e) {
          }
          System.err.println("[host] application-initiated connection to " + deviceId
              + " (" + attributes.getDestinationPath() + ")");
          if (Connections.deviceConnect(deviceId) != null)
            attributes.getSuccessCallback().onSuccess(new DeviceID(deviceId));
          else
            attributes.getFailureCallback().onFailure(new DeviceID(deviceId), 1,
                "Device " + deviceId + " is not in the device table");
        }
      };
      t.setDaemon(true);
      t.start();
    }
  }

  public Session getSession(String deviceId) {
    return Connections.getSession(deviceId);
  }

  /** The servers whose application is still mapped in ServerInfo. */
  private static List<StubServer> mapped() {
    List<StubServer> l = new ArrayList<StubServer>();
    for (StubServer s : servers) {
      if (ServerInfo.getInstance().getServer(s.appName) == s)
        l.add(s);
    }
    return l;
  }

  /** Runs the new-connection strategies on the calling thread. */
  static void connectionOpened(StubSession session) {
    Context ctx = new StubContext(session);
    for (StubServer s : mapped())
      run(s.newConnectionStrategy, ctx);
  }

  /** Runs the lost-connection strategies on a new thread. */
  static void connectionLost(StubSession session) {
    final Context ctx = new StubContext(session);
    final List<StubServer> targets = mapped();
    Thread t = new Thread("host-disconnect-" + session.getDeviceIdentifier()) {
      public void run() {
        for (StubServer s : targets)
          StubServer.run(s.lostConnectionStrategy, ctx);
      }
    };
    t.setDaemon(true);
    t.start();
  }

  private static void run(Strategy strategy, Context ctx) {
    if (strategy == null)
      return;
    try {
      strategy.execute(ctx);
    } catch (RuntimeException e) {
      System.err.println("[host] strategy " + strategy.getClass().getName() + " failed for "
          + ctx.getIdentifier() + ": " + e);
      e.printStackTrace();
    }
  }
}
