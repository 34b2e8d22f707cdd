package com.pelviza.dms.aic;

import java.util.ArrayList;
import java.util.List;

import net.embr.dp.api.Server;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.connection.AICConnectionAttributes;
import net.embr.dp.connection.FailureCallback;
import net.embr.dp.connection.SuccessCallback;
import net.embr.protocol.common.ConnectionException;
import net.embr.protocol.common.ConnectionMechanism;
import net.embr.protocol.common.DeviceIdentifier;

/**
 * <p>Supports application-initiated connections (AIC) for testing and use.</p>
 *
 */
public class ApplicationInitiatedConnectionHelper
  implements FailureCallback,
             SuccessCallback
{
  /** Service URL */
  private String path;
  /** Embrane Server */
  private Server server;
  /** Current state of connection initiation attempt */
  private ConnectionState state;
  /** Connection state listener */
  private ConnectionStateListener listener;
  /** Non-null, populated error list (if any) */
  private ArrayList errors;
  /** Amount of time to wait for connection attempt to complete */
  private long timeout;

  /**
   * <p>Constructor.</p>
   * @param path service path
   * @param server Embrane Server
   */
  public ApplicationInitiatedConnectionHelper(String path, Server server)
    {
      this.path = path;
      this.server = server;
      enableAIC();
      // Installs the do-nothing listener so that callbacks never meet a null listener.
      setConnectionStateListener(null);
      AicManager aicManager = AicManager.getInstance();
      timeout = aicManager.getAicConnectionTimeoutProperty();
    }

  /**
   * <p>Enables application-initiated connections for device interaction.</p>
   */
  public void enableAIC(){
    server.setAIC(true);
  }

  /**
   * <p>Sets the connection state listener.
   * If a null listener is passed in, the current listener
   * will be reset to the base listener, which does nothing but prevent
   * a NullPointerException</p>
   * @param listener connection state listener to set
   */
  public void setConnectionStateListener(ConnectionStateListener listener) {
    this.listener = listener;
    
    // Create base listener (that does nothing) if input is invalid.
    if (this.listener == null) {
      this.listener = new ConnectionStateListener() {
        public void connectionStateChanged( ConnectionFailed cf ) {}
        public void connectionStateChanged( ConnectionSuccessful cs ) {}
      };
    }
  }


  /**
   * <p>Attempts to connect to the specified devices.</p>
   * @param deviceMembers list of device members
   * @param connectionMechanism connection mechanism (may be null)
   * @throws ConnectionException if an error occurs initiating the connection
   */
  public void connect(List deviceMembers, ConnectionMechanism connectionMechanism)
    throws ConnectionException
    {
      // The state is reset before the request so that callbacks from an earlier attempt are not
      // mistaken for this one.
      state = new ConnectionRequested();

      String authAttrs = "";
      AICConnectionAttributes attrs = new AICConnectionAttributes(authAttrs);

      attrs.setDestinationPath(path);
      attrs.setFailureCallback(this);
      attrs.setSuccessCallback(this);
      attrs.setConnectionMechanism(connectionMechanism);
      
      // The waiter installs itself as the listener before the request, so that a callback that
      // comes at once is not missed; it passes each callback on to the listener set earlier, which
      // is put back when the wait ends.
      ConnectionWaiter waiter = new ConnectionWaiter();
      try {
        server.connect(deviceMembers, attrs);
        waiter.waitForConnection();
      } finally {
        listener = waiter.previous;
      }
    }

  /**
   * <p>connected</p>
   *
   * @return boolean
   */
  public boolean isConnected()
    {
      //very interesting use of "matches" - note ConnectionState only defines the matches
      // method, and doesn't directly implement equals()
      return state != null && state.matches(new ConnectionSuccessful());
    }

  /**
   * <p>Attempts to connect to the specified list of devices.</p>
   * @param deviceMembers list of device members
   * @throws ConnectionException if an error occurs initiating the connection
   */
  public void connect(List deviceMembers)
    throws ConnectionException
    {
      connect(deviceMembers, (ConnectionMechanism)null);
    }

  /**
   * <p>Attempts to connect to the specified device.</p>
   * @param deviceId device identifier
   * @throws ConnectionException if an error occurs initiating the connection
   */
  public void connect(String deviceId) 
    throws ConnectionException
    {
      List deviceMembers = new ArrayList();
      deviceMembers.add(new DeviceMember(deviceId));
      
      connect(deviceMembers, (ConnectionMechanism)null);
    }

  /**
   * <p>Attempts to connect to the specified device.</p>
   * @param deviceId device identifier
   * @param connectionMechanism connection mechanism
   * @throws ConnectionException if an error occurs initiating the connection
   */
  public void connect(String deviceId, ConnectionMechanism connectionMechanism)
    throws ConnectionException
    {
      List deviceMembers = new ArrayList();
      deviceMembers.add(new DeviceMember(deviceId));
      
      connect(deviceMembers, connectionMechanism);
    }

  /**
   * <p>setState</p>
   *
   * @param newState a {@link com.pelviza.dms.aic.ConnectionState} object.
   */
  private void setState(ConnectionState newState)
    {
      System.out.println("AIC ConnectionState changing from " + state + " to " + newState);
      state = newState;
    }

  /** {@inheritDoc} */
  public void onSuccess(DeviceIdentifier id)
    {
      
      // A successful connection starts inactivity tracking for the device.
      AicManager.getInstance().updateDeviceActivity(id.toString());
      ConnectionSuccessful e = new ConnectionSuccessful();
      setState(e);
      listener.connectionStateChanged(e);
    }

  /** {@inheritDoc} */
  public void onFailure( DeviceIdentifier id, int code, String message)
    {
      String errorMsg = id + " Error[" + code + "]:" + " " + message;
      // The list is created only on the first failure, so getErrors stays null on success.
      if (errors == null) {
        errors = new ArrayList();
      }
      errors.add(errorMsg);
      
      ConnectionFailed e = new ConnectionFailed(errorMsg);
      setState(e);
      listener.connectionStateChanged(e);
    }
  
  /**
   * <p>Returns the list of errors. May be null.</p>
   * @return list of errors, or null.
   */
  public List getErrors() {
    return errors;
  }
  
  /**
   * <p>Clears error collection. Necessary for clients who may re-use instances.
   */
  public void clearErrors() {
    errors = null;
  }
  
  /**
   * <p>Optional call - override the set connection timeout (in ms).
   * @param milliseconds time to wait (overrides the configured value)
   */
  public void setTimeout(long milliseconds) {
    if (milliseconds > 0) {
      this.timeout = milliseconds;
    }
  }

  /**
   * <p>Blocks until a connection state listener is notified of either success or failure</p>
   */
  class ConnectionWaiter implements ConnectionStateListener
  {
    /** Flag indicating connection operation is done */ 
    private volatile boolean done = false;
    /** Listener replaced by this one, told of each callback as well */
    private ConnectionStateListener previous;

    /** 
     * Constructor sets this as listener
     * 
     */
    public ConnectionWaiter() {
      previous = listener;
      setConnectionStateListener(this);
    }
    
    /** Wait for either a failure or success notification */
    public void waitForConnection() throws ConnectionException {
      // Wait up to the configured timeout for either success or failure callback
      long maxTime = System.currentTimeMillis() + timeout; 
      // Polls every 200 ms, so completion is seen up to about 200 ms late.
      while (true){
        if (done) {
          break;
        }
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new ConnectionException("Interrupted while waiting for the connection");
        }
        if (System.currentTimeMillis() > maxTime){
          final String msg = "Request timed out";
          // On timeout the state is set without notifying any listener.
          setState(new ConnectionFailed(msg));
          throw new ConnectionException(msg);
        }
      }
    }

    /**
     * Connection failed.  Break out of loop.
     * @param cf a {@link com.pelviza.dms.aic.ConnectionFailed} object.
     */
    public void connectionStateChanged(ConnectionFailed cf) {
      previous.connectionStateChanged(cf);
      this.done = true;
    }
    
    /**
     * Connection succeeded.  Break out of loop.
     * @param cs a {@link com.pelviza.dms.aic.ConnectionSuccessful} object.
     */
    public void connectionStateChanged(ConnectionSuccessful cs) {
      previous.connectionStateChanged(cs);
      this.done = true;
    }
  }
}
