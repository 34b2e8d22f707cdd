package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * A request the server does not recognise. Run on the server (doCommand) it answers
 * <NAME><error id="1"><desc>UnknownCommandException: NAME</desc></error></NAME>; sent to a
 * device (RCI 1.1) it is written like any other command.
 */
public class RciUnknownCommand extends RciCommandImpl {

   private String version = "1.1";

   public RciUnknownCommand(Node source) {
      // The element name becomes the command name, and doCommand echoes it in the error text.
      super(source.getNodeName(), source);
      // The reply carries the version of the rci_request the command came in.
      Node parent = source.getParentNode();
      // The parent should be the rci_request element. A Document parent has no attributes, hence
      // the null check.
      if (null != parent && null != parent.getAttributes()) {
         Node versionNode = parent.getAttributes().getNamedItem("version");
         // A missing or empty version attribute keeps the default "1.1".
         if (null != versionNode && versionNode.getNodeValue().length() > 0)
            version = versionNode.getNodeValue();
      }
   }

   public void doCommand() {
      clearResult();
      addError(new RciCommandError(getName(), 1, 1, "UnknownCommandException: " + getName()));
   }

   String getReplyVersion() {
      return version;
   }
}
