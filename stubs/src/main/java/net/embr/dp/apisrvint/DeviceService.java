// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import java.util.Map;

/** The "DeviceService" extension: device properties for other plug-ins. */
public interface DeviceService {
  String getProperty(String deviceId, String propertyName);

  Map<String, String> getProperties(String deviceId, boolean all);
}
