package com.pelviza.config.core;

/**
 * A way to a device: writes the command's request and reads the device's reply into the command.
 */
public interface RciConnection {
   /**
    * Fills the command with the device's reply; failures surface as exceptions.
    */
   void sendCommand(RciCommand command) throws Exception;
}
