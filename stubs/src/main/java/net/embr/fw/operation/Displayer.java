// Stand-in for the host server, not the real host.
package net.embr.fw.operation;

import net.embr.dp.ddi.DeviceDI;

/** Shows the progress of a firmware operation (printed). */
public class Displayer {
  private final DeviceDI device;

  public Displayer(DeviceDI device) {
    this.device = device;
  }

  public void show(String message) {
    System.err.println("[host] firmware " + device + ": " + message);
  }
}
