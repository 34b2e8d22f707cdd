package com.pelviza.config.core;

/**
 * The outcome of an RCI command: result data and errors, written as an rci_reply.
 */
public interface RciCommandResult {
   /**
    * Appends this result to sb as one rci_reply element.
    */
   void toXml(StringBuilder sb, String indent);
}
