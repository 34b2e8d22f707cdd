/*
 * Runs group-management requests. Each public do* entry point picks a command object and hands it
 * to doGenericGroupCommand. That method fetches the GroupManager extension and prefixes the
 * caller's namespace onto each qualifying "group" child. It then runs the command on that child,
 * strips the namespace back off the results and stores the merged reply on the RciCommandImpl.
 * Each command gets one namespaced group node and returns a new unnamed node wrapping its answer.
 * Create, modify and delete record GroupManager failures in the reply instead of throwing, and
 * modify reuses the get and create commands to rename a subtree of groups.
 */
package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.List;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.apisrvint.GroupManagerException;
import net.embr.dp.exist.ExistDBPortal;

public class GroupCommandProcessor {


/**
 * Adds the request's "string" children as members of the stored group, but only when that group
 * exists and its type equals the request's class attribute. In every case the request node itself
 * is returned inside a new wrapper, so the reply echoes what was asked.
 */
private static class DoInsertItems implements GroupCommand {
    public synchronized KvpNode execute(GroupManager gm, KvpNode kvp_node) throws GroupManagerException {
            
        // name_attr already carries the namespace prefix added by doGenericGroupCommand, so the
        // lookup uses the full stored name.
        KvpGroup group = (KvpGroup) gm.getGroup(kvp_node.getAttribute("name_attr"));
        if (null != group) {
            // A missing group or a class mismatch changes nothing and adds no error to the reply.
            if (group.getType().equals(kvp_node.getAttribute("class"))) {
                ArrayList memberNames = new ArrayList(kvp_node.getChildCount());
                ArrayList children = new ArrayList(kvp_node.getChildCount());
                kvp_node.getChildren(children);
                // Only children named "string" become member names; any other child element is
                // ignored.
                for ( KvpNode node : (ArrayList<KvpNode>) children ) {
                    if (node.getName().equals("string"))
                        memberNames.add(node.getStringValue());
                }
                group.insertMembers(memberNames);
                // insertMembers changes only the loaded object, so updateGroup is what makes the
                // new members persist.
                gm.updateGroup(group);
            }
        }
        KvpNode node = new KvpNode();
        node.addChild(kvp_node);
        return node;
    }
}

/**
 * Same name and class checks as DoInsertItems, but drops the listed members, stores the group and
 * then passes the group and the same names to ExistDBPortal.deleteItems.
 */
private static class DoRemoveItems implements GroupCommand {
    public synchronized KvpNode execute(GroupManager gm, KvpNode kvp_node) throws GroupManagerException {
            
        KvpGroup group = (KvpGroup) gm.getGroup(kvp_node.getAttribute("name_attr"));
        if (null != group) {
            if (group.getType().equals(kvp_node.getAttribute("class"))) {
                ArrayList memberNames = new ArrayList(kvp_node.getChildCount());
                ArrayList children = new ArrayList(kvp_node.getChildCount());
                kvp_node.getChildren(children);
                for ( KvpNode node : (ArrayList<KvpNode>) children ) {
                    if (node.getName().equals("string"))
                        memberNames.add(node.getStringValue());
                }
                group.removeMembers(memberNames);
                // The group is stored without the members before the database call runs, so a
                // failure in deleteItems still leaves the group updated.
                gm.updateGroup(group);
                // remove the members from the database as well
                ExistDBPortal.deleteItems(group, memberNames);
            }
        }
        KvpNode node = new KvpNode();
        node.addChild(kvp_node);
        return node;
    }
}


/**
 * Builds one "group" node per found group, carrying name_attr, class, an optional description and
 * one "string" child per member. The flag set at construction chooses between every name
 * getGroupNames returns for the requested name and that name alone.
 */
private static class DoGetItems implements GroupCommand {
   private boolean _recursive;

   public DoGetItems(boolean recursive) {
      _recursive = recursive;
   }

