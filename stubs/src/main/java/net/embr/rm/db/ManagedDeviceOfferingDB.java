// Stand-in for the host server, not the real host.
package net.embr.rm.db;

/** The definition of the managed device table (for Table2). */
public class ManagedDeviceOfferingDB {
  public ManagedDeviceOfferingDB() {
  }
}
