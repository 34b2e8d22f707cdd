// Stand-in for the host server, not the real host.
package net.embr.monitor.datapoint;

/** One value a device reports. */
public class DataPoint {
  private final String name;
  private final Object value;

  public DataPoint(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }
}
