// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.embr.dp.apisrvint.Gateway;
import net.embr.dp.apisrvint.GatewayPersistencyManager;
import net.embr.dp.apisrvint.NetworkNodeFactory;
import net.embr.dp.apisrvint.ZigbeeNode;

/**
 * The "GatewayPersistencyManager" extension, in memory: per gateway device id its network id and
 * its nodes by extended address, in the order they were first stored. Callers get copies of the
 * stored nodes (the bulk objects themselves are shared).
 */
public class StubGatewayPersistencyManager implements GatewayPersistencyManager {

  private static class Network {
    String networkId;
    final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
  }

  private final Map<String, Network> gateways = new HashMap<String, Network>();

  private final NetworkNodeFactory factory = new NetworkNodeFactory() {
    public Object create(String simpleClassName) {
      if (!"ZigbeeNode".equals(simpleClassName))
        throw new IllegalArgumentException("No network node class " + simpleClassName);
      return new Node();
    }
  };

  public NetworkNodeFactory getNetworkNodeFactory() {
    return factory;
  }

  public synchronized void storeNetwork(Gateway gateway, List<ZigbeeNode> nodes) {
    Network net = network(gateway);
    Date now = new Date();
    for (ZigbeeNode n : nodes) {
      Node stored = net.nodes.get(n.getExtAddr());
      if (stored == null) {
        stored = new Node();
        net.nodes.put(n.getExtAddr(), stored);
      }
      stored.copySummary(n);
      stored.lastUpdated = now;
    }
  }

  public synchronized List<ZigbeeNode> retrieveNetwork(Gateway gateway, boolean summary) {
    List<ZigbeeNode> l = new ArrayList<ZigbeeNode>();
    Network net = gateways.get(gateway.getDeviceId());
    if (net != null) {
      for (Node stored : net.nodes.values()) {
        Node n = stored.summaryCopy();
        if (!summary) {
          for (String bulk : Node.BULKS)
            n.setBulk(bulk, stored.getBulk(bulk));
        }
        l.add(n);
      }
    }
    return l;
  }

  public synchronized List<ZigbeeNode> retrieveNetwork(Gateway gateway, String bulkName) {
    List<ZigbeeNode> l = new ArrayList<ZigbeeNode>();
    Network net = gateways.get(gateway.getDeviceId());
    if (net != null) {
      for (Node stored : net.nodes.values()) {
        Node n = stored.summaryCopy();
        n.setBulk(bulkName, stored.getBulk(bulkName));
        l.add(n);
      }
    }
    return l;
  }

  public synchronized ZigbeeNode retrieveNode(Gateway gateway, ZigbeeNode key, String bulkName) {
    Network net = gateways.get(gateway.getDeviceId());
    Node stored = net == null ? null : net.nodes.get(key.getExtAddr());
    if (stored == null)
      return null;
    Node n = stored.summaryCopy();
    n.setBulk(bulkName, stored.getBulk(bulkName));
    return n;
  }

  public synchronized void storeNode(Gateway gateway, ZigbeeNode node, String bulkName) {
    Network net = network(gateway);
    Node stored = net.nodes.get(node.getExtAddr());
    if (stored == null) {
      stored = new Node();
      stored.copySummary(node);
      stored.lastUpdated = new Date();
      net.nodes.put(node.getExtAddr(), stored);
    }
    stored.setBulk(bulkName, Node.getBulk(node, bulkName));
  }

  public synchronized void removeNodes(Gateway gateway, List<ZigbeeNode> nodes) {
    Network net = gateways.get(gateway.getDeviceId());
    if (net == null)
      return;
    for (ZigbeeNode n : nodes)
      net.nodes.remove(n.getExtAddr());
  }

  public synchronized boolean updateGateway(Gateway gateway) {
    Network net = gateways.computeIfAbsent(gateway.getDeviceId(), k -> new Network());
    String id = gateway.getNetworkId();
    boolean changed = id == null ? net.networkId != null : !id.equals(net.networkId);
    net.networkId = id;
    return changed;
  }

  public synchronized void deleteGateways(String deviceId) {
    gateways.remove(deviceId);
  }

  /** The gateway's record, made on first use with the gateway's network id. */
  private Network network(Gateway gateway) {
    Network net = gateways.computeIfAbsent(gateway.getDeviceId(), k -> new Network());
    if (net.networkId == null)
      net.networkId = gateway.getNetworkId();
    return net;
  }

  /** The ZigbeeNode the factory makes. */
  public static class Node implements ZigbeeNode {
    static final String[] BULKS = {"bulkSettings", "bulkState", "bulkBindings", "bulkDescriptors"};

    private Date lastUpdated;
    private String extAddr, mfgId, netAddr, nodeId, parentAddr, profileId, nodeType, deviceType;
    private Object bulkBindings, bulkDescriptors, bulkSettings, bulkState;

    public void setSummary(boolean summary) { }
    public Date getLastUpdated() { return lastUpdated; }

    public String getExtAddr() { return extAddr; }
    public void setExtAddr(String value) { extAddr = value; }
    public String getMfgId() { return mfgId; }
    public void setMfgId(String value) { mfgId = value; }
    public String getNetAddr() { return netAddr; }
    public void setNetAddr(String value) { netAddr = value; }
    public String getNodeId() { return nodeId; }
    public void setNodeId(String value) { nodeId = value; }
    public String getParentAddr() { return parentAddr; }
    public void setParentAddr(String value) { parentAddr = value; }
    public String getProfileId() { return profileId; }
    public void setProfileId(String value) { profileId = value; }
    public String getNodeType() { return nodeType; }
    public void setNodeType(String value) { nodeType = value; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String value) { deviceType = value; }

    public Object getBulkBindings() { return bulkBindings; }
    public void setBulkBindings(Object value) { bulkBindings = value; }
    public Object getBulkDescriptors() { return bulkDescriptors; }
    public void setBulkDescriptors(Object value) { bulkDescriptors = value; }
    public Object getBulkSettings() { return bulkSettings; }
    public void setBulkSettings(Object value) { bulkSettings = value; }
    public Object getBulkState() { return bulkState; }
    public void setBulkState(Object value) { bulkState = value; }

    void copySummary(ZigbeeNode n) {
      extAddr = n.getExtAddr();
      mfgId = n.getMfgId();
      netAddr = n.getNetAddr();
      nodeId = n.getNodeId();
      parentAddr = n.getParentAddr();
      profileId = n.getProfileId();
      nodeType = n.getNodeType();
      deviceType = n.getDeviceType();
    }

    Node summaryCopy() {
      Node n = new Node();
      n.copySummary(this);
      n.lastUpdated = lastUpdated;
      return n;
    }

    Object getBulk(String bulkName) {
      return getBulk(this, bulkName);
    }

    static Object getBulk(ZigbeeNode n, String bulkName) {
      if ("bulkSettings".equals(bulkName)) return n.getBulkSettings();
      if ("bulkState".equals(bulkName)) return n.getBulkState();
      if ("bulkBindings".equals(bulkName)) return n.getBulkBindings();
      if ("bulkDescriptors".equals(bulkName)) return n.getBulkDescriptors();
      throw new IllegalArgumentException("No bulk " + bulkName);
    }

    void setBulk(String bulkName, Object value) {
      if ("bulkSettings".equals(bulkName)) bulkSettings = value;
      else if ("bulkState".equals(bulkName)) bulkState = value;
      else if ("bulkBindings".equals(bulkName)) bulkBindings = value;
      else if ("bulkDescriptors".equals(bulkName)) bulkDescriptors = value;
      else throw new IllegalArgumentException("No bulk " + bulkName);
    }
  }
}
