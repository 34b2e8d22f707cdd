// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.HashMap;
import java.util.Map;

import net.embr.dp.api.Logging;
import net.embr.dp.api.Session;
import net.embr.dp.apicomp.log.LogType;
import net.embr.dp.ddi.DDI;
import net.embr.dp.ddi.DeviceDI;
import net.embr.protocol.server.DeviceConnection;
import net.embr.util.log.Log;

/** The session of one connected device, opened by Connections.deviceConnect. */
public class StubSession implements Session {
  private final String deviceId;
  private final Map<String, Object> properties = new HashMap<String, Object>();
  private final DeviceConnection connection;
  private final Logging logging;
  private final DDI ddi;
  private boolean ended = false;

  StubSession(String deviceId) {
    this.deviceId = deviceId;
    this.connection = new DeviceConnection();
    this.logging = new Logging() {
      public void log(String message, LogType type) {
        StubSession.this.log(message, type);
      }
    };
    final DeviceDI deviceDI = new DeviceDI(deviceId);
    this.ddi = new DDI() {
      public DeviceDI getDeviceDI() {
        return deviceDI;
      }
    };
  }

  public String getDeviceIdentifier() {
    return deviceId;
  }

  public Logging getLogging() {
    return logging;
  }

  public void setProperty(String name, Object value) {
    synchronized (properties) {
      properties.put(name, value);
    }
  }

  public Object getProperty(String name) {
    synchronized (properties) {
      return properties.get(name);
    }
  }

  /** Goes to the host's log with the type's source and severity (category 0). */
  public void log(String message, LogType type) {
    Log.log(type.getSource() == null ? this : type.getSource(), "session " + deviceId + ": " + message,
        type.getSeverity(), 0);
  }

  /**
   * Ends the session once: the device is disconnected at once, and the lost-connection strategy
   * runs on another thread.
   */
  public void done() {
    synchronized (this) {
      if (ended)
        return;
      ended = true;
    }
    if (Connections.remove(this)) {
      System.err.println("[host] device " + deviceId + " disconnected");
      StubServer.connectionLost(this);
    }
  }

  public synchronized boolean isEnded() {
    return ended;
  }

  /** The device type in the host's device table. */
  public String getDeviceType() {
    return HostData.deviceType(deviceId);
  }

  public Object getConnector(String name) {
    if ("connector_ddi".equals(name))
      return ddi;
    return null;
  }

  /** The connection whose traffic this session counts. */
  public DeviceConnection getDeviceConnection() {
    return connection;
  }
}
