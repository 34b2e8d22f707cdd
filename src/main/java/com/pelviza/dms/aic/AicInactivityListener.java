/*
 * Callback given the identifier of a device found idle past the inactivity timeout.
 */
package com.pelviza.dms.aic;

public interface AicInactivityListener
{
  public void inactivity(String deviceId);
}
