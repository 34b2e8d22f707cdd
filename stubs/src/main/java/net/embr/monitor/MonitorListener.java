// Stand-in for the host server, not the real host.
package net.embr.monitor;

import java.util.List;

import net.embr.dp.api.Context;
import net.embr.monitor.datapoint.DataPoint;

public interface MonitorListener {
  /** A value arrived for a data point; false stops the data point's actions. */
  boolean receivedValue(Context ctx, DataPoint dataPoint, Object value);

  /** The data points (DataPoint) a connected device reports. */
  void deviceDataPoints(Context ctx, List dataPoints);
}
