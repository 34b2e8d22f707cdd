// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** A service of the host (RelationshipManager.getService). */
public class ServiceInfo {
  private final String hostName;
  private final String ipAddress;

  public ServiceInfo(String hostName, String ipAddress) {
    this.hostName = hostName;
    this.ipAddress = ipAddress;
  }

  public String getHostName() {
    return hostName;
  }

  public String getIpAddress() {
    return ipAddress;
  }
}
