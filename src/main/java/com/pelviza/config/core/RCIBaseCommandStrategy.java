package com.pelviza.config.core;

/**
 * Base of the server strategies (RCIServerStrategy and its subclasses).
 */
public abstract class RCIBaseCommandStrategy implements RciCommandStrategy {

   /**
    * Redeclared abstract so that every strategy subclass must supply execute.
    */
   public abstract void execute(RciCommand command);
}
