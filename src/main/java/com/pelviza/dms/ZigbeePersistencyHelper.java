package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RciCommandError;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.Gateway;
import net.embr.dp.apisrvint.GatewayPersistencyManager;
import net.embr.dp.apisrvint.ZigbeeNode;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class is used to persist 
 * <br>ZigbeeNode attributes and elements in a 
 * <br>GatewayPersistencyManager.
 */
public class ZigbeePersistencyHelper {
  /**
   * The persistency manager is used to hold the nodes found on the 
   * <br>zigbee network.
   */
  protected GatewayPersistencyManager gpm = null;

  /**
   * A representation of the zigbee gateway, which is a concentrator 
   * <br>that knows about the zigbee network.
   */
  private Gateway gateway = null;

  /**
   * Construct a new persistency helper with a gateway persistency 
   * <br>manager from the plugin.
   */
  public ZigbeePersistencyHelper () {
    // Try to get the Gateway Persistency Manager from ServerInfo.
    gpm = getGatewayPersistencyManager();
  }

  /**
   * This command stores information describing all the devices found 
   * <br>in the zigbee network to the gateway persitency manager.
   * <br>
   * <br>Stores all the zigbee nodes in the given command's 
   * <br>result only so its caller does not have it known about 
   * <br>the gateway persistency manager.
   * 
   * @param doCommand
   * <br>The do command that was executed.  The node data for this 
   * <br>command are stored to the gateway persistency manager.
   */
  public void persistDiscover (RCIDeviceDoCommand doCommand) {
    // Check the parameters.
    if (assertPersistencyManagerNotPresent(doCommand)) return;
    // A command with errors or an empty result is skipped, so a failed device call never
    // overwrites the cached network.
    if (doCommand.hasErrors()) return;
    // An empty result also ends the call before the gateway is refreshed.
    if (doCommand.getResultData().getChildCount() <= 0) return;

    // Refresh the do command data.
    refreshCommandAttributes(doCommand);

    // Find the discover element.
    KvpNode kvps = doCommand.getResultData();
    // The discover element may sit anywhere in the result tree, so a depth-first search is used
    // and the first match wins. When no discover element is found, nothing is stored, not even the
    // stats.
    kvps = findTag(kvps, "discover");
    if (kvps != null) {
      // Build a list of ZigbeeNodes.
      List<ZigbeeNode> nodes = new ArrayList<ZigbeeNode>();

      // Build a list of child device elements.
      ArrayList<KvpNode> children = new ArrayList<KvpNode>();
      kvps.getChildren("device", children);

      // Store the discover statistics.
      GatewayDiscoverStats gds = new GatewayDiscoverStats(gateway);
      // The stats hold the count of device elements in this result, counted before any of them is
      // copied. For example, a discover that returns five devices records five, even if some of
      // them have empty tags.
      gds.setDiscovered(children.size());
      // The stats are stored before the network, so their last time is never later than the last
      // updated time of the nodes stored just after. This keeps the nodes from this pass marked as
      // found by doDiscover.
      gds.store(true);

      // For each node...
      for (KvpNode node : children) {
        // Create a ZigbeeNode.
        ZigbeeNode zNode = 
            (ZigbeeNode) 
            gpm.getNetworkNodeFactory().create(ZigbeeNode.class.getSimpleName());

        // Mark this as a summary node.
        zNode.setSummary(true);

        // For each tag...
        for (DiscoverTags tag : DiscoverTags.values()) {
          // Copy the attributes in the node to the zigbee node.
          tag.copy(node, zNode);
        }
        // Add this to the list of nodes.
        nodes.add(zNode);
      }
      // Store this network in the gateway persistency manager.
      gpm.storeNetwork(gateway, nodes);
    }
  }

  /**
   * This command builds a "discover" kvp image of all the nodes in the 
   * <br>zigbee network with summary information about each node.
   * <br>
   * <br>Each device gets a "found" attribute that is false when the 
   * <br>node was last updated before the last discover cycle.
   * 
   * @param doCommand
   * <br>The do command that was executed.  The node data for this 
   * <br>command comes from the gateway persistency manager.
   */
  public void doDiscover(RCIDeviceDoCommand doCommand) {
    // Check the parameters.
    // Verify the persistency manager was found.
    if (assertPersistencyManagerNotPresent(doCommand)) return;

    // Refresh the do command data.
    refreshCommandAttributes(doCommand);
    
    // Prepare to derive "found" attributes.
    KvpNode discover = new KvpNode("discover");
    // If no discover stats were ever stored, this time may be null, and then every node is marked
    // not found. Otherwise a node is marked not found when its last update is older than the last
    // persistDiscover, so one discover pass splits the cache into fresh and stale nodes.
    Date discoverTime = new GatewayDiscoverStats(gateway).getLastTime();

    // Obtain the n nodes from the gateway persistency manager as a List of 
    // ZigbeeNodes.
    // Read the nodes from the gateway's persistency manager.
    List<ZigbeeNode> zNodes = gpm.retrieveNetwork(gateway, true);

    // For each zigbee node...
    int ndx = 1;
    // The device index starts at 1 and counts every node from the persistency manager, in the
    // order the list is returned. For three nodes, the devices get the indexes 1, 2 and 3.
    for (ZigbeeNode zNode : zNodes) {
      // Create a "device" KvpNode with the next index.
      KvpNode device = new KvpNode("device", "", ndx++);

      // For each tag...
      for (DiscoverTags tag : DiscoverTags.values()) {
        // Create an attribute node.
        KvpNode node = new KvpNode();

        // Copy the attributes that were stored to this command.
        tag.copy(zNode, node);

        // Add this discovered attribute node to the device node.
        device.addChild(node);
      }
      // All tags have been added for the device.
      // If the last updated time for the zNode is before the last discover
      // time...
      if (discoverTime == null || zNode.getLastUpdated().before(discoverTime)) {
        // Indicate the node was not found.
        device.setAttribute("found", Boolean.FALSE.toString());
      } else {
        // Indicate the node was found.
        device.setAttribute("found", Boolean.TRUE.toString());
      }

      // Add this device node to the discover tag.
      discover.addChild(device);
    }
    // All devices have been added to the discover tag.
    // Return the discover tag in the command result data.
    doCommand.getResultData().addChild(discover);
  }

