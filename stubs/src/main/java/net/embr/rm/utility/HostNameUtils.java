// Stand-in for the host server, not the real host.
package net.embr.rm.utility;

import java.util.HashMap;
import java.util.Map;

/** The host's cache of device host names (host name -> device id). "" is never a host name. */
public class HostNameUtils {
  private static final Map<String, String> hostNames = new HashMap<String, String>();

  public static synchronized void removeDeviceHostName(String hostName) {
    if (hostName != null && hostName.length() > 0)
      hostNames.remove(hostName);
  }

  public static synchronized boolean isDuplicate(String hostName) {
    return hostName != null && hostName.length() > 0 && hostNames.containsKey(hostName);
  }

  public static synchronized void addDeviceHostName(String deviceId, String hostName) {
    if (hostName != null && hostName.length() > 0)
      hostNames.put(hostName, deviceId);
  }

  /** Empties the cache (the host reloads its tables). */
  public static synchronized void clear() {
    hostNames.clear();
  }
}
