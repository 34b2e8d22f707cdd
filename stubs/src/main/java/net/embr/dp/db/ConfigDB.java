// Stand-in for the host server, not the real host.
package net.embr.dp.db;

/** The host's configuration database. Every instance sees the same tables. */
public class ConfigDB {
  public AdministratorTable administrator = new AdministratorTable();
  public StatMessageTable statMessage = new StatMessageTable();

  public ConfigDB() {
  }
}
