package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI query_state. With no groups in the request the whole state tree is asked for.
 */
public class RCIDeviceQueryStateCommand extends RciCommandImpl {

   private static final String NAME = "query_state";

   public RCIDeviceQueryStateCommand() {
      // An empty request node: with no groups, the whole state tree is asked for.
      super(NAME, new KvpNode(NAME));
   }

   public RCIDeviceQueryStateCommand(Node source) {
      super(NAME, source);
   }

   public RCIDeviceQueryStateCommand(KvpNode source) {
      super(NAME, source);
   }
}
