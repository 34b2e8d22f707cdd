/*
 * Successful connection state with no fields, so any successful instance matches any other.
 */
package com.pelviza.dms.aic;

public class ConnectionSuccessful
  implements ConnectionState
{
  /** {@inheritDoc} */
  public boolean matches(ConnectionState theOther)
    {
      return theOther instanceof ConnectionSuccessful;
    }
  
  /** {@inheritDoc} */
  public String toString()
    {
      return "ConnectionState: successful";
    }
}
