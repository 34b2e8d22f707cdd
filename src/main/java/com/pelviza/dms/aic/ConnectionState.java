/*
 * Connection state whose matches method compares kinds of state, not fields or identity.
 */
package com.pelviza.dms.aic;

public interface ConnectionState
{
  public boolean matches(ConnectionState theOther);
}
