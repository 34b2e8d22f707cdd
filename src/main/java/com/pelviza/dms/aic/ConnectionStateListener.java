package com.pelviza.dms.aic;

/**
 * <p>Implemented by classes wanting to<br>
 * be notified that a connection request<br>
 * has succeeded or failed.</p>
 *
 */
public interface ConnectionStateListener {
  /** Connection failed (without exception) 
   * @param cf a {@link com.pelviza.dms.aic.ConnectionFailed} object.
   */
  public void connectionStateChanged( ConnectionFailed cf );
  
  /** Connection succeeded 
   * @param cs a {@link com.pelviza.dms.aic.ConnectionSuccessful} object.
   */
  public void connectionStateChanged( ConnectionSuccessful cs );
}
