// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/** The "LkaManager" extension. */
public interface LkaManager {
  void addListener(LkaUpdateListener listener);
}
