// Stand-in for the host server, not the real host.
package net.embr.util.db;

import net.embr.dp.db.ConfigDB;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.stub.HostData;

/** A table of the ConfigDB; the stand-in has the managed device table, over the device table. */
public class Table2 {
  public Table2(ConfigDB db, Object tableDefinition) {
  }

  /** A new ManagedDeviceOffering of the device's row; null when the device is not in the table. */
  public Object get(String deviceId) {
    HostData.Device d = HostData.record(deviceId);
    if (d == null)
      return null;
    int status = d.getStatus();
    return new ManagedDeviceOffering(d, null, status & 1, status & 2);
  }
}