  /**
   * Check if this do command has the "get_latest" action.
   * 
   * @param doCommand
   * <br>The RCI command to check.
   * 
   * @return
   * <br>True if the given do command has the "get_latest" action.
   */
  protected boolean isGetLatest(RCIDeviceDoCommand doCommand) {
    boolean getLatest = false;
    String action = (String) doCommand.getAttributes().get("action");
    if (action != null) {
      if ("get_latest".equals(action)) {
        getLatest = true;
      }
    }
    return getLatest;
  }

  /**
   * Store all the zigbee nodes in the given query_setting command's 
   * <br>result to the gateway persistency manager, so its caller does not 
   * <br>have it known about the gateway persistency manager.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node to augment.  This element must have an "addr" attribute 
   * <br>to be able to find the node.  It cannot be null.
   */
  public void persistQuerySetting(RCIDeviceDoCommand doCommand, KvpNode node) {
    // The enum name, here bulkSettings, is also the bulk name that the persistency manager uses to
    // choose which stored attribute to read and write.
    persistQueryBulk(doCommand, node, BulkElements.bulkSettings.name());
  }

  /**
   * Store all the zigbee nodes in the given query_state command's 
   * <br>result to the gateway persistency manager, so its caller does not 
   * <br>have it known about the gateway persistency manager.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node to augment.  This element must have an "addr" attribute 
   * <br>to be able to find the node.  It cannot be null.
   */
  public void persistQueryState(RCIDeviceDoCommand doCommand, KvpNode node) {
    persistQueryBulk(doCommand, node, BulkElements.bulkState.name());
  }

  /**
   * Store all the zigbee nodes in the given get_bindings command's 
   * <br>result to the gateway persistency manager, so its caller does not 
   * <br>have it known about the gateway persistency manager.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node to augment.  This element must have an "addr" attribute 
   * <br>to be able to find the node.  And it cannot be null.
   */
  public void persistGetBindings(RCIDeviceDoCommand doCommand, KvpNode node) {
    persistQueryBulk(doCommand, node, BulkElements.bulkBindings.name());
  }

  /**
   * Store all the zigbee nodes in the given get_descriptors command's 
   * <br>result to the gateway persistency manager, so its caller does not 
   * <br>have it known about the gateway persistency manager.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node to augment.  This element must have an "addr" attribute 
   * <br>to be able to find the node.  It cannot be null.
   */
  public void persistGetDescriptors(RCIDeviceDoCommand doCommand, KvpNode node) {
    persistQueryBulk(doCommand, node, BulkElements.bulkDescriptors.name());
  }

