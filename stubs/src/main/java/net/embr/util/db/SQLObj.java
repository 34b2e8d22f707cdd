// Stand-in for the host server, not the real host.
package net.embr.util.db;

import java.util.List;

/** A query on a table: it selects the keys (device ids) of the rows it matches. */
public abstract class SQLObj {
  public abstract List<String> selectIds();
}
