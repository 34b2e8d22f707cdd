/*
 * Names a reboot command that is built as an empty request or parsed from a DOM element.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI reboot.
 */
public class RCIDeviceRebootCommand extends RciCommandImpl {

   private static final String NAME = "reboot";

   /**
    * An empty request node, which writeToStream sends as <reboot/>.
    */
   public RCIDeviceRebootCommand() {
      super(NAME, new KvpNode(NAME));
   }

   public RCIDeviceRebootCommand(Node source) {
      super(NAME, source);
   }
}
