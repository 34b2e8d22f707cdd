// Stand-in for the host server, not the real host.
package net.embr.dp.api;

import net.embr.dp.apicomp.log.LogType;

/** One connected device. */
public interface Session {
  String getDeviceIdentifier();

  Logging getLogging();

  void setProperty(String name, Object value);

  /** null when unset. */
  Object getProperty(String name);

  void log(String message, LogType type);

  /** Ends the session: the device is disconnected and the lost-connection strategy runs. */
  void done();

  String getDeviceType();

  /** "connector_ddi" gives the session's DDI; other names give null. */
  Object getConnector(String name);
}
