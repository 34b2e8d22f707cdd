package com.pelviza.config.core;

/**
 * The work a server (RCI 2.0) command does when it runs: RciServerCommandImpl.doCommand hands
 * itself to its strategy.
 */
public interface RciCommandStrategy {
   /**
    * Does the command's work and leaves the outcome in the command itself.
    */
   void execute(RciCommand command);
}
