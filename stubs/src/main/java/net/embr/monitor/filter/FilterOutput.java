// Stand-in for the host server, not the real host.
package net.embr.monitor.filter;

/** What a data-point action is told: which data point of which device has which new value. */
public class FilterOutput {
  private final Object dataPointName;
  private final Object newValue;
  private final String resourceID;

  public FilterOutput(Object dataPointName, Object newValue, String resourceID) {
    this.dataPointName = dataPointName;
    this.newValue = newValue;
    this.resourceID = resourceID;
  }

  public Object getDataPointName() {
    return dataPointName;
  }

  public Object getNewValue() {
    return newValue;
  }

  /** The device id. */
  public String getResourceID() {
    return resourceID;
  }
}
