/*
 * Checks the KvpNode operations that the do_commands and soft device code build on: shallow and
 * deep copies, merge, intersect and the changed flag. wrap parses an XML fragment inside a
 * temporary root and moves its children under an unnamed node whose changed flag is then reset, so
 * each test starts from a node that counts as unchanged. Results are compared as exact toXml
 * strings, so element order matters.
 */
package com.pelviza.config.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class KvpNodeTest {

  /** An unnamed wrapper holding the elements of xml, as results and caches are held. */
  static KvpNode wrap(String xml) throws Exception {
    // The extra w root lets xml hold several top-level elements, which a single document would not
    // allow.
    KvpNode parsed = KvpNode.fromDom(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(("<w>" + xml + "</w>").getBytes("UTF-8"))).getDocumentElement());
    KvpNode w = new KvpNode();
    for (Object c : parsed.getChildren(new ArrayList()))
      w.addChild((KvpNode) c);
    // Adding children marks the wrapper as changed; resetting the flag lets tests check hasChanged
    // on nodes built from it.
    w.resetChanged();
    return w;
  }

  static final String PORTS = "<port index=\"1\"><baud>9600</baud></port><port index=\"2\"><baud>115200</baud></port>";

  /** ServerDeviceStrategy.doDoCommands / processCommand, aggregate="true" over two devices. */
  @Test
  public void aggregateAnswersTheIntersectionUnderTheCommandCopy() throws Exception {
    KvpNode command = wrap("<query_setting aggregate=\"true\"><system/></query_setting>").getChild("query_setting");
    // copy(false) copies the node without its children, which is why the request's system group is
    // not in the output.
    KvpNode out = (KvpNode) command.copy(false);
    out.removeAttribute("aggregate");
    assertFalse("a fresh copy must not count as an answer", out.hasChanged());
    assertEquals("<query_setting/>", out.toXml());   // shallow: the request's groups are not echoed

    KvpNode first = wrap("<system><contact>A</contact><location>L</location></system>" + PORTS);
    KvpNode second = wrap("<port index=\"2\"><baud>115200</baud></port><port index=\"1\"><baud>9600</baud></port>"
        + "<system><contact>B</contact><location>L</location></system>");
    KvpNode aggregate = new KvpNode();
    // The first device's result is merged in, then intersect keeps only what the second device
    // holds with equal values. Contact A against B is dropped, while location L and both ports
    // stay, even though the second device lists the ports in another order.
    aggregate.merge(first, true);
    aggregate.intersect(second);
    out.mergeChildrenFrom(aggregate, true);
    assertEquals("<query_setting><system><location>L</location></system>" + PORTS + "</query_setting>", out.toXml());
    // the first device's own result is not cut down by the intersection
    assertEquals("A", first.getChild("system").getChild("contact").getStringValue());

    KvpNode reply = new KvpNode();   // unnamed wrappers write only their children
    reply.addChild(out);
    assertEquals(out.toXml(), reply.toXml());
    // Adding out marks the wrapper as changed even though out itself was a fresh, unchanged copy.
    assertTrue(reply.hasChanged());
  }

  /** SoftDeviceImpl: set_setting parameters merged into the cache, queries answered with copies. */
  @Test
  public void cacheMergeKeepsUntouchedFieldsAndAnswersAreDeepCopies() throws Exception {
    KvpNode cache = wrap("<system><contact>A</contact><location>L</location></system>" + PORTS);
    // merge adds groups the cache lacks (zigbee) and replaces only the fields given (contact, and
    // the baud of port 2). Ports are matched by index, so location and port 1 keep their values.
    cache.merge(wrap("<system><contact>B</contact></system><port index=\"2\"><baud>4800</baud></port>"
        + "<zigbee><channel>15</channel></zigbee>"));
    String expected = "<system><contact>B</contact><location>L</location></system>"
        + "<port index=\"1\"><baud>9600</baud></port><port index=\"2\"><baud>4800</baud></port>"
        + "<zigbee><channel>15</channel></zigbee>";
    assertEquals(expected, cache.toXml());

    // copy() with no argument is deep. Editing a field, clearing port index 1 and merging a new
    // group into the answer must leave the cache's XML exactly as before.
    KvpNode answer = (KvpNode) cache.copy();
    assertFalse(answer.hasChanged());
    answer.getChild("system").getChild("contact").setStringValue("X");
    answer.getChild("port", 1).clear();
    answer.merge(wrap("<extra/>"));
    assertEquals("a caller's change reached the cache", expected, cache.toXml());
  }
}