  /**
   * Store all the zigbee nodes in the given bulk command's 
   * <br>result to the gateway persistency manager, so its caller does not 
   * <br>have it known about the gateway persistency manager.
   * <br>
   * <br>The bulk name is like "bulkSettings," "bulkState," "bulkBindings," 
   * <br>or "bulkDescriptors."
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node to augment.  This element must have an "addr" attribute 
   * <br>to be able to find the node.  And it cannot be null.
   * 
   * @param bulkName
   * <br>The name of the corresponding bulk instance variable in the 
   * <br>ZigbeeNode class to populate.  It cannot be null, and must 
   * <br>refer to a predefined type.
   */
  public void persistQueryBulk(RCIDeviceDoCommand doCommand, 
      KvpNode node, String bulkName) {
    // Check the parameters.
    if (assertPersistencyManagerNotPresent(doCommand)) return;
    if (doCommand.hasErrors()) return;
    if (doCommand.getResultData().getChildCount() <= 0) return;

    // Refresh the do command data.
    refreshCommandAttributes(doCommand);


    // The name of the node is the RCI command name.
    String nodeName = node.getName();

    // Get the "addr" attribute of the node.
    String targetZigbeeAddr = node.getAttribute("addr");

    // Build a list of child nodes with the nodeName.
    List<KvpNode> children = new ArrayList<KvpNode>();
    // Only the result children named like the request node are taken, such as the children named
    // query_setting for a query_setting request.
    doCommand.getResultData().getChildren(nodeName, children);

    // Search for a command result with the same "addr" attribute.
    for (KvpNode commandResultNode : children) {

      // When the request node has no "addr", targetZigbeeAddr is null and the equals call below
      // throws on the first child.
      String commandZigbeeAddr = commandResultNode.getAttribute("addr");

      // If the addresses are equal...
      if (targetZigbeeAddr.equals(commandZigbeeAddr)) {
        // Create a ZigbeeNode to compare.
        ZigbeeNode compareNode = 
            (ZigbeeNode) 
            gpm.getNetworkNodeFactory().create(ZigbeeNode.class.getSimpleName());

        // The lookup matches on the extended address only, and the other fields of this compare
        // node stay at the factory defaults.
        compareNode.setExtAddr(targetZigbeeAddr);

        // Obtain the node with the same ext addr from the persistency 
        // manager.
        ZigbeeNode dbCompareNode = 
            (ZigbeeNode) 
            gpm.retrieveNode(gateway, compareNode, bulkName);
        // If the node was found in the persistency manager...
        if (dbCompareNode != null) {
          // Get a reference to the existing node, if available in the 
          // database node.
          KvpNode dbNode = null;
          // The enum names must equal the bulk names passed in. An unknown name matches no element
          // and leaves dbNode null, so the raw result gets stored under that name.
          BulkElements[] elems = BulkElements.values();
          for (BulkElements elem : elems) {
            // If this bulk names matches the requested one...
            if (bulkName.equals(elem.name())) {
              // A null bulk means the stored node has no data for this bulk yet.
              dbNode = elem.getBulk(dbCompareNode);
              break;
            }
          }// End of elems iteration.

          // Existing data is updated in place by the merge, so fields that the new result does not
          // carry are kept. With no existing data, the command result node itself becomes the
          // stored bulk, with no copy made.
          if (dbNode != null) {
            // Merge the new data into the database node.
            dbNode.merge(commandResultNode, true);
          } else {
            // Make the new node the database node.
            dbNode = commandResultNode;
          }

          // Update the database node into the comparenode.
          elems = BulkElements.values();
          for (BulkElements elem : elems) {
            // If this bulk names matches the requested one...
            if (bulkName.equals(elem.name())) {
              // The bulk is set back even after an in-place merge, so it is present on the node
              // even when it started out null.
              elem.setBulk(dbCompareNode, dbNode);
              break;
            }
          }// End of elems iteration.

          // Store the resulting database compare node to the persistency 
          // manager.
          gpm.storeNode(gateway, dbCompareNode, bulkName);
        }
        // Only the first matching command result is handled.
        break;
      }
      // If the addresses are equal
    }// End of children loop.
  }

  /**
   * Build a "query_setting" kvp image of the specified nodes in the 
   * <br>zigbee network with settings information about each node.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node.  This element must have an "addr" attribute 
   * <br>to be able to find the node.
   */
  public void doQuerySetting(RCIDeviceDoCommand doCommand, KvpNode node) {
    doQueryBulk(doCommand, node, BulkElements.bulkSettings.name());
  }

  /**
   * Build a "query_state" kvp image of the specified nodes in the 
   * <br>zigbee network with state information about each node.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node.  This element must have an "addr" attribute 
   * <br>to be able to find the node.
   */
  public void doQueryState(RCIDeviceDoCommand doCommand, KvpNode node) {
    doQueryBulk(doCommand, node, BulkElements.bulkState.name());
  }

  /**
   * Build a "get_bindings" kvp image of the specified node in the 
   * <br>zigbee network with binding information about that node.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node.  This element must have an "addr" attribute 
   * <br>to be able to find the node.
   */
  public void doGetBindings(RCIDeviceDoCommand doCommand, KvpNode node) {
    doQueryBulk(doCommand, node, BulkElements.bulkBindings.name());
  }

  /**
   * Build a "get_descriptors" kvp image of the specified nodes in the 
   * <br>zigbee network with descriptors information about each node.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node.  This element must have an "addr" attribute 
   * <br>to be able to find the node.
   */
  public void doGetDescriptors(RCIDeviceDoCommand doCommand, KvpNode node) {
    doQueryBulk(doCommand, node, BulkElements.bulkDescriptors.name());
  }

