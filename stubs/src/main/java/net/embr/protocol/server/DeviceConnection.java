// Stand-in for the host server, not the real host.
package net.embr.protocol.server;

/** The live connection of one device session. */
public class DeviceConnection {
  private final TrafficReport trafficReport = new TrafficReport();

  public TrafficReport getTrafficReport() { return trafficReport; }
}
