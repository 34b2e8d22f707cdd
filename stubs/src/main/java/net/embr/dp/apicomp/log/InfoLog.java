// Stand-in for the host server, not the real host.
package net.embr.dp.apicomp.log;

/** Information. */
public class InfoLog extends LogType {
  public InfoLog() {
    super(null);
  }

  public InfoLog(Object source) {
    super(source);
  }

  public int getSeverity() {
    return 2;
  }
}
