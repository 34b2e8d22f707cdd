package com.pelviza.config.core;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * An RCI request: device commands (RCI 1.1, sent to a device through a SoftDevice) and server
 * commands (RCI 2.0, run by a strategy). One command object carries its current result; the
 * result (data and errors) is reset with clearResult.
 */
public interface RciCommand {

   String getName();

   /** The request node: its children are the groups (or sub-requests) of the command. */
   KvpNode getParameters();

   /** The current result; never null. */
   RciCommandResult getResult();

   /** Drops the result data and the errors of the current result. */
   void clearResult();

   /**
    * Goes into the current result, so a later clearResult drops it.
    */
   void addError(RciCommandError error);

   /** Records an internal failure as a processing error (code 300). */
   void addProcessingError(Exception e);

   /** The RciCommandError objects of the current result. */
   Collection getErrors();

   /**
    * Data and errors build up in the current result until clearResult starts a new one.
    */
   void doCommand();

   /** Writes the rci_reply for this command. */
   void resultToXml(StringBuilder sb, String indent);

   /** Writes the rci_request sent to a device. */
   void writeToStream(DataOutputStream out) throws IOException;

   /** Reads a device's rci_reply into the result. */
   void readResult(InputStream in) throws Exception;
}
