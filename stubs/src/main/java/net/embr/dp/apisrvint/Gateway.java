// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/** A zigbee gateway: the device that concentrates a zigbee network, and that network's id. */
public interface Gateway {
  String getDeviceId();

  String getNetworkId();
}
