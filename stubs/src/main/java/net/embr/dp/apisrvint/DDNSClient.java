// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/** Updates the DNS binding of one device's host name. */
public interface DDNSClient {
  boolean isDDNSEnabled();

  /** Replaces whatever the name is bound to by ip. */
  boolean supersede(String hostName, String ip);

  /** The response code of the last update. */
  int getResponseCode();

  String getErrorMessage();

  boolean isRemoveOnDisconnect();

  boolean delete(String hostName, String ip);
}
