/*
 * Command that the factory returns when an authenticated user other than admin has no matching
 * administrator entry or an empty namespace; it passes the fixed name "user_space_not_assigned".
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public final class RCIServerUserSpaceNotAssignedCommand extends RciServerCommandImpl {
   public RCIServerUserSpaceNotAssignedCommand(KvpNode source, RciCommandStrategy strategy) {
      super("user_space_not_assigned", source.getName(), source, strategy);
   }

   public RCIServerUserSpaceNotAssignedCommand(Node source, RciCommandStrategy strategy) {
      super("user_space_not_assigned", source.getNodeName(), source, strategy);
   }
}
