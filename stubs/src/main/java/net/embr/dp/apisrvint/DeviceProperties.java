// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import java.util.List;

/** Named string properties of one device. */
public interface DeviceProperties {
  String getProperty(String name);

  void getPropertyNames(List names);
}
