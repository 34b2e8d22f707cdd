// Stand-in for the host server, not the real host.
package net.embr.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Notification;

import net.embr.dp.api.Context;
import net.embr.monitor.action.BaseDataPointAction;
import net.embr.monitor.datapoint.DataPoint;
import net.embr.monitor.filter.FilterOutput;
import net.embr.stub.SimulatedDevice;

/**
 * Watches the data points of connected devices for one application. execute(ctx) hands the
 * device's data points to the listener, then runs the actions registered for each data point with
 * the value the device reports.
 */
public class Monitor {
  private final String name;
  private MonitorListener listener;
  /** Data point name to its actions, by action name (adding an action of the same name replaces it). */
  private final Map<String, Map<String, BaseDataPointAction>> actions =
      new HashMap<String, Map<String, BaseDataPointAction>>();
  private long sequence = 0;

  public Monitor(String name) {
    this.name = name;
  }

  public void setListener(MonitorListener listener) {
    this.listener = listener;
  }

  public void addAction(String dataPointName, BaseDataPointAction action, int flags) {
    synchronized (actions) {
      Map<String, BaseDataPointAction> m = actions.get(dataPointName);
      if (m == null) {
        m = new LinkedHashMap<String, BaseDataPointAction>();
        actions.put(dataPointName, m);
      }
      m.put(action.getName(), action);
    }
  }

  /** Called when a device connects. */
  public void execute(Context ctx) {
    String deviceId = ctx.getIdentifier().toString();
    List<DataPoint> points = new ArrayList<DataPoint>();
    for (Map.Entry<String, String> e : SimulatedDevice.get(deviceId).dataPoints().entrySet())
      points.add(new DataPoint(e.getKey(), e.getValue()));
    if (listener != null)
      listener.deviceDataPoints(ctx, points);
    for (DataPoint dp : points) {
      List<BaseDataPointAction> todo;
      synchronized (actions) {
        Map<String, BaseDataPointAction> m = actions.get(dp.getName());
        if (m == null)
          continue;
        todo = new ArrayList<BaseDataPointAction>(m.values());
      }
      if (listener != null && !listener.receivedValue(ctx, dp, dp.getValue()))
        continue;
      for (BaseDataPointAction a : todo) {
        Notification n;
        synchronized (this) {
          n = new Notification("monitor.datapoint.value", this, ++sequence, dp.getName() + " of " + deviceId);
        }
        n.setUserData(new FilterOutput(dp.getName(), dp.getValue(), deviceId));
        try {
          a.execute(n, ctx);
        } catch (RuntimeException ex) {
          System.err.println("[host] monitor " + name + ": action " + a.getName() + " failed: " + ex);
        }
      }
    }
  }
}