   public synchronized KvpNode execute(GroupManager gm, KvpNode kvp_node) throws GroupManagerException {

      KvpNode node = new KvpNode();
      String grpName = kvp_node.getAttribute("name_attr");
      List grpList = null;
      // Recursive - get all group names under node
      if (_recursive) {
         grpList = gm.getGroupNames(grpName);
      }
      // Not Recursive - create a list with one name in it
      else {
         grpList = new ArrayList();
         grpList.add(new String(grpName));
      }

      for ( String currName : (List<String>) grpList ) {
         KvpGroup dpGroup = (KvpGroup) gm.getGroup(currName);
         // Names that getGroup cannot resolve are skipped, so the reply can hold fewer groups than
         // names, or none.
         if (null != dpGroup) {
            KvpNode group = new KvpNode();
            group.setName("group");
            group.setAttribute("name_attr", dpGroup.getName());
            group.setAttribute("class", dpGroup.getType());
            if (null != dpGroup.getDescription()) {
               group.setAttribute("description", dpGroup.getDescription());
            }
 
            // Members come from KvpGroup.getMembers, which walks HashMap keys, so their order in
            // the reply is not the order they were inserted.
            for ( String member : (ArrayList<String>) dpGroup.getMembers() ) {
                KvpNode groupMember = new KvpNode();
                groupMember.setName("string");
                groupMember.setStringValue(member);
                group.addChild(groupMember);
            }

            node.addChild(group);
         }
      }

      return node;
   }
}

/**
 * Builds a KvpGroup from the request's name_attr, class, description and string children and adds
 * it. A refusal or an exception is appended to the request node as an "error" child with id 1 and
 * a "desc" text. The request is then returned wrapped, so callers such as DoModifyGroup can test
 * the result with hasErrors.
 */
private static class DoCreateGroup implements GroupCommand {
    public synchronized KvpNode execute(GroupManager groupManager, KvpNode kvp_node) throws GroupManagerException {
            
        KvpNode node;
        try {
            KvpGroup dpGroup = new KvpGroup(kvp_node);
            // A false return is reported as the group already existing, with the namespaced name
            // in the message.
            if (!groupManager.addGroup(dpGroup)) {
                node = new KvpNode("error");
                node.setAttribute("id", "1");
                KvpNode desc = new KvpNode("desc");
                desc.setStringValue("GroupManagerException: Group " + dpGroup.getName() + " already exists.");
                node.addChild(desc);
                kvp_node.addChild(node);
            }
        } catch (GroupManagerException e) {
            node = new KvpNode("error");
            node.setAttribute("id", "1");
            KvpNode desc = new KvpNode("desc");
            desc.setStringValue("GroupManagerException: " + e.toString());
            node.addChild(desc);
            kvp_node.addChild(node);
        }

        KvpNode retnode = new KvpNode();
        retnode.addChild(kvp_node);
        return retnode;
    }
}

/**
 * Works in two modes. With a newname attribute it renames the group and every group listed under
 * it. Without one it rewrites the group's class and description from the request while keeping its
 * stored members. Failures are added to the request node with addError.
 */
private static class DoModifyGroup implements GroupCommand {
    public synchronized KvpNode execute(GroupManager gm, KvpNode node) throws GroupManagerException
    {
        try {
            if ( null != node.getAttribute("newname")) {
                String oldName = node.getAttribute("name_attr");
                String newName = node.getAttribute("newname");
                // Recursive query to get all of the group_ids under it
                KvpNode dpNode = new DoGetItems(true).execute(gm, node);
                // collect the group nodes returned by the query
                ArrayList groups = new ArrayList();
                dpNode.getChildren("group",groups);
                for ( KvpNode kvpGroup : (ArrayList<KvpNode>) groups ) {
                    String rgName = kvpGroup.getAttribute("name_attr");
                    // The new name replaces only the leading oldName part: with oldName "ns/sales"
                    // and newName "ns/ops", "ns/sales/east" becomes "ns/ops/east".
                    if (rgName.startsWith(oldName)) {
                        KvpGroup reloadedDpGroup = (KvpGroup) gm.getGroup(rgName);
                        if (null != reloadedDpGroup) {
                            // The group node from DoGetItems already holds the members as string
                            // children, so the copy created next keeps them.
                            kvpGroup.setAttribute("name_attr", newName + rgName.substring(oldName.length()));
                            // the old group goes only once the new one is made
                            if (new DoCreateGroup().execute(gm, kvpGroup).hasErrors())
                                throw new GroupManagerException("Group " + kvpGroup.getAttribute("name_attr") + " not created.");
                            // Removal only follows a successful create. A failure throws to the
                            // catch below, so groups handled earlier stay renamed and later ones
                            // are left as they were.
                            gm.removeGroup(reloadedDpGroup);
                        }
                    }
                }
            } else {
                // The rebuilt group takes class and description from the request; any string
                // children in the request are kept and combined with the stored members.
                KvpGroup dpGroup = new KvpGroup(node);
                // the group keeps its members
                KvpGroup storedGroup = (KvpGroup) gm.getGroup(dpGroup.getName());
                if (null != storedGroup)
                    dpGroup.insertMembers(storedGroup.getMembers());
                gm.updateGroup(dpGroup);
            }
        } catch (GroupManagerException e2) {
            node.addError(new RciCommandError("", 1, 1, "GroupManagerException: " + e2.toString()));
        }

        KvpNode retnode = new KvpNode();
        retnode.addChild(node);
        return retnode;
    }
}

/**
 * Removes the named group and every group whose name getGroupNames returns for it, then returns
 * the request wrapped, carrying an error child if the manager threw.
 */
private static class DoDeleteGroup implements GroupCommand {
    public synchronized KvpNode execute(GroupManager gm, KvpNode kvp_node) 
        throws GroupManagerException {

        KvpGroup dpGroup;
        try {
            dpGroup = new KvpGroup(kvp_node);
            // The KvpGroup built from the request serves only to read the namespaced name.
            List grpList = gm.getGroupNames(dpGroup.getName());
            for ( String rgName : (List<String>) grpList ) {
                // Each name is reloaded so that removeGroup gets the stored object; names that no
                // longer resolve are skipped.
                dpGroup = (KvpGroup) gm.getGroup(rgName);
                if (null != dpGroup)
                    gm.removeGroup(dpGroup);
            }
        } catch (GroupManagerException e) {
            KvpNode node = new KvpNode("error");
            node.setAttribute("id", "1");
            KvpNode desc = new KvpNode("desc");
            desc.setStringValue("GroupManagerException: " + e.toString());
            node.addChild(desc);
            kvp_node.addChild(node);
        }

        KvpNode node = new KvpNode();
        node.addChild(kvp_node);
        return node;
    }
}



/**
 * Contract shared by all six commands: they receive the namespaced group node and return a wrapper
 * whose children are the result nodes. A GroupManagerException that escapes becomes a single error
 * on the whole reply in doGenericGroupCommand.
 */
private interface GroupCommand {
    KvpNode execute(GroupManager gm, KvpNode kvp_node) throws GroupManagerException;
}



