// Stand-in for the host server, not the real host.
package net.embr.fw.application;

public class ImageUnavailableException extends Exception {
  public ImageUnavailableException(String message) {
    super(message);
  }
}
