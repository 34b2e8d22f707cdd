package com.pelviza.dms.operation;

import java.io.Serializable;

/**
 * What is kept on a device session (property "devmgmtservices.session.info") after a successful
 * DDNS update, so that the name-address binding can be removed on disconnect.
 */
public class SessionInfo implements Serializable
{
  /**
   * Kept fixed so stored sessions still deserialize after compatible changes to this class.
   */
  private static final long serialVersionUID = 1L;

  private String hostName;

  /**
   * The address bound to hostName by the DDNS update.
   */
  private String ipAddress;

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }
}