   /**
    * Passing true for bClass makes doGenericGroupCommand skip group children without a non-empty
    * class. Create, modify, insert and remove pass true; delete and get pass false.
    */
   public static void doCreateGroups(KvpNode kvp_root, RciCommandImpl input, String currentNameSpace)
   {
      doGenericGroupCommand(kvp_root, input, true, new DoCreateGroup(), currentNameSpace);

   }
   public static void doModifyGroups(KvpNode kvp_root, RciCommandImpl input, String currentNameSpace)
   {
      doGenericGroupCommand(kvp_root, input, true, new DoModifyGroup(), currentNameSpace);

   }
   public static void doDeleteGroups(KvpNode kvp_root, RciCommandImpl input, String currentNameSpace)
   {
      doGenericGroupCommand(kvp_root, input, false, new DoDeleteGroup(), currentNameSpace);
   }

   public static void doInsertItems(KvpNode kvp_root, RciCommandImpl input, String currentNameSpace)
   {
      doGenericGroupCommand(kvp_root, input, true, new DoInsertItems(), currentNameSpace);

   }

   public static void doRemoveItems(KvpNode kvp_root, RciCommandImpl input, String currentNameSpace)
   {
      doGenericGroupCommand(kvp_root, input, true, new DoRemoveItems(), currentNameSpace);
   }

