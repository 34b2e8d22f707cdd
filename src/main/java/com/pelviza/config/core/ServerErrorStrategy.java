package com.pelviza.config.core;

// NOTE: all fields and methods are thread safe (there are none)
public final class ServerErrorStrategy extends RCIServerStrategy {
   /**
    * <p>
    * Constructor for ServerErrorStrategy.
    * </p>
    *
    */
   public ServerErrorStrategy() {
   }

   @Override
   public synchronized void execute(final RciCommand command) {
      final KvpNode error = new KvpNode();
      error.setName("error");

      // Each known failure command gets a fixed numeric id, a desc and a hint; these ids (6, 7, 8)
      // are part of the reply clients read.
      if (command instanceof RCIServerUserNotAuthenticatedCommand) {
         error.setAttribute("id", "6");
         final KvpNode error_desc = new KvpNode();
         error_desc.setName("desc");
         error_desc.setStringValue("User not authenticated.");
         error.addChild(error_desc);
         final KvpNode error_hint = new KvpNode();
         error_hint.setName("hint");
         error_hint.setStringValue("Check username and password.");
         error.addChild(error_hint);
      } else if (command instanceof RCIServerUserSpaceNotAssignedCommand) {
         error.setAttribute("id", "7");
         final KvpNode error_desc = new KvpNode();
         error_desc.setName("desc");
         error_desc.setStringValue("User not assigned an adminspace.");
         error.addChild(error_desc);
         final KvpNode error_hint = new KvpNode();
         error_hint.setName("hint");
         error_hint.setStringValue("Contact your service provider.");
         error.addChild(error_hint);
      } else if(command instanceof RCIServerUserSpaceDoesNotExistCommand) {
         error.setAttribute("id", "8");
         final KvpNode error_desc = new KvpNode();
         error_desc.setName("desc");
         error_desc.setStringValue("User adminspace does not exist.");
         error.addChild(error_desc);
         final KvpNode error_hint = new KvpNode();
         error_hint.setName("hint");
         error_hint.setStringValue("Contact your service provider.");
         error.addChild(error_hint);
      } else {
         // all I really say is execution failed
         error.setAttribute("id", "1");
      }
      // The error sits directly in the result, so clients find it at the same depth as normal
      // results.
      // create and set result
      final KvpNode result = new KvpNode();
      result.addChild(error);
      ((RciCommandImpl) command).createResult();
      ((RciCommandImpl) command).setResultData(result);
   }
}