  /**
   * Build a generic bulk kvp image of the specified nodes in the 
   * <br>zigbee network with generic information about each node.
   * 
   * @param doCommand
   * 
   * @param node
   * <br>The node containing a zigbee address from which to locate the 
   * <br>node.  This element must have an "addr" attribute 
   * <br>to be able to find the node.
   * 
   * @param bulkName
   * <br>The name of the corresponding bulk instance variable in the 
   * <br>ZigbeeNode class to populate.  It cannot be null, and must 
   * <br>be one of bulkSettings, bulkState, bulkDescriptors, and 
   * <br>bulkBindings.
   */
  public void doQueryBulk(RCIDeviceDoCommand doCommand, KvpNode node, String bulkName) {
    // Verify the persistency manager was found.
    if (assertPersistencyManagerNotPresent(doCommand)) return;

    // Refresh the do command data.
    refreshCommandAttributes(doCommand);

    // An error is only recorded when a single address was asked for and no node was found in the
    // cache.
    ArrayList<RciCommandError> errors = new ArrayList<RciCommandError>();
    // This list starts empty. It stays empty for a single address that is not in the cache, and it
    // is replaced by the whole network when no address is given.
    List<ZigbeeNode> zNodes = new ArrayList<ZigbeeNode>();

    // Obain a zigbee addr from the command node.
    String zigbeeAddr = node.getAttribute("addr");

    // If an zigbee addr was specified...
    if ((zigbeeAddr != null) && !"".equals(zigbeeAddr)) {
      // Create the node from a node factory.
      ZigbeeNode zNode = 
          (ZigbeeNode) 
          gpm.getNetworkNodeFactory().create(ZigbeeNode.class.getSimpleName());
      // A cache lookup is built from the extended address alone.
      zNode.setExtAddr(zigbeeAddr);

      // Try to obtain the one node from the persistency manager.
      zNode = (ZigbeeNode) gpm.retrieveNode(gateway, zNode, bulkName);
      if (zNode != null) {
        zNodes.add(zNode);
      } else {
        // Error code 300 and level 1 are the same values used for the missing persistency manager
        // error.
        errors.add(
            new RciCommandError(
                "", 
                RciCommandError.PROCESSING_ERROR, 
                1, 
                "Zigbee node at address " + zigbeeAddr + " not found in server cache"));
      }
    } else {
      // Obtain the n nodes from the gateway persistency manager as a List of 
      // ZigbeeNodes.
      // Read the nodes from the gateway's persistency manager.
      zNodes = gpm.retrieveNetwork(gateway, bulkName);
    }

    // If any zigbee nodes found...
    if (zNodes.size() > 0) {
      // For each zigbee node...
      // Each node adds one child to the result, either its stored bulk or an empty placeholder.
      // For example, three cached nodes give three children.
      for (ZigbeeNode zNode : zNodes) {
        // Add this node's settings to the command's result data.

        // Get the bulk settings.
        KvpNode bulk = null;

        BulkElements[] elems = BulkElements.values();
        for (BulkElements elem : elems) {
          // If this bulk names matches the requested one...
          if (bulkName.equals(elem.name())) {
            // A node that never stored this bulk returns null here, and an empty placeholder is
            // added in its place.
            bulk = elem.getBulk(zNode);
            break;
          }
        }// End of elems iteration.

        // If the bulk settings isn't null...
        if (bulk != null) {
          // Add the bulk settings to the command's result data.
          doCommand.getResultData().addChild(bulk);
        } else {
          // Create an empty query_setting node.
          KvpNode settingsNode = new KvpNode(node.getName());

          // Add the zigbee addr attribute.
          settingsNode.setAttribute("addr", node.getAttribute("addr"));

          // Add the query_setting node to the command's result data.
          doCommand.getResultData().addChild(settingsNode);
        }
      }
    } else {
      // Create an empty query_setting node.
      KvpNode settingsNode = new KvpNode(node.getName());

      // Add the zigbee addr attribute.
      settingsNode.setAttribute("addr", node.getAttribute("addr"));

      // Add the errors found.
      for (RciCommandError error : errors) {
        // When the whole network is asked for and it is empty, the error list is empty, so only
        // the bare placeholder is returned.
        settingsNode.addError(error);
      }
      // Add the node to the command's result data.
      doCommand.getResultData().addChild(settingsNode);
    }
  }

  /**
   * Update the nodes found on the zigbee network with the given settings 
   * <br>that a "set_settings" command was executed on in the gateway 
   * <br>persitency manager.
   * <br>
   * <br>Obtain the n nodes from the gateway persistency manager using the 
   * <br>given "addr" to determine which node's settings are to be updated.
   * 
   * @param doCommand
   * <br>Used to extract the server info gateway and the gateway persistency 
   * <br>manager.
   * 
   * @param node
   * <br>The set_settings RCI node that determines the zigbee node id and the 
   * <br>new settings that are to be dispersed to the respective zigbee device.
   * <br>This is the node passed to the RCI command's doExecute() method.
   */
  public void persistSetSetting(RCIDeviceDoCommand doCommand, KvpNode node) {
    // Verify the persistency manager was found.
    if (assertPersistencyManagerNotPresent(doCommand)) return;

    // Refresh the do command data.
    refreshCommandAttributes(doCommand);

    // Obain a zigbee addr from the command node.
    String zigbeeAddr = node.getAttribute("addr");

    // If an zigbee addr was specified...
    if ((zigbeeAddr != null) && !"".equals(zigbeeAddr)) {
      // Create the node from a node factory.
      ZigbeeNode zNode = 
          (ZigbeeNode) 
          gpm.getNetworkNodeFactory().create(ZigbeeNode.class.getSimpleName());
      zNode.setExtAddr(zigbeeAddr);

      // Try to obtain the one node from the persistency manager.
      // The bulk settings from the database.
      KvpNode dbBulkSettings = null;
      // Set settings only change a node that is already cached and already holds settings.
      // Otherwise the command is dropped without any error.
      zNode = (ZigbeeNode) gpm.retrieveNode(gateway, zNode, BulkElements.bulkSettings.name());
      // When the node is not in the cache, dbBulkSettings stays null and nothing is stored.
      if (zNode == null) {
        // Do nothing - the node is not in the persistency manager.
      } else {
        // Get the settings from the db node.
        dbBulkSettings = (KvpNode) zNode.getBulkSettings();
      }

      // If there is a node found in the persistency manager...
      if (dbBulkSettings != null) {
        // Merge in the settings from this command.
        dbBulkSettings.merge(node, true);

        // Render the merged settings as xml.
        dbBulkSettings.toXml();

        // Store the node in the persistency manager.
        gpm.storeNode(gateway, zNode, BulkElements.bulkSettings.name());
      }
    }
  }

