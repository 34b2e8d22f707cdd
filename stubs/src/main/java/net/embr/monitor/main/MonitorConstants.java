// Stand-in for the host server, not the real host.
package net.embr.monitor.main;

/** Constants of the monitoring framework (none used by the plug-in). */
public interface MonitorConstants {
}
