// Stand-in for the host server, not the real host.
package net.embr.dp.apicomp.log;

/** Debugging output of an application. */
public class DebugApp extends LogType {

  public DebugApp(Object source) {
    super(source);
  }

  public int getSeverity() {
    return 1;
  }
}
