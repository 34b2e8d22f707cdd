// Stand-in for the host server, not the real host.
package net.embr.dp.api;

/** Marker for objects other plug-ins reach through ServerInfo.getExtension. */
public interface Extension {
}
