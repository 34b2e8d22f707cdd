package com.pelviza.config.core;

/**
 * Base of the device connections. The start/end notifications have no listeners in this module,
 * so they do nothing.
 */
public abstract class RciConnectionBase implements RciConnection {

   public abstract void sendCommand(RciCommand command) throws Exception;

   /**
    * Subclasses may call these around a send. Both do nothing here.
    */
   protected void fireCommandStarted(RciCommand command) {
      // no command listeners are registered anywhere in the module
   }

   protected void fireCommandEnded(RciCommand command) {
      // no command listeners are registered anywhere in the module
   }
}
