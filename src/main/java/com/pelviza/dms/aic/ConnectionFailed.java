/*
 * Failed connection state that carries an error message; the no-argument form uses an empty
 * message.
 */
package com.pelviza.dms.aic;

public class ConnectionFailed implements ConnectionState {

  private String message;
  
  public ConnectionFailed() {
    this("");
  }
  
  public ConnectionFailed(String message) {
    this.message = message;
  }
  
  /**
   * Any failed state matches, whatever its message.
   */
  public boolean matches( ConnectionState other )
  {
    return (other instanceof ConnectionFailed);
  }

  public String toString() {
    return "ConnectionState: failed: " + message;
  }
}
