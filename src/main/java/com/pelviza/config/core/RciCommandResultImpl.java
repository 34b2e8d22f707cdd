package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Result of an RCI command: the result data (an unnamed node holding the groups or request
 * results) and the command-level errors. The command may be null for an error-only reply.
 */
public class RciCommandResultImpl implements RciCommandResult {

   private RciCommand command;
   private KvpNode resultData;
   private List errors = new ArrayList();
   /** Errors read from a device reply: their nodes already sit in the result data. */
   private Map errorsInData = new IdentityHashMap();

   public RciCommandResultImpl(RciCommand command) {
      this.command = command;
   }

   public RciCommandResultImpl(RciCommand command, RciCommandError error) {
      this(command);
      addError(error);
   }

   /** The exception becomes a processing error (code 300). */
   public RciCommandResultImpl(RciCommand command, Exception e) {
      this(command);
      addError(processingError(e));
   }

   static RciCommandError processingError(Exception e) {
      // With no message, the exception's toString is used instead, so the text is never null.
      String text = (null == e.getMessage()) ? e.toString() : e.getMessage();
      return new RciCommandError("", RciCommandError.PROCESSING_ERROR, 1, text);
   }

   /** Never null: an empty unnamed node until data is set. */
   public KvpNode getResultData() {
      if (null == resultData)
         resultData = new KvpNode();
      return resultData;
   }

   public void setResultData(KvpNode data) {
      resultData = data;
   }

   public void addError(RciCommandError error) {
      errors.add(error);
   }

   /** Adds an error whose node is already part of the result data (read from a reply). */
   void addErrorInData(RciCommandError error) {
      errors.add(error);
      errorsInData.put(error, error);
   }

   public Collection getErrors() {
      return errors;
   }

   /** True when an error was added or the result data holds an error node. */
   public boolean hasErrors() {
      // Reads resultData directly, so a check never creates the empty node that getResultData
      // would.
      return !errors.isEmpty() || (null != resultData && resultData.hasErrors());
   }

   /**
    * An unnamed node whose children are the <error> nodes of the command-level errors (those
    * not already in the result data).
    */
   public KvpNode getErrorData() {
      KvpNode data = new KvpNode();
      Iterator i = errors.iterator();
      while (i.hasNext()) {
         RciCommandError error = (RciCommandError) i.next();
         // Errors read from a reply are skipped, because resultData.toXml already writes their
         // nodes.
         if (!errorsInData.containsKey(error))
            data.addChild(error.toNode());
      }
      return data;
   }

   /**
    * Writes the rci_reply: <rci_reply version="V"><NAME>result data, errors</NAME></rci_reply>,
    * or, with no command, <rci_reply version="1.1">errors</rci_reply>.
    */
   public void toXml(StringBuilder sb, String indent) {
      // Used only when there is no command. A command supplies its own version and element name.
      String version = "1.1";
      String name = null;
      if (null != command) {
         // The command must be an RciCommandImpl; any other type throws ClassCastException here.
         version = ((RciCommandImpl) command).getReplyVersion();
         name = ((RciCommandImpl) command).getReplyName();
      }
      if (null != indent)
         sb.append(indent);
      sb.append("<rci_reply version=\"").append(version).append("\">");
      if (null != name)
         sb.append('<').append(name).append('>');
      if (null != resultData)
         resultData.toXml(sb, null);
      // Errors always follow the result data, inside the NAME element when there is one.
      getErrorData().toXml(sb, null);
      if (null != name)
         sb.append("</").append(name).append('>');
      sb.append("</rci_reply>");
   }
}
