// Stand-in for the host server, not the real host.
package net.embr.rm.db;

import java.util.Date;

import net.embr.dp.apisrvint.ManagedDevice;
import net.embr.stub.HostData;

/**
 * A snapshot of one row of the managed device table. Status bits: 1 = restricted, 2 = connected.
 */
public class ManagedDeviceOffering implements ManagedDevice {
  private final String deviceID;
  private final String deviceType;
  private final String lka;
  private final String hostName;
  private final String globalIP;
  private final Date lastUsed;
  private final boolean restricted;
  private boolean connected;

  /**
   * The row of the device md names: restricted when restrictedBit is non-zero, connected when
   * connectedBit is; the other columns come from the device table. (The stand-in does not use
   * the offering argument.)
   */
  public ManagedDeviceOffering(ManagedDevice md, String offering, int restrictedBit, int connectedBit) {
    this.deviceID = md.getDeviceID();
    this.restricted = restrictedBit != 0;
    this.connected = connectedBit != 0;
    HostData.Device d = HostData.record(deviceID);
    this.deviceType = d == null ? "" : d.getType();
    this.lka = d == null ? "" : d.getLastKnownAddress();
    this.hostName = d == null ? "" : d.getHostName();
    this.globalIP = d == null ? "" : d.getGlobalIP();
    this.lastUsed = d == null ? null : d.getLastUsed();
  }

  public int getStatus() {
    return (restricted ? 1 : 0) | (connected ? 2 : 0);
  }

  public String getDeviceID() {
    return deviceID;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public boolean isConnected() {
    return connected;
  }

  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  /** null when the device was never seen connected. */
  public Date getLastUsed() {
    return lastUsed;
  }

  public String getLKA() {
    return lka;
  }

  public boolean getRestricted() {
    return restricted;
  }

  public String getHostName() {
    return hostName;
  }

  public String getGlobalIP() {
    return globalIP;
  }
}
