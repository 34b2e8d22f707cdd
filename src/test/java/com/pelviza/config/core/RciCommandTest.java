/*
 * Checks RCI 1.1 commands built by RciServerCommandFactory from request XML: what writeToStream
 * sends to a device, and how readResult parses a device reply that resultToXml then writes back.
 * The helpers wrap a command body in a version 1.1 rci_request, capture the written bytes as
 * UTF-8, and feed a reply string through readResult. Errors inside one settings group are told
 * apart from errors of the whole command through hasErrors and getErrors.
 */
package com.pelviza.config.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** What an RCI 1.1 command writes to the device and how it reads the device's reply. */
public class RciCommandTest {

  private static RciCommand command(String xml) throws Exception {
    return RciServerCommandFactory.create("<rci_request version=\"1.1\">" + xml + "</rci_request>");
  }

  /**
   * The command writes through a DataOutputStream; the bytes are decoded as UTF-8 for exact
   * comparison.
   */
  private static String written(RciCommand c) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    c.writeToStream(new DataOutputStream(bytes));
    return bytes.toString("UTF-8");
  }

  /** Reads the reply into the command and answers the rci_reply the API would return. */
  private static String read(RciCommand c, String reply) throws Exception {
    c.readResult(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
    StringBuilder sb = new StringBuilder();
    // resultToXml appends the reply to the builder; its text is what the API would return.
    c.resultToXml(sb, "");
    return sb.toString();
  }

  @Test
  public void requestIsWrittenAsRci11WithItsAttributesGroupsAndEscapedValues() throws Exception {
    // Attributes on the command and on groups, such as source and index, are written as given, and
    // groups without content stay empty elements.
    assertEquals("<rci_request version=\"1.1\"><query_setting source=\"defaults\"><system/>"
        + "<gps_stats index=\"2\"/></query_setting></rci_request>",
        written(command("<query_setting source=\"defaults\"><system/><gps_stats index=\"2\"/></query_setting>")));
    // The entities are decoded when the request is parsed and escaped again when it is written, so
    // the device gets the same escaped text.
    assertEquals("<rci_request version=\"1.1\"><set_setting><system><contact>A &amp; B &lt;x&gt;</contact>"
        + "</system></set_setting></rci_request>",
        written(command("<set_setting><system><contact>A &amp; B &lt;x&gt;</contact></system></set_setting>")));
  }

  @Test
  public void replyGroupsBecomeTheResultIgnoringLayoutWhitespace() throws Exception {
    RciCommand c = command("<query_setting/>");
    // The newlines and indents between elements are dropped, while the escaped ampersand in a
    // value survives the round trip.
    String reply = read(c, "<rci_reply version=\"1.1\">\n <query_setting>\n  <system>\n"
        + "   <contact>A &amp; B</contact>\n  </system>\n </query_setting>\n</rci_reply>");
    assertEquals("<rci_reply version=\"1.1\"><query_setting><system><contact>A &amp; B</contact></system>"
        + "</query_setting></rci_reply>", reply);
    assertTrue(c.getErrors().isEmpty());
  }

  @Test
  public void deviceErrorsAreKeptOnceInTheReply() throws Exception {
    // an error in one group marks the result as failed but is not a command error
    RciCommandImpl c = (RciCommandImpl) command("<query_setting/>");
    String group = "<zigbee><error id=\"1\"><desc>Unknown group</desc></error></zigbee>";
    // An error under a group is written back in place and sets hasErrors. getErrors, which holds
    // command errors only, stays empty.
    assertEquals("<rci_reply version=\"1.1\"><query_setting><system/>" + group + "</query_setting></rci_reply>",
        read(c, "<rci_reply version=\"1.1\"><query_setting><system/>" + group + "</query_setting></rci_reply>"));
    assertTrue(c.hasErrors());
    assertTrue(c.getErrors().isEmpty());

    // an error of the command (under the command or under rci_reply) is a command error
    String error = "<error id=\"4\"><desc>Busy</desc><hint>later</hint></error>";
    c = (RciCommandImpl) command("<query_setting/>");
    // An error directly under the command is echoed in the result.
    assertEquals("<rci_reply version=\"1.1\"><query_setting>" + error + "</query_setting></rci_reply>",
        read(c, "<rci_reply version=\"1.1\"><query_setting>" + error + "</query_setting></rci_reply>"));
    c = (RciCommandImpl) command("<query_setting/>");
    // An error under rci_reply itself becomes one RciCommandError with code 4 and description
    // Busy; the hint is not checked.
    read(c, "<rci_reply version=\"1.1\">" + error + "</rci_reply>");
    assertEquals(1, c.getErrors().size());
    RciCommandError e = (RciCommandError) c.getErrors().iterator().next();
    assertEquals(4, e.getErrorCode());
    assertEquals("Busy", e.getDescription());
  }
}
