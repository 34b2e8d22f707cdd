/*
 * Exercises the RCI 2.0 group_mgr commands end to end by sending SOAP deviceDoRciCommandv2
 * requests to the test host and checking substrings of the XML replies. Each test builds its own
 * groups, reads them back with get_items, and deletes them in a finally block, so a failed
 * assertion does not leave groups behind for later tests. The gm helpers wrap a body in
 * rci_request and group_mgr elements, and all() lists the whole tree visible to admin.
 */
package com.pelviza.config.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.TestHost;

/** group_mgr through SOAP deviceDoRciCommandv2 (ServerGroupStrategy, GroupCommandProcessor, KvpGroup). */
public class ServerGroupStrategyTest {

  /**
   * The body runs as the given user, so group names in it are resolved in that user's space, as
   * the last test shows.
   */
  private static String gm(String user, String password, String body) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", user, password,
        "<rci_request version=\"2.0\"><group_mgr>" + body + "</group_mgr></rci_request>");
  }

  private static String gm(String body) throws Exception {
    return gm("admin", "admin", body);
  }

  /**
   * An empty name_attr with recursive true asks for the root and everything below it, which the
   * tests use to check renames and deletions anywhere in the tree.
   */
  private static String all() throws Exception {
    return gm("<get_items recursive=\"true\"><group name_attr=\"\"/></get_items>");
  }

  @Test
  public void createInsertRenameRemoveAndDeleteGroups() throws Exception {
    try {
      // Two groups are created in one request; the slash in mgr-t/sub places it below mgr-t.
      String reply = gm("<create_groups><group name_attr=\"mgr-t\" class=\"device\" description=\"d\"/>"
          + "<group name_attr=\"mgr-t/sub\" class=\"device\"/></create_groups>");
      assertFalse(reply, reply.contains("<error"));
      gm("<insert_items><group name_attr=\"mgr-t\" class=\"device\"><string>" + TestHost.DEV2 + "</string></group></insert_items>");
      String items = gm("<get_items recursive=\"true\"><group name_attr=\"mgr-t\"/></get_items>");
      // The expected text also fixes the reply order: the parent with its member first, then the
      // subgroup as an empty element.
      assertTrue(items, items.contains("<get_items><group name_attr=\"mgr-t\" class=\"device\" description=\"d\"><string>"
          + TestHost.DEV2 + "</string></group><group name_attr=\"mgr-t/sub\" class=\"device\"/></get_items>"));

      // a new description keeps the members; a modify of an unknown group is an error
      reply = gm("<modify_groups><group name_attr=\"mgr-t\" class=\"device\" description=\"e\"/>"
          + "<group name_attr=\"mgr-none\" class=\"device\"/></modify_groups>");
      // The error sits inside the element of the failing group, while mgr-t in the same request
      // still gets its new description.
      assertTrue(reply, reply.contains("name_attr=\"mgr-none\"><error id=\"1\"><desc>GroupManagerException: "));
      gm("<modify_groups><group name_attr=\"mgr-t\" class=\"device\" newname=\"mgr-u\"/></modify_groups>");
      items = all();
      // Matching on the leading quote catches both "mgr-t" and "mgr-t/sub", so neither old name
      // may survive the rename.
      assertFalse(items, items.contains("\"mgr-t"));
      assertTrue(items, items.contains("<group name_attr=\"mgr-u\" class=\"device\" description=\"e\"><string>"
          + TestHost.DEV2 + "</string></group>"));   // the members move with the rename
      assertTrue(items, items.contains("<group name_attr=\"mgr-u/sub\" class=\"device\"/>"));

      gm("<insert_items><group name_attr=\"mgr-u/sub\" class=\"device\"><string>" + TestHost.DEV2 + "</string>"
          + "<string>" + TestHost.DEV3 + "</string></group></insert_items>");
      // DEV2 and DEV3 are inserted and then DEV2 is removed, so only DEV3 should remain.
      gm("<remove_items><group name_attr=\"mgr-u/sub\" class=\"device\"><string>" + TestHost.DEV2 + "</string></group></remove_items>");
      items = gm("<get_items><group name_attr=\"mgr-u/sub\"/></get_items>");
      assertTrue(items, items.contains("<group name_attr=\"mgr-u/sub\" class=\"device\"><string>" + TestHost.DEV3 + "</string></group>"));

      // deleting a group deletes the groups below it
      gm("<delete_groups><group name_attr=\"mgr-u\"/></delete_groups>");
      // The "mgr-" prefix covers both mgr-u and mgr-u/sub.
      assertFalse(all().contains("mgr-"));
    } finally {
      // Both names are deleted because a failure may come before or after the rename; this reply
      // is not checked.
      gm("<delete_groups><group name_attr=\"mgr-t\"/><group name_attr=\"mgr-u\"/></delete_groups>");
    }
  }

  @Test
  public void aTakenNameIsAnErrorForACreateOrARename() throws Exception {
    try {
      // a group without class is skipped
      String reply = gm("<create_groups><group name_attr=\"mgr-dup\"/><group name_attr=\"mgr-dup\" class=\"device\"/>"
          + "<group name_attr=\"mgr-old\" class=\"device\"><string>" + TestHost.DEV2 + "</string></group></create_groups>");
      // The classless mgr-dup is skipped, so the second mgr-dup is the one created and no error is
      // reported.
      assertFalse(reply, reply.contains("<error"));
      reply = gm("<create_groups><group name_attr=\"mgr-dup\" class=\"device\"/></create_groups>");
      assertTrue(reply, reply.contains("<desc>GroupManagerException: Group mgr-dup already exists.</desc>"));
      // A rename onto a taken name fails with "not created", and the next assertion shows mgr-old
      // keeps its name and member.
      reply = gm("<modify_groups><group name_attr=\"mgr-old\" class=\"device\" newname=\"mgr-dup\"/></modify_groups>");
      assertTrue(reply, reply.contains("Group mgr-dup not created.</desc>"));
      assertTrue(all().contains("<group name_attr=\"mgr-old\" class=\"device\"><string>" + TestHost.DEV2 + "</string></group>"));
    } finally {
      gm("<delete_groups><group name_attr=\"mgr-dup\"/><group name_attr=\"mgr-old\"/></delete_groups>");
    }
  }

  @Test
  public void groupNamesAreRelativeToTheUsersAdminSpace() throws Exception {
    try {
      gm("acme", "acme-pw", "<create_groups><group name_attr=\"mgr-sub\" class=\"device\"/></create_groups>");
      String own = gm("acme", "acme-pw", "<get_items recursive=\"true\"><group name_attr=\"\"/></get_items>");
      assertTrue(own, own.contains("<group name_attr=\"mgr-sub\" class=\"device\"/>"));
      // For acme the root name "" is its own group, which holds DEV1.
      assertTrue(own, own.contains("<group name_attr=\"\" class=\"device\" description=\"Devices of ACME\"><string>"
          + TestHost.DEV1 + "</string></group>"));
      // Admin sees the same group as acme/mgr-sub, so a user's names are prefixed with that user's
      // group path.
      assertTrue(all().contains("<group name_attr=\"acme/mgr-sub\" class=\"device\"/>"));
    } finally {
      gm("acme", "acme-pw", "<delete_groups><group name_attr=\"mgr-sub\"/></delete_groups>");
    }
    // Deleting through acme's relative name must remove the group from admin's view too.
    assertFalse(all().contains("mgr-sub"));
  }
}
