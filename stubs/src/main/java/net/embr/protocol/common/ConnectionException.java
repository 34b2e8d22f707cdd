// Stand-in for the host server, not the real host.
package net.embr.protocol.common;

public class ConnectionException extends Exception {
  public ConnectionException(String message) {
    super(message);
  }
}
