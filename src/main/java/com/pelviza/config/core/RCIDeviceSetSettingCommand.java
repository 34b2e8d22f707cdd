package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI set_setting: the groups of the request are written to the device.
 */
public class RCIDeviceSetSettingCommand extends RciCommandImpl {

   private static final String NAME = "set_setting";

   public RCIDeviceSetSettingCommand(Node source) {
      // The DOM request is converted once, so later DOM changes do not reach the command.
      super(NAME, source);
   }

   public RCIDeviceSetSettingCommand(KvpNode source) {
      super(NAME, source);
   }
}
