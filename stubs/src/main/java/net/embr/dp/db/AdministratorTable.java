// Stand-in for the host server, not the real host.
package net.embr.dp.db;

import java.util.List;

import net.embr.stub.HostData;

/** The administrator table of the ConfigDB: the administrators of the host's data file. */
public class AdministratorTable {
  /** The Administrators. */
  public List getList() {
    return HostData.administrators();
  }
}