  /**
   * Update the nodes found on the zigbee network with the given descriptors 
   * <br>that a "set_descriptor" command was executed on in the gateway 
   * <br>persitency manager.
   * <br>
   * <br>Obtain the n nodes from the gateway persistency manager using the 
   * <br>given "addr" to determine which node's descriptos are to be updated.
   * 
   * @param doCommand
   * <br>Used to extract the server info gateway and the gateway persistency 
   * <br>manager.
   * 
   * @param node
   * <br>The set_descriptor RCI node that determines the zigbee node id and the 
   * <br>new descriptors that are to be dispersed to the respective zigbee device.
   * <br>This is the node passed to the RCI command's doExecute() method.
   */
  public void persistSetDescriptor(RCIDeviceDoCommand doCommand, KvpNode node) {
    // Verify the persistency manager was found.
    if (assertPersistencyManagerNotPresent(doCommand)) return;

    // Refresh the do command data.
    refreshCommandAttributes(doCommand);

    // Obain a zigbee addr from the command node.
    String zigbeeAddr = node.getAttribute("addr");

    // If an zigbee addr was specified...
    if ((zigbeeAddr != null) && !"".equals(zigbeeAddr)) {
      // Create the node from a node factory.
      ZigbeeNode zNode = 
          (ZigbeeNode) 
          gpm.getNetworkNodeFactory().create(ZigbeeNode.class.getSimpleName());
      zNode.setExtAddr(zigbeeAddr);

      // Try to obtain the one node from the persistency manager.
      // The bulk descriptors from the database.
      KvpNode dbBulkDescriptors = null;
      // As with the settings, descriptors are only merged into a node that already holds a
      // descriptors bulk.
      zNode = 
          (ZigbeeNode) 
          gpm.retrieveNode(
              gateway, 
              zNode, 
              BulkElements.bulkDescriptors.name());

      if (zNode == null) {
        // Do nothing - the node is not in the persistency manager.
      } else {
        // Get the descriptors from the db node.
        dbBulkDescriptors = (KvpNode) zNode.getBulkDescriptors();
      }

      // If there is a node found in the persistency manager...
      if (dbBulkDescriptors != null) {
        // Merge in the descriptors from this command.
        dbBulkDescriptors.merge(node, true);

        // Render the merged descriptors as xml.
        dbBulkDescriptors.toXml();

        // Store the node in the persistency manager.
        gpm.storeNode(
            gateway, 
            zNode, 
            BulkElements.bulkDescriptors.name());
      }
    }
  }

  /**
   * Delete the node specified from the command that was found on 
   * <br>the zigbee network from the gateway persitency manager.
   * <br>
   * <br>Obtain the n nodes from the gateway persistency manager using the 
   * <br>given "addr" to determine which node to delete.
   * 
   * @param doCommand
   * <br>Used to extract the server info gateway and the gateway persistency 
   * <br>manager.
   * 
   * @param node
   * <br>The "device" RCI node that determines the zigbee node id 
   * <br>to delete.
   * <br>This is the node passed to the RCI command's doExecute() method.
   */
  public void removeNode(RCIDeviceDoCommand doCommand, KvpNode node) {
    // Verify the persistency manager was found.
    if (assertPersistencyManagerNotPresent(doCommand)) return;

    // Refresh the do command data.
    refreshCommandAttributes(doCommand);

    // Obain a zigbee addr from the command node.
    String zigbeeAddr = node.getAttribute("addr");

    // If an zigbee addr was specified...
    if ((zigbeeAddr != null) && !"".equals(zigbeeAddr)) {
      // Create the node from a node factory.
      ZigbeeNode zNode = 
          (ZigbeeNode) 
          gpm.getNetworkNodeFactory().create(ZigbeeNode.class.getSimpleName());
      // The removal matches on the extended address only, and the reply echoes the address whether
      // or not a node was found.
      zNode.setExtAddr(zigbeeAddr);

      // Build a list of zigbee nodes to delete.
      List<ZigbeeNode> zNodes = new ArrayList<ZigbeeNode>();
      zNodes.add(zNode);

      // Remove the specified node.
      gpm.removeNodes(gateway, zNodes);

      // Build an empty device node.
      KvpNode deviceNode = new KvpNode(node.getName());

      // Add the zigbee addr attribute.
      deviceNode.setAttribute("addr", node.getAttribute("addr"));

      // Add the node to the command's result data.
      doCommand.getResultData().addChild(deviceNode);
    }
  }

