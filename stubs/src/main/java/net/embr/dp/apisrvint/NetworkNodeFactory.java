// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/** Makes network node objects by simple class name ("ZigbeeNode"). */
public interface NetworkNodeFactory {
  Object create(String simpleClassName);
}
