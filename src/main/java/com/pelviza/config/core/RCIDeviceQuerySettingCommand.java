package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI query_setting. With no groups in the request the whole settings tree is asked for.
 */
public class RCIDeviceQuerySettingCommand extends RciCommandImpl {

   private static final String NAME = "query_setting";

   public RCIDeviceQuerySettingCommand() {
      // An empty request node: with no groups, the whole settings tree is asked for.
      super(NAME, new KvpNode(NAME));
   }

   public RCIDeviceQuerySettingCommand(Node source) {
      super(NAME, source);
   }

   public RCIDeviceQuerySettingCommand(KvpNode source) {
      super(NAME, source);
   }
}
