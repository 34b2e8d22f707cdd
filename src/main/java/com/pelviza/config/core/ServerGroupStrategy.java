package com.pelviza.config.core;

import java.util.HashSet;

/**
 * Class to process group commands, IE, create, modify, delete, etc.
 * 
 */
// NOTE: all fields and methods are thread safe
public final class ServerGroupStrategy extends RCIServerStrategy {
   /**
    * <p>Constructor for ServerGroupStrategy.</p>
    *
    */
   public ServerGroupStrategy(String _userNamespace) {
      
      super(_userNamespace);
   }

   
   /* (non-Javadoc)
    * @see com.pelviza.config.core.RCIServerStrategy#execute(com.pelviza.config.core.RciCommand)
    */
   @Override
   public synchronized void execute(final RciCommand command) {
      // handle any/multiple commands we currently care about
      // for example, create_groups, modify_groups, etc...
      final HashSet<KvpNode> set = new HashSet<KvpNode>();
      // Only direct children of the parameters are dispatched; names that are not recognized are
      // ignored without an error.
      command.getParameters().getChildren(set);
      
      // The set is unordered, so when one command carries several group requests, they run in no
      // fixed order.
      for (final KvpNode kvp : set) {
         // handle create
         if (kvp.getName().equals("create_groups")) {
            // Every processor gets this strategy's user namespace, which keeps group operations
            // inside that namespace.
            GroupCommandProcessor.doCreateGroups(kvp, (RciCommandImpl)command, this.userNamespace);
         }
         // handle modify/move
         if (kvp.getName().equals("modify_groups")) {
        	 GroupCommandProcessor.doModifyGroups(kvp, (RciCommandImpl)command, this.userNamespace);
         }
         // handle delete
         else if (kvp.getName().equals("delete_groups")) {
            GroupCommandProcessor.doDeleteGroups(kvp, (RciCommandImpl)command, this.userNamespace);
         }
         // handle insert
         else if (kvp.getName().equals("insert_items")) {
            GroupCommandProcessor.doInsertItems(kvp, (RciCommandImpl)command, this.userNamespace);
         }
         // handle remove
         else if (kvp.getName().equals("remove_items")) {
            GroupCommandProcessor.doRemoveItems(kvp, (RciCommandImpl)command, this.userNamespace);
         }
         // handle get/walk
         else if (kvp.getName().equals("get_items")) {
        	GroupCommandProcessor.doGetItems(kvp, (RciCommandImpl)command, this.userNamespace);
         }
      }
   }
}
