// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import java.util.List;

/**
 * The "GatewayPersistencyManager" extension: the zigbee networks of the gateways, by gateway device
 * id and node extended address. Bulk names are "bulkSettings", "bulkState", "bulkBindings" and
 * "bulkDescriptors".
 */
public interface GatewayPersistencyManager {
  NetworkNodeFactory getNetworkNodeFactory();

  /** Stores the summaries of these nodes (stamped now); other stored nodes and all bulks stay. */
  void storeNetwork(Gateway gateway, List<ZigbeeNode> nodes);

  /** Every node with its summary (summary true) or with all its bulks too. */
  List<ZigbeeNode> retrieveNetwork(Gateway gateway, boolean summary);

  /** Every node with this bulk. */
  List<ZigbeeNode> retrieveNetwork(Gateway gateway, String bulkName);

  /** The node with key's extended address with this bulk, or null. */
  ZigbeeNode retrieveNode(Gateway gateway, ZigbeeNode key, String bulkName);

  /** Stores only this bulk of the node. */
  void storeNode(Gateway gateway, ZigbeeNode node, String bulkName);

  void removeNodes(Gateway gateway, List<ZigbeeNode> nodes);

  /** Sets the gateway's network id; true when it changed. */
  boolean updateGateway(Gateway gateway);

  void deleteGateways(String deviceId);
}
