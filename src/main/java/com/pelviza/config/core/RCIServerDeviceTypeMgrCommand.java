package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI 2.0 device_type_mgr request; its strategy does the work.
 */
public final class RCIServerDeviceTypeMgrCommand extends RciServerCommandImpl {
   public RCIServerDeviceTypeMgrCommand(Node source, RciCommandStrategy strategy) {
      // The manager name comes first, then the request element's own tag name.
      super("device_type_mgr", source.getNodeName(), source, strategy);
   }
}
