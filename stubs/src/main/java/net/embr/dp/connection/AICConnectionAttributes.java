// Stand-in for the host server, not the real host.
package net.embr.dp.connection;

import net.embr.protocol.common.ConnectionMechanism;

/** What an application-initiated connection request carries. */
public class AICConnectionAttributes {
  private String destinationPath;
  private FailureCallback failureCallback;
  private SuccessCallback successCallback;

  public AICConnectionAttributes(String authAttributes) {
  }

  public String getDestinationPath() { return destinationPath; }
  public void setDestinationPath(String destinationPath) { this.destinationPath = destinationPath; }

  public FailureCallback getFailureCallback() { return failureCallback; }
  public void setFailureCallback(FailureCallback failureCallback) { this.failureCallback = failureCallback; }

  public SuccessCallback getSuccessCallback() { return successCallback; }
  public void setSuccessCallback(SuccessCallback successCallback) { this.successCallback = successCallback; }

  /** The stand-in has one way to reach a device, so the mechanism is not used. */
  public void setConnectionMechanism(ConnectionMechanism connectionMechanism) { }
}
