// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/** A group operation failed. */
public class GroupManagerException extends Exception {
  public GroupManagerException(String message) {
    super(message);
  }
}
