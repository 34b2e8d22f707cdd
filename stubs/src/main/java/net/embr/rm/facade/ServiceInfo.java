// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** A service of the host (RelationshipManager.getService). */
public interface ServiceInfo {
  String getHostName();

  String getIpAddress();
}
