package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.apicomp.ServerInfo;

// NOTE: all fields and methods are thread safe
public final class ServerDeviceTypeStrategy extends RCIServerStrategy {
   /**
    * Mutation applied to a single device type node.
    */
   private interface DoGenericMutation {
      /**
       *
       * @return  the {@link KvpNode}
       */
      KvpNode execute(DeviceManager dm, KvpNode node);
   }

   /**
    * Adds the device type named by the node.
    */
   private final class DoCreateDeviceTypes implements DoGenericMutation {
      /**
       * Both mutations look the type up by name_attr, which the caller has already checked to be
       * non-empty.
       */
      @Override
      public synchronized KvpNode execute(final DeviceManager dm,
            final KvpNode node) {
         dm.addDeviceType(node.getAttribute("name_attr"));
         return node;
      }
   }

   /**
    * Removes the device type named by the node.
    */
   private final class DoDeleteDeviceTypes implements DoGenericMutation {
      @Override
      public synchronized KvpNode execute(final DeviceManager dm,
            final KvpNode node) {
         dm.removeDeviceType(node.getAttribute("name_attr"));
         return node;
      }
   }

   /**
    * <p>Constructor for ServerDeviceTypeStrategy.</p>
    *
    */
   public ServerDeviceTypeStrategy(String _userNamespace) {
      
      super(_userNamespace);
   }

   @Override
   public synchronized void execute(final RciCommand command) {
      // handle any/multiple commands we currently care about
      final HashSet<KvpNode> set = new HashSet<KvpNode>();
      // Children are gathered into a HashSet, so the order in which requests run is not the order
      // they appear in the command.
      command.getParameters().getChildren(set);
      // Every recognized request calls createResult and setResultData, so when a command carries
      // several requests, the last one handled sets the result.
      for (final KvpNode kvp : set) {
         if (kvp.getName().equals("get_device_types")) {
            this.doGetDeviceTypes(kvp, (RciCommandImpl)command);
         } else if (kvp.getName().equals("create_device_types")) {
            this.doCreateDeviceTypes(kvp, (RciCommandImpl)command);
         } else if (kvp.getName().equals("delete_device_types")) {
            this.doDeleteDeviceTypes(kvp, (RciCommandImpl)command);
         }
      }
   }

   /**
    * 
    * @param kvp says what kind of node to get
    * @param command we have a result for
    */
   private void doGetDeviceTypes(final KvpNode kvp, final RciCommandImpl command) {
      final KvpNode device_types_node = new KvpNode();
      device_types_node.setName("get_device_types");
      final DeviceManager dm = ServerInfo.getInstance().getDeviceManager();

      // A row is built for each known type, paired with its usage count; with no types the reply
      // is an empty get_device_types element.
      for (final Iterator i = dm.getDeviceTypeList().iterator(); i.hasNext();) {
         final String device_type_name = (String) i.next();
         final int num_of_devices = dm.getNumberOfDevicesUsingType(
               device_type_name);
         final KvpNode device_type = new KvpNode();
         device_type.setName("device_type");
         device_type.setAttribute("name_attr", device_type_name);
         final KvpNode total_devices = new KvpNode();
         total_devices.setName("total_devices");
         // The count is sent as text, so 3 devices become "3".
         total_devices.setStringValue("" + num_of_devices);
         device_type.addChild(total_devices);
         device_types_node.addChild(device_type);
      }
      // The unnamed outer node wraps get_device_types, matching the result shape of the other
      // strategies.
      final KvpNode result = new KvpNode();
      result.addChild(device_types_node);
      // get a reference to the result
      command.createResult();
      // set the result
      command.setResultData(result);
   }

   /**
    * 
    * @param kvp says what kind of node to create
    * @param command we have a result for
    */
   private void doCreateDeviceTypes(final KvpNode kvp,
         final RciCommandImpl command) {
      this.doCreateDeleteDeviceTypes(kvp, command, new DoCreateDeviceTypes());
   }

   /**
    * 
    * @param kvp says what kind of node to delete
    * @param command we have a result for
    */
   private void doDeleteDeviceTypes(final KvpNode kvp,
         final RciCommandImpl command) {
      this.doCreateDeleteDeviceTypes(kvp, command, new DoDeleteDeviceTypes());
   }

   /**
    * 
    * @param kvp says what kind of node to do
    * @param command we have a result for
    * @param cmd generic command to execute on kvp
    */
   private void doCreateDeleteDeviceTypes(final KvpNode kvp,
         final RciCommandImpl command, final DoGenericMutation cmd) {
      // The reply element reuses the request name (create_device_types or delete_device_types),
      // which lets the caller match the reply to its request.
      final KvpNode device_elem = new KvpNode();
      device_elem.setName(kvp.getName());
      final DeviceManager dm = ServerInfo.getInstance().getDeviceManager();
      final ArrayList<KvpNode> nodes = new ArrayList<KvpNode>();
      kvp.getChildren("device_type", nodes);
      for (final KvpNode node : nodes) {
         // A device_type child with an empty name_attr is dropped silently and adds nothing to the
         // reply; getAttribute is dereferenced here, so a missing attribute must not yield null.
         if (null == node || 1 > node.getAttribute("name_attr").length()) {
            // OK to just skip it
            continue;
         }
         // The reply echoes each node that was acted on, so it lists only the device types that
         // got past the empty-name check.
         device_elem.addChild(cmd.execute(dm, node));
      }
      final KvpNode result = new KvpNode();
      result.addChild(device_elem);
      // get a reference to the result
      command.createResult();
      // set the results
      command.setResultData(result);
   }
}
