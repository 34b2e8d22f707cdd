// Stand-in for the host server, not the real host.
package net.embr.rm.db;

import java.util.List;

import net.embr.stub.HostData;
import net.embr.util.db.SQLObj;

/** The query for every row of the managed device table. */
public class ManagedDeviceOfferingSQLObj extends SQLObj {
  public ManagedDeviceOfferingSQLObj() {
  }

  public List<String> selectIds() {
    return HostData.deviceIds();
  }
}
