// Stand-in for the host server, not the real host.
package net.embr.protocol.server;

import java.util.concurrent.atomic.AtomicLong;

/** Bytes that crossed one device connection, counted from the connection's start. */
public class TrafficReport {
  private final AtomicLong bytesIn = new AtomicLong();
  private final AtomicLong bytesOut = new AtomicLong();

  /** Bytes received from the device. */
  public long getBytesIn() { return bytesIn.get(); }

  /** Bytes sent to the device. */
  public long getBytesOut() { return bytesOut.get(); }

  public void addBytesIn(long n) { bytesIn.addAndGet(n); }

  public void addBytesOut(long n) { bytesOut.addAndGet(n); }
}
