// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/** The "DDNSManager" extension. */
public interface DDNSManager {
  /** null when the device has no DDNS client. */
  DDNSClient getDDNSClient(String deviceId);
}
