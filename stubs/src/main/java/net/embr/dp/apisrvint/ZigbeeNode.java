// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import java.util.Date;

/** One node of a zigbee network: its discover summary and four stored bulks. */
public interface ZigbeeNode {
  void setSummary(boolean summary);

  /** When the host last stored the node's summary. */
  Date getLastUpdated();

  String getExtAddr();
  void setExtAddr(String value);

  String getMfgId();
  void setMfgId(String value);

  String getNetAddr();
  void setNetAddr(String value);

  String getNodeId();
  void setNodeId(String value);

  String getParentAddr();
  void setParentAddr(String value);

  String getProfileId();
  void setProfileId(String value);

  String getNodeType();
  void setNodeType(String value);

  String getDeviceType();
  void setDeviceType(String value);

  Object getBulkBindings();
  void setBulkBindings(Object value);

  Object getBulkDescriptors();
  void setBulkDescriptors(Object value);

  Object getBulkSettings();
  void setBulkSettings(Object value);

  Object getBulkState();
  void setBulkState(Object value);
}
