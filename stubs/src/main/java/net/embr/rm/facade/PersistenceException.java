// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** The device table could not be read or written. */
public class PersistenceException extends Exception {
  public PersistenceException(String message) {
    super(message);
  }
}