  /**
   * Update the gateway's network id.
   * 
   * @param doCommand
   * 
   * @param networkId
   * <br>The new network id of the gateway.
   * 
   * @return
   * <br>True if the network id was updated.
   */
  public boolean updateGateway(RCIDeviceDoCommand doCommand, String networkId) {
    // Verify the persistency manager was found.
    if (assertPersistencyManagerNotPresent(doCommand)) return false;

    // Refresh the do command data.
    refreshCommandAttributes(doCommand);

    // Create a gateway instance.
    GatewayImpl gi = new GatewayImpl(gateway.getDeviceId(), networkId);

    // Tell the Server to update the gateway's network id.
    return gpm.updateGateway(gi);
  }

  /**
   * Update the gateway's network id.
   * 
   * @param deviceId
   * 
   * @param networkId
   * <br>The new network id of the gateway.
   * 
   * @return
   * <br>True if the network id was updated.
   */
  public boolean updateGateway(String deviceId, String networkId) {
    // Verify the persistency manager was found.
    if (assertPersistencyManagerNotPresent(null)) return false;

    // Create a gateway instance.
    GatewayImpl gi = new GatewayImpl(deviceId, networkId);

    // Tell the Server to update the gateway's network id.
    return gpm.updateGateway(gi);
  }

  /**
   * Delete the gateway represented by the specified device id.
   * 
   * @param deviceId
   * <br>The id of the device to delete.
   */
  public void deleteGateway(String deviceId) {
    // Verify the persistency manager was found.
    if (assertPersistencyManagerNotPresent(null)) return;

    // When there is no manager this returns quietly, because no command is passed to carry an
    // error.
    gpm.deleteGateways(deviceId);
  }

  /**
   * Retrieve the gateway persistency manager from ServerInfo.
   * 
   * @return
   * <br>The gateway persistency manager, if available.  Null otherwise.
   */
  private GatewayPersistencyManager getGatewayPersistencyManager() {
    // Get a reference to the ServerInfo.
    ServerInfo si = ServerInfo.getInstance();

    // Obtain a reference to the Gateway Persistency Manager.
    GatewayPersistencyManager pm = 
        (GatewayPersistencyManager) si.getExtension("GatewayPersistencyManager");

    return pm;
  }

  /**
   * Refresh the gateway from a do command's attributes.
   * 
   * @param doCommand
   * <br>The do command from which to refresh class attributes.
   */
  private void refreshCommandAttributes(RCIDeviceDoCommand doCommand) {
    // Extract the gateway from the command's attributes.
    String devId = (String) doCommand.getAttributes().get("device_id");
    // The pan_id attribute becomes the gateway network id. Each public entry point rebuilds the
    // gateway from its own command, so the gateway field always reflects the last command
    // refreshed.
    String panId = (String) doCommand.getAttributes().get("pan_id");
    // The gateway field is shared state of this helper, so concurrent commands on one instance can
    // see each other's gateway.
    gateway = new GatewayImpl(devId, panId);
  }

  /**
   * Determine if the gateway persistency manager is present.
   * <br>
   * <br>Add the error to the given command if not present.
   * 
   * @param doCommand
   * <br>The RCI do command to add the error to.
   * 
   * @return
   * <br>True if the gateway persistency manager is not present.
   */
  private boolean assertPersistencyManagerNotPresent(RCIDeviceDoCommand doCommand) {
    // The manager is looked up once, in the constructor, so a manager that shows up later is not
    // seen by this instance.
    if (gpm == null) {
      // A null command is allowed. It only skips the error report, and true is still returned.
      if (doCommand != null) {
        addPersistencyManagerNotPresentError(doCommand);
      }
      return true;
    }
    return false;
  }

  /**
   * Add the standard gateway persistency manager is not available error 
   * <br>to the given RCI do command.
   * 
   * @param doCommand
   * <br>The RCI do command to add the error to.
   */
  private void addPersistencyManagerNotPresentError(RCIDeviceDoCommand doCommand) {
    RciCommandError error = 
        new RciCommandError(
            "", 
            RciCommandError.PROCESSING_ERROR, 
            1, 
            "Gateway persistency manager not available");
    doCommand.addError(error);
  }

  /**
   * A brute force search for a specified tag name in a KVP tree and its 
   * <br>children.
   * 
   * @param node
   * <br>The node to check for the name.
   * 
   * @param name
   * <br>The name to search for.
   * 
   * @return
   * <br>A reference to the node that contains the specifed name.  Null 
   * <br>if the name was not found.
   */
  private KvpNode findTag(KvpNode node, String name) {
    // If the node or name parameters are null...
    if ((node == null) || (name == null)) return null;

    // If the node's name is the name...
    if (node.getName().equals(name)) return node;

    // The tree is searched depth first, and the node itself is checked before its children.
    ArrayList<KvpNode> nodes = new ArrayList<KvpNode>();
    node.getChildren(nodes);

    // For each child...
    for (KvpNode child : nodes) {
      // Search for the name in this child and its chlldren.
      KvpNode foundNode = findTag(child, name);
      if (foundNode != null) return foundNode;
    }
    // All children searched.
    return null;
  }

