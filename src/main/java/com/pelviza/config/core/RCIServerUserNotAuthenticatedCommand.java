/*
 * Command that the factory returns when a version 2.0 request has no credentials or fails
 * authentication; it passes the fixed name "user_not_authenticated" and the source element's name
 * to the base class.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

public final class RCIServerUserNotAuthenticatedCommand extends RciServerCommandImpl {
   public RCIServerUserNotAuthenticatedCommand(KvpNode source, RciCommandStrategy strategy) {
      super("user_not_authenticated", source.getName(), source, strategy);
   }

   public RCIServerUserNotAuthenticatedCommand(Node source, RciCommandStrategy strategy) {
      super("user_not_authenticated", source.getNodeName(), source, strategy);
   }
}
