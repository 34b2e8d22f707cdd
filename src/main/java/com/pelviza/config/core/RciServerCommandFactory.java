/*
 * Turns an RCI request into a command object. The string entry point parses the text and accepts a
 * root of rci_request or rci_backup. create(Node) takes the command element and uses the root's
 * version attribute to pick version 1.1 device commands or version 2.0 server commands. For 2.0 it
 * first runs doAuthCheck, which reads credentials from the request that RPCAuthJavaProvider
 * recorded and returns either an error command or the namespace the chosen strategy is built with.
 */
package com.pelviza.config.core;

import com.Ostermiller.util.Base64;
import com.pelviza.config.util.XmlHelper;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.AdminIdentity;
import net.embr.dp.apisrvint.Administrator;
import net.embr.dp.apisrvint.AuthenticationManager;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.apisrvint.GroupManagerException;
import net.embr.dp.db.ConfigDB;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RciServerCommandFactory
{

    /**
     * Result of doAuthCheck: a non-null command means stop and return that error command;
     * otherwise userNameSpace is the prefix handed to the server strategy.
     */
    private static class AuthCommandParms
    {
        String userNameSpace = null;
        RciCommand command = null;
    }

/**
 * Create an RciCommand object based on the header found in the given Node
 *
 * @param rootNode the XML node object which begins an RCI request
 * @exception IOException if there is a problem parsing input
 */
public static RciCommand create(Node rootNode) throws IOException
{
    Node commandNode = null;

    // Find the last child element of rci_request (ignoring non-element children)
    NodeList children = rootNode.getChildNodes();
    int j = children.getLength();
    // Every element child overwrites commandNode, so with two command elements the second one is
    // used; text and comment nodes never count.
    for (int i = 0; i < j; i++)
    {
        Node curNode = children.item(i);
        if (curNode.getNodeType() == Node.ELEMENT_NODE)
        {
            commandNode = curNode;
        }
    }

    if (null == commandNode)
        // If root node is invalid
        return null;


    String command_name = commandNode.getNodeName();
    RciCommand rciCommand = null;

//********************************************************************
// Identify the version of this command.  This attribute
// must exist for the new calls.  Other calls revert to the
// version 1.1 API.
//********************************************************************
    Node versionNode = rootNode.getAttributes().getNamedItem("version");
    String version = null;
    if (null != versionNode)
        version = versionNode.getNodeValue();

    // A missing or empty version attribute is treated as "1.1".
    if (null == version || 0 >= version.length())
        version = "1.1";

//*********************************************************************
// Invoke an RCI or Server command by checking version
// and creating Command via constructor or Strategy
// depending on version.
//*********************************************************************
    if (version.equals("1.1"))
        {
            if (command_name.equals("query_setting"))
                rciCommand = new RCIDeviceQuerySettingCommand(commandNode);
            else if (command_name.equals("set_setting"))
                rciCommand = new RCIDeviceSetSettingCommand(commandNode);
            else if (command_name.equals("query_state"))
                rciCommand = new RCIDeviceQueryStateCommand(commandNode);
            else if (command_name.equals("set_state"))
                rciCommand = new RCIDeviceSetStateCommand(commandNode);
            else if (command_name.equals("reboot"))
                rciCommand = new RCIDeviceRebootCommand(commandNode);
            else if (command_name.equals("set_factory_default"))
                rciCommand = new RCIDeviceSetFactoryDefaultCommand(commandNode);
            else if (command_name.equals("rci_backup"))
                rciCommand = new RCIDeviceBackupCommand(commandNode);
            else
                rciCommand = new RciUnknownCommand(commandNode);
        }
    else if (version.equals("2.0"))
        {
// Do security checks for api calls (enforces username/password)
            AuthCommandParms authCommandParms = doAuthCheck(commandNode);

            // An authentication or namespace failure replaces whatever command was named.
            if (null != authCommandParms.command)
                return authCommandParms.command;

            if (command_name.equals("device_type_mgr")) {
                // The device type command gets its strategy after construction, while the other
                // three receive theirs through the constructor; each is built with the same
                // namespace.
                rciCommand = new RCIServerDeviceTypeMgrCommand(commandNode, null);
                ((RciServerCommandImpl)rciCommand).setStrategy(new ServerDeviceTypeStrategy(authCommandParms.userNameSpace));
            } else if (command_name.equals("device_mgr")) {
                rciCommand = new RCIServerDeviceMgrCommand(commandNode, new ServerDeviceStrategy(authCommandParms.userNameSpace));
            } else if (command_name.equals("group_mgr")) {
                rciCommand = new RCIServerGroupMgrCommand(commandNode, new ServerGroupStrategy(authCommandParms.userNameSpace));
            } else if (command_name.equals("report_mgr"))
                    rciCommand = new RCIServerReportMgrCommand(commandNode, new ServerReportStrategy(authCommandParms.userNameSpace));
                else
                    rciCommand = new RciUnknownCommand(commandNode);
        }
    else
        {
            // Any version other than "1.1" or "2.0" gets the unknown-command object without an
            // authentication check.
            rciCommand = new RciUnknownCommand(commandNode);
        }
    return rciCommand;
}

private static AuthCommandParms doAuthCheck(Node node) {
    AuthCommandParms authCommandParms = new AuthCommandParms();
    // Depends on RPCAuthJavaProvider.invoke having recorded the request for this same thread.
    HttpServletRequest request = RPCAuthJavaProvider.getRequest();
    String auth = request.getHeader("Authorization");
    if (null == auth) {   // no credentials sent
        authCommandParms.command = new RCIServerUserNotAuthenticatedCommand(node, new ServerErrorStrategy());
        return authCommandParms;
    }
    String userPass = null;
    String userName = null;
    String password = null;
    int idx;
    // Keeps the text from the first space on, dropping the scheme word, and decodes it as Base64
    // into a user:password pair.
    auth = auth.substring(auth.indexOf(" "));
    userPass = Base64.decode(auth);
    idx = userPass.indexOf(":");
    // The split is at the first colon, so a password may contain colons: "ops:a:b" gives user
    // "ops" and password "a:b".
    userName = userPass.substring(0, idx);
    password = userPass.substring(idx+1, userPass.length());
    System.out.println( "Request received from " + userName);

    boolean authenticated = AuthenticationManager.getInstance().authenticate(new AdminIdentity(userName,password));
    // The namespace starts empty, which is also what admin and users with space "/" end up with.
    authCommandParms.userNameSpace = "";
    boolean possibleNamespace = false;
    boolean doesNameSpaceExist = false;
    if (authenticated) {

        // The user named "admin" skips the administrator lookup and counts as having an existing
        // namespace.
        if ( !"admin".equals(userName) ) {
            ConfigDB configdb = new ConfigDB();
            List administratorList = configdb.administrator.getList();
            for ( int i=0;i<administratorList.size();i++ ) {
                Administrator admin = (Administrator) administratorList.get(i);
                // The first administrator entry whose ID matches decides the namespace; a user
                // with no entry keeps possibleNamespace false.
                if ( userName.equals(admin.getUserID()) ) {
                    authCommandParms.userNameSpace = admin.getAdminSpace();
                    // "/" stands for the whole tree, so it becomes the empty prefix and needs no
                    // existence check.
                    if ( "/".equals(authCommandParms.userNameSpace) ) {
                        possibleNamespace = true;
                        doesNameSpaceExist = true;
                        authCommandParms.userNameSpace = "";
                        break;
                    }
                    // An empty admin space leaves possibleNamespace false, which leads to the
                    // not-assigned command below.
                    if ( !"".equals(authCommandParms.userNameSpace) ) {
                        possibleNamespace = true;
                        doesNameSpaceExist = doesNameSpaceExist(authCommandParms.userNameSpace);
                    }
                    break;
                }
            }
        } else {
            possibleNamespace = true;
            doesNameSpaceExist = true;
        }
    }

    // The checks run in a fixed order: authentication first, then whether a namespace is assigned,
    // then whether it exists.
    if ( false == authenticated ) {
        authCommandParms.command = new RCIServerUserNotAuthenticatedCommand(node, new ServerErrorStrategy());
    } else if ( !possibleNamespace ) {
        authCommandParms.command = new RCIServerUserSpaceNotAssignedCommand(node, new ServerErrorStrategy());
    } else if ( !doesNameSpaceExist ) {
        authCommandParms.command = new RCIServerUserSpaceDoesNotExistCommand(node, new ServerErrorStrategy());
    }
  return authCommandParms;
}

/**
 * Create an RciCommand object based on the header found in the given document
 *
 * @param document the XML document object which begins an RCI request
 * @exception Exception if the document cannot be parsed or its root tag is not recognized
 */
public static RciCommand create(String document) throws Exception
{

    org.w3c.dom.Document theDoc = XmlHelper.parseDocument(document);
    // The document's first child is treated as the root element; its name decides how the rest is
    // handled.
    Node currentNode = theDoc.getFirstChild();

    RciCommand rciCommand = null;

    String command_name = currentNode.getNodeName();

    if (command_name.equals("rci_request")) {
        rciCommand = create(currentNode);
    } else if (command_name.equals("rci_backup")) {
        rciCommand = new RCIDeviceBackupCommand(currentNode);
    } else {
        throw new Exception("Unrecognized RCI document header. Root tag = " + command_name);
    }

    return rciCommand;
}

/**
 * Returns true only when getGroupNames for the namespace includes that exact name; any exception,
 * including a GroupManagerException, gives false, so an error is reported as a namespace that does
 * not exist.
 */
private static boolean doesNameSpaceExist(String userNamespace) {
  boolean retval = false;
  try {
     GroupManager gm = (GroupManager) ServerInfo.getInstance().getExtension("GroupManager");
     List l = gm.getGroupNames(userNamespace);
     if ( l.contains(userNamespace) ) {
        retval = true;
     }
   } catch (GroupManagerException e2) {
   } catch (Exception e) {
   }
   return retval;
}

}
