package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI set_state: the groups of the request are written to the device.
 */
public class RCIDeviceSetStateCommand extends RciCommandImpl {

   private static final String NAME = "set_state";

   public RCIDeviceSetStateCommand(Node source) {
      super(NAME, source);
   }

   public RCIDeviceSetStateCommand(KvpNode source) {
      // The node is kept itself, not copied; changing it changes the request.
      super(NAME, source);
   }
}