   public static void doGetItems(KvpNode kvp_root, RciCommandImpl input, String currentNameSpace)
   {
      // Recursion is on only when the root's recursive attribute is exactly "true"; any other
      // value, or none, looks up the single named group.
      doGenericGroupCommand(kvp_root, input, false, new DoGetItems("true".equals(kvp_root.getAttribute("recursive"))), currentNameSpace);
   }

/**
 * Builds the reply element named like the request root, fills it one group child at a time and
 * stores it as the command result. The namespace is added before each command and removed
 * afterwards, so callers never see it.
 */
public static void doGenericGroupCommand(KvpNode kvp_groups, RciCommandImpl input, boolean bClass, GroupCommand cmd, String currentNameSpace) {

    KvpNode queries = new KvpNode();
    queries.setName(kvp_groups.getName());
    GroupManager gm = (GroupManager) ServerInfo.getInstance().getExtension("GroupManager");



    try {
        ArrayList groups = new ArrayList();
        kvp_groups.getChildren(groups);
        for ( int i = 0; i < groups.size(); i++ ) {
            KvpNode node = (KvpNode) groups.get(i);
            // Non-"group" children are skipped. When bClass is set, so are groups whose class is
            // missing or empty; they produce nothing in the reply.
            if (null != node && node.getName().equals("group")
                && (!bClass || null != node.getAttribute("class") && 0 < node.getAttribute("class").length())) {

                // The prefix is plain concatenation: namespace "ns/" and name "east" give
                // "ns/east", and an empty namespace leaves names unchanged.
                node.setAttribute("name_attr", currentNameSpace + node.getAttribute("name_attr"));
                if ( node.getAttribute("newname") != null ) {
                    node.setAttribute("newname", currentNameSpace + node.getAttribute("newname"));
                }

                KvpNode theQuery = cmd.execute(gm, node);
                // get the children from theQuery and modify them
                ArrayList results = new ArrayList();
                theQuery.getChildren(results);
                for ( int j = 0; j < results.size(); j++ ) {
                    KvpNode resultGroup = (KvpNode) results.get(j);
                    String nameAttr = resultGroup.getAttribute("name_attr");
                    if ( null != nameAttr ) {
                        // Only values that start with the namespace are shortened. With namespace
                        // "ns/", "ns/east" becomes "east", while a value without that prefix is
                        // returned as it is.
                        if ( nameAttr.startsWith(currentNameSpace) ) {
                            resultGroup.setAttribute("name_attr",nameAttr.substring(currentNameSpace.length()));
                        } 
                    }
                    nameAttr = resultGroup.getAttribute("newname");
                    if ( null != nameAttr ) {
                        if ( nameAttr.startsWith(currentNameSpace) ) {
                            resultGroup.setAttribute("newname",nameAttr.substring(currentNameSpace.length()));
                        } 
                    }
                }
 
                queries.mergeChild(theQuery);
            }
        }
    } catch (GroupManagerException e) {
        // An exception ends the loop, so groups handled before it stay in the reply alongside the
        // single error.
        queries.addError(new RciCommandError("", 1, 1, "GroupManagerException: " + e.toString()));
    }

    // The extra unnamed wrapper gives the reply the same shape that doGenericUnrecognized builds.
    KvpNode tempNode = new KvpNode();
    tempNode.addChild(queries);

    input.createResult();
    input.setResultData(tempNode);
}
}
