// Stand-in for the host server, not the real host.
package net.embr.dp.apicomp.log;

/** A minor problem. */
public class MinorLog extends LogType {

  public MinorLog(Object source) {
    super(source);
  }

  public int getSeverity() {
    return 4;
  }
}
