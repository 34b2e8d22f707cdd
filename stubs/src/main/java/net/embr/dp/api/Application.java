// Stand-in for the host server, not the real host.
package net.embr.dp.api;

/**
 * A plug-in application. The host calls start() when it loads the plug-in and shutdown() when it
 * unloads it. (No getName() here: the plug-in's own getName() is static.)
 */
public interface Application {
  void start();

  void shutdown();
}
