// Stand-in for the host server, not the real host.
package net.embr.dp.edpapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.embr.stub.SimulatedDevice;
import net.embr.stub.StubSession;

/**
 * One RCI exchange: the request written to the output stream goes to the device when the reply is
 * asked for, and the bytes both ways count as traffic of the session's connection.
 */
public class EdpRCIConnection {
  private final StubSession session;
  private final SimulatedDevice device;
  private final ByteArrayOutputStream request = new ByteArrayOutputStream();
  private boolean tracing;

  EdpRCIConnection(StubSession session, SimulatedDevice device) {
    this.session = session;
    this.device = device;
  }

  public void setTracing(boolean tracing) {
    this.tracing = tracing;
  }

  /** The device answers at once, so the timeout (ms) is never reached. */
  public void setTimeout(long timeout) {
  }

  /** Nothing leaves the process, so there is nothing to compress. */
  public void enableCompression() {
  }

  public OutputStream getOutputStream() {
    return request;
  }

  /** Sends the request written so far to the device and returns its reply. */
  public InputStream getInputStream() throws IOException {
    if (session.isEnded())
      throw new IOException("Device " + session.getDeviceIdentifier() + " is not connected");
    byte[] req = request.toByteArray();
    session.getDeviceConnection().getTrafficReport().addBytesOut(req.length);
    byte[] reply = device.handle(req);
    session.getDeviceConnection().getTrafficReport().addBytesIn(reply.length);
    if (tracing) {
      System.err.println("[host] RCI to " + session.getDeviceIdentifier() + ": " + new String(req, "UTF-8"));
      System.err.println("[host] RCI from " + session.getDeviceIdentifier() + ": " + new String(reply, "UTF-8"));
    }
    return new ByteArrayInputStream(reply);
  }
}
