// Stand-in for the host server, not the real host.
package net.embr.dp.api;

import net.embr.dp.apicomp.log.LogType;

public interface Logging {
  void log(String message, LogType type);
}
