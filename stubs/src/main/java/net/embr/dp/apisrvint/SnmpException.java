// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

public class SnmpException extends Exception {
  public SnmpException(String message) {
    super(message);
  }
}
