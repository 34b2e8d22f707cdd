// Stand-in for the host server, not the real host.
package net.embr.dp.apicomp.log;

/**
 * The level of a session log entry, with the object that logs it. Severity codes are those of
 * net.embr.util.log.Log: 1 debug, 2 info, 4 minor, 8 major.
 */
public abstract class LogType {
  private final Object source;

  protected LogType(Object source) {
    this.source = source;
  }

  public Object getSource() {
    return source;
  }

  public abstract int getSeverity();
}
