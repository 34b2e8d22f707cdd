// Stand-in for the host server, not the real host.
package net.embr.dp.api;

/** A plug-in told when every plug-in of the host has been started. */
public interface PluginModule {
  void pluginsLoaded();
}
