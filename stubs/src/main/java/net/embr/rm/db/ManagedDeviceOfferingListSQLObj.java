// Stand-in for the host server, not the real host.
package net.embr.rm.db;

import java.util.ArrayList;
import java.util.List;

/** The query for the rows of the devices of a list, in the list's order. */
public class ManagedDeviceOfferingListSQLObj extends ManagedDeviceOfferingSQLObj {
  private List ids = new ArrayList();

  public ManagedDeviceOfferingListSQLObj() {
  }

  /** The device ids (String). */
  public void setIdList(List ids) {
    this.ids = ids;
  }

  public List<String> selectIds() {
    List<String> l = new ArrayList<String>();
    for (Object id : ids)
      l.add((String) id);
    return l;
  }
}
