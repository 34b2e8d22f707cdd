/*
 * Command that the factory returns when an authenticated user's assigned namespace is not a name
 * that GroupManager reports; it passes the fixed name "user_space_does_not_exist".
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public final class RCIServerUserSpaceDoesNotExistCommand extends RciServerCommandImpl {
   public RCIServerUserSpaceDoesNotExistCommand(KvpNode source, RciCommandStrategy strategy) {
      super("user_space_does_not_exist", source.getName(), source, strategy);
   }

   public RCIServerUserSpaceDoesNotExistCommand(Node source, RciCommandStrategy strategy) {
      super("user_space_does_not_exist", source.getNodeName(), source, strategy);
   }
}
