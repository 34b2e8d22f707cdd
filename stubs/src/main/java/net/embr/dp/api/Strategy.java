// Stand-in for the host server, not the real host.
package net.embr.dp.api;

/** What the host runs when a device connects or its session ends. */
public interface Strategy {
  void execute(Context context);
}
