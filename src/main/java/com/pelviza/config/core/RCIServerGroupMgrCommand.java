package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI 2.0 group_mgr request; its strategy does the work.
 */
public final class RCIServerGroupMgrCommand extends RciServerCommandImpl {
   public RCIServerGroupMgrCommand(Node source, RciCommandStrategy strategy) {
      // The manager name comes first, then the request element's own tag name.
      super("group_mgr", source.getNodeName(), source, strategy);
   }
}