  /**
   * Format the given xml string to output stream, like standard output.
   * 
   * @param xmlString
   * 
   * @param output
   * <br>System.out ...
   */
  public static void xmlOutput(String xmlString, OutputStream output) {
    try {
      Format format = Format.getPrettyFormat();
      // The indent string is two dots, which makes the nesting easy to see in console dumps.
      format.setIndent("..");
      format.setOmitEncoding(true);
      format.setOmitDeclaration(true);
      XMLOutputter xmlOut = new XMLOutputter(format);
      Document document;
      SAXBuilder sxb = new SAXBuilder();
      // The string is turned into bytes with the platform default charset before it is parsed.
      // Parse or write failures are only printed and are never thrown to the caller.
      document = sxb.build(new ByteArrayInputStream(xmlString.getBytes()));

      xmlOut.output(document, output);
    } catch (Exception e) {
      // Don't care.
      e.printStackTrace();
    }
  }

  /**
   * Use xml parser to check a rci string for errors.
   * 
   * @param rci
   *          
   */
  public static void checkRci(String rci) {
    try {
      Document document;
      SAXBuilder sxb = new SAXBuilder();
      // The document is parsed only to surface errors on the console, and the result is discarded.
      document = sxb.build(new ByteArrayInputStream(rci.getBytes()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Debug helper that outputs a RCI request and response for diagnostic.
   * 
   * @param doCommand
   * 
   * @param head
   *          
   */
  public static void dumpDoCommand(RCIDeviceDoCommand doCommand, String head) {
    StringBuilder command = new StringBuilder();
    doCommand.toXml(command, "");
    // The header comments are placed in front of the serialized command. This leaves more than one
    // top-level item, which the parser in xmlOutput may reject.
    command.insert(0, "<!-- " + head + "-->\n" + "<!--Command: -->\n");

    xmlOutput(command.toString(), System.out);

    if (doCommand.getResultData().getChildCount() > 0) {
      StringBuilder result = new StringBuilder();
      // The result is written through getResult(), while the check above uses getResultData().
      doCommand.getResult().toXml(result, "");
      result.insert(0, "<!--Result: -->");

      xmlOutput(result.toString(), System.out);
    }
  }

  /**
   * A gateway identified by its device id and network id.
   */
  private class GatewayImpl implements Gateway {
    /**
     * The device id of the gateway.
     */
    public String deviceId;
    /**
     * The network id of the gateway.
     */
    public String networkId;

    /**
     * Construct a new gateway implementation with the given device 
     * <br>and network ids.
     * 
     * @param devId
     * 
     * @param panId
     */
    public GatewayImpl (String devId, String panId ) {
      deviceId = devId;
      networkId = panId;
    }

    public void setDeviceId(String deviceId) {
      this.deviceId = deviceId;
    }

    @Override
    public String getDeviceId() {
      return deviceId;
    }

    public void setNetworkId(String networkId) {
      this.networkId = networkId;
    }

    public String getNetworkId() {
      return networkId;
    }
  }// End of class GatewayImpl.


  /**
   * Helper method to convert a date to milliseconds.
   * 
   * @param date
   * <br>The date to convert.
   * 
   * @return
   * <br>The milliseconds since the epoch of the date, as a string.
   */
  public static String toMillis(Date date) {
    // The calendar adds nothing beyond date.getTime(). A null date throws.
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date);
    return Long.toString(cal.getTimeInMillis());
  }

  
/**
   * This enumeration identifies the attributes on a node that are 
   * <br>included in a discover report.
   * 
   *
   */
  protected enum DiscoverTags {
    ext_addr {
      void copy(ZigbeeNode zNode, KvpNode node) {
        // The attribute node is renamed to the tag name, and a null value is written as an empty
        // string.
        copy(node, name(), zNode.getExtAddr());
      }
      void copy(KvpNode node, ZigbeeNode zNode) {
        // A missing child element gives an empty string, not null.
        zNode.setExtAddr(kvpGet(node, name()));
      }
    },
    mfg_id {
      void copy(ZigbeeNode zNode, KvpNode node) {
        copy(node, name(), zNode.getMfgId());
      }
      void copy(KvpNode node, ZigbeeNode zNode) {
        zNode.setMfgId(kvpGet(node, name()));
      }
    },
    net_addr {
      void copy(ZigbeeNode zNode, KvpNode node) {
        copy(node, name(), zNode.getNetAddr());
      }
      void copy(KvpNode node, ZigbeeNode zNode) {
        zNode.setNetAddr(kvpGet(node, name()));
      }
    },
    node_id {
      void copy(ZigbeeNode zNode, KvpNode node) {
        copy(node, name(), zNode.getNodeId());
      }
      void copy(KvpNode node, ZigbeeNode zNode) {
        zNode.setNodeId(kvpGet(node, name()));
      }
    },
    parent_addr {
      void copy(ZigbeeNode zNode, KvpNode node) {
        copy(node, name(), zNode.getParentAddr());
      }
      void copy(KvpNode node, ZigbeeNode zNode) {
        zNode.setParentAddr(kvpGet(node, name()));
      }
    },
    profile_id {
      void copy(ZigbeeNode zNode, KvpNode node) {
        copy(node, name(), zNode.getProfileId());
      }
      void copy(KvpNode node, ZigbeeNode zNode) {
        zNode.setProfileId(kvpGet(node, name()));
      }
    },
    type {
      void copy(ZigbeeNode zNode, KvpNode node) {
        copy(node, name(), zNode.getNodeType());
      }
      void copy(KvpNode node, ZigbeeNode zNode) {
        zNode.setNodeType(kvpGet(node, name()));
      }
    },
    device_type {
      void copy(ZigbeeNode zNode, KvpNode node) {
        copy(node, name(), zNode.getDeviceType());
      }
      void copy(KvpNode node, ZigbeeNode zNode) {
        zNode.setDeviceType(kvpGet(node, name()));
      }
    };

    /**
     * Replace a null value with an empty string.
     * 
     * @param value
     * <br>An arbitrary value to convert when null.
     * 
     * @return
     * <br>An empty string if the value is null, otherwise the value itself.
     */
    String noNulls(String value) {
      return (value == null) ? "" : value;
    }

    /**
     * Copy the given name and value into the specified node.
     * 
     * @param node
     * <br>The node to modify with the given name and value.
     * 
     * @param name
     * <br>The new name for the node.
     * 
     * @param value
     * <br>The attriubte to set into the node.
     */
    void copy(KvpNode node, String name, String value) {
      node.setName(name);
      node.setStringValue(noNulls(value));
    }

    /**
     * Extract the first child's string value with the given name from 
     * <br>the given node, guarding against errors.
     * 
     * @param node
     * <br>The node to get a named attribute from.
     * 
     * @param name
     * <br>The name to get from the given node.
     * 
     * @return
     * <br>The value (string value) of the first tag with the given name.
     * <br>An empty string if the attribute is not found.
     */
    String kvpGet(KvpNode node, String name) {
      try {
        // A missing child throws inside the try block, and that is turned into an empty string.
        return noNulls(node.getChild(name).getStringValue());
      } catch (Exception e) {
        return "";
      }
    }

    /**
     * <p>Copy the ZigbeeNode attributes to the specified KvpNode as 
     * <br>the inverse operation to KvpNode to ZigbeeNode.
     * 
     * @param zNode
     * <br>The node containing the attributes to extract.
     * 
     * @param node
     * <br>The node to add the attributes to.
     * 
     */
    abstract void copy(ZigbeeNode zNode, KvpNode node);

    /**
     * <p>Copy the discover attributes from the node to the ZigbeeNode 
     * <br>as the discover command does.
     * 
     * @param node
     * <br>The node containing the attributes to extract.
     * 
     * @param zNode
     * <br>The node to add the attributes to.
     * 
     */
    abstract void copy(KvpNode node, ZigbeeNode zNode);
  }// End of enum DiscoverTags.

  /**
   * This enumeration identifies the bulk attribtues on a node that are 
   * <br>populated doing various query_bulk commands.
   * 
   *
   */
  private enum BulkElements {
    bulkBindings {
      KvpNode getBulk(ZigbeeNode zNode) {
        // The cast assumes the stored bulk is a KvpNode.
        return (KvpNode) zNode.getBulkBindings();
      }

      void setBulk(ZigbeeNode zNode, KvpNode bulk) {
        zNode.setBulkBindings(bulk);
      }
    },
    bulkDescriptors {
      KvpNode getBulk(ZigbeeNode zNode) {
        return (KvpNode) zNode.getBulkDescriptors();
      }

      void setBulk(ZigbeeNode zNode, KvpNode bulk) {
        zNode.setBulkDescriptors(bulk);
      }
    },
    bulkSettings {
      KvpNode getBulk(ZigbeeNode zNode) {
        return (KvpNode) zNode.getBulkSettings();
      }

      void setBulk(ZigbeeNode zNode, KvpNode bulk) {
        zNode.setBulkSettings(bulk);
      }
    },
    bulkState {
      KvpNode getBulk(ZigbeeNode zNode) {
        return (KvpNode) zNode.getBulkState();
      }

      void setBulk(ZigbeeNode zNode, KvpNode bulk) {
        zNode.setBulkState(bulk);
      }
    };

    /**
     * <p>Retrieve the bulk attribute from the specified ZigbeeNode.
     * 
     * @param zNode
     * <br>The node containing the attribute to retrieve.
     * 
     * @return
     * <br>The bulk attribute associated with the enum value.
     * 
     */
    abstract KvpNode getBulk(ZigbeeNode zNode);

    /**
     * <p>Set the specified KvpNode as the bulk node attribute of the 
     * <br>specified ZigbeeNode.
     * 
     * @param zNode
     * <br>The node whose bulk attribute is set from the the given node.
     * 
     * @param bulk
     * <br>The node that is set as the bulk attribute of the given 
     * <br>zigbee node.
     * 
     */
    abstract void setBulk(ZigbeeNode zNode, KvpNode bulk);
  }// End of enum BulkElements.
}
