// Stand-in for the host server, not the real host.
package net.embr.rm.facade;

/** The offering is not known; the message is the offering. */
public class UnknownOfferingException extends Exception {
  public UnknownOfferingException(String message) {
    super(message);
  }
}
