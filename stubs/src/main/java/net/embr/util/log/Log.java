// Stand-in for the host server, not the real host.
package net.embr.util.log;

/**
 * The host's log. Prints each entry to System.err with its severity (8 major, 4 minor, 2 info,
 * 1 debug) and category.
 */
public class Log {
  public static void log(Object source, String message, int severity, int category) {
    print(source, message, severity, category, null);
  }

  public static void log(Object source, Throwable t, int severity, int category) {
    print(source, String.valueOf(t), severity, category, t);
  }

  /** An exception logged without a level counts as minor. */
  public static void log(Object source, Throwable t) {
    log(source, t, 4, 0);
  }

  private static void print(Object source, String message, int severity, int category, Throwable t) {
    String from = source == null ? "-"
        : (source instanceof Class ? ((Class) source).getName() : source.getClass().getName());
    synchronized (System.err) {
      System.err.println("[host log] " + severityName(severity) + " cat=" + category + " " + from + ": " + message);
      if (t != null)
        t.printStackTrace();
    }
  }

  private static String severityName(int severity) {
    switch (severity) {
      case 8: return "MAJOR";
      case 4: return "MINOR";
      case 2: return "INFO";
      case 1: return "DEBUG";
      default: return "SEVERITY-" + severity;
    }
  }
}
