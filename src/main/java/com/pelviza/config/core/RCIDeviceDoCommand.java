package com.pelviza.config.core;

/**
 * RCI do_command. The children of the parameters node are the sub-requests (discover, ls, ...);
 * its target attribute (zigbee, file_system, ...) stays on the parameters node. Server-side
 * context (device_id, pan_id, action) goes into the command attributes.
 */
public class RCIDeviceDoCommand extends RciCommandImpl {

   private static final String NAME = "do_command";

   public RCIDeviceDoCommand(KvpNode source) {
      // The source's own attributes, such as target, are also copied into the command attributes.
      super(NAME, source);
   }
}
