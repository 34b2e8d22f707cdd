package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * An RCI 2.0 (server) command: doCommand runs its strategy. The reply is
 * <rci_reply version="2.0"><SOURCE>...</SOURCE></rci_reply>, SOURCE being the name of the
 * request element (device_mgr, group_mgr, ...).
 */
public class RciServerCommandImpl extends RciCommandImpl {

   private String sourceName;
   private RciCommandStrategy strategy;

   /**
    * @param commandName the internal command name (e.g. device_mgr, user_not_authenticated)
    * @param sourceName the name of the request element, echoed in the reply
    * @param source the request element: its children are the requests (get_devices, ...)
    * @param strategy the strategy run by doCommand (may be set later with setStrategy)
    */
   public RciServerCommandImpl(String commandName, String sourceName, KvpNode source,
                               RciCommandStrategy strategy) {
      super(commandName, source);
      this.sourceName = sourceName;
      this.strategy = strategy;
   }

   public RciServerCommandImpl(String commandName, String sourceName, Node source,
                               RciCommandStrategy strategy) {
      super(commandName, source);
      this.sourceName = sourceName;
      this.strategy = strategy;
   }

   public void setStrategy(RciCommandStrategy strategy) {
      this.strategy = strategy;
   }

   public void doCommand() {
      // The strategy must be set by the constructor or setStrategy before this runs, else a
      // NullPointerException.
      strategy.execute(this);
   }

   String getReplyVersion() {
      // Fixed at 2.0, whatever version the incoming rci_request carried.
      return "2.0";
   }

   String getReplyName() {
      // The reply element takes the request element's name, e.g. device_mgr answers inside
      // <device_mgr>.
      return sourceName;
   }
}
