// Stand-in for the host server, not the real host.
package net.embr.util.db;

import java.io.Serializable;

/** A binary value of a persistent object. */
public class ByteArrayBlob implements Serializable {
  private static final long serialVersionUID = 1L;

  private final byte[] bytes;

  public ByteArrayBlob(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }
}
