// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.HashMap;
import java.util.Map;

import net.embr.dp.apisrvint.DDNSClient;
import net.embr.dp.apisrvint.DDNSManager;

/**
 * The "DDNSManager" extension with an in-memory DNS zone (host name to address). Updates answer
 * DNS UPDATE response codes: 0 NOERROR, 8 NXRRSET when a binding to delete does not exist.
 */
public class StubDDNSManager implements DDNSManager {
  private final Map<String, String> zone = new HashMap<String, String>();

  public DDNSClient getDDNSClient(String deviceId) {
    return new Client(deviceId);
  }

  /** The address the host name is bound to, or null. */
  public String lookup(String hostName) {
    synchronized (zone) {
      return zone.get(hostName);
    }
  }

  private class Client implements DDNSClient {
    private final String deviceId;
    private int responseCode = 0;
    private String errorMessage = "";

    Client(String deviceId) {
      this.deviceId = deviceId;
    }

    public boolean isDDNSEnabled() {
      return true;
    }

    public boolean isRemoveOnDisconnect() {
      return true;
    }

    public boolean supersede(String hostName, String ip) {
      synchronized (zone) {
        zone.put(hostName, ip);
      }
      responseCode = 0;
      errorMessage = "";
      System.err.println("[host] DDNS " + deviceId + ": " + hostName + " -> " + ip);
      return true;
    }

    public boolean delete(String hostName, String ip) {
      boolean removed;
      synchronized (zone) {
        removed = ip.equals(zone.get(hostName));
        if (removed)
          zone.remove(hostName);
      }
      if (removed) {
        responseCode = 0;
        errorMessage = "";
        System.err.println("[host] DDNS " + deviceId + ": " + hostName + " -> " + ip + " removed");
      } else {
        responseCode = 8;
        errorMessage = "NXRRSET: " + hostName + " is not bound to " + ip;
      }
      return removed;
    }

    public int getResponseCode() {
      return responseCode;
    }

    public String getErrorMessage() {
      return errorMessage;
    }
  }
}
