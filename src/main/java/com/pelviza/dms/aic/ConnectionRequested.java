package com.pelviza.dms.aic;

/**
 * <p>The connection state when first requesting a connection..</p>	
 *
 */
public class ConnectionRequested
  implements ConnectionState
{
  /** {@inheritDoc} */
  public boolean matches(ConnectionState theOther)
    {
      // Matches on type alone, so every requested state matches any other requested state.
      return theOther instanceof ConnectionRequested;
    }
  
  /** {@inheritDoc} */
  public String toString()
    {
      return "ConnectionState: requested";
    }
}
