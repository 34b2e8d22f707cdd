// Stand-in for the host server, not the real host.
package net.embr.dp.ddi;

/** The device-display connector of a session ("connector_ddi"). */
public interface DDI {
  DeviceDI getDeviceDI();
}
