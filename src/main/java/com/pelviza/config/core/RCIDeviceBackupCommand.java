package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * Backup of a device's settings (kept on the server, see SoftDeviceImpl.doBackupCommand).
 */
public class RCIDeviceBackupCommand extends RciCommandImpl {

   private static final String NAME = "rci_backup";

   public RCIDeviceBackupCommand() {
      // An empty request named rci_backup; the same name wraps the reply.
      super(NAME, new KvpNode(NAME));
   }

   public RCIDeviceBackupCommand(Node source) {
      super(NAME, source);
   }
}
