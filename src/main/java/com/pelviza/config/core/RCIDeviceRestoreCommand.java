package com.pelviza.config.core;

/**
 * Restore of a device's settings from the server-side backup (see SoftDeviceImpl.doRestoreCommand).
 */
public class RCIDeviceRestoreCommand extends RciCommandImpl {

   private static final String NAME = "rci_restore";

   public RCIDeviceRestoreCommand() {
      // The request node stays empty; it carries no groups or attributes.
      super(NAME, new KvpNode(NAME));
   }
}
