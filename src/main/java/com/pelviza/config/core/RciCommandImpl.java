package com.pelviza.config.core;

import com.pelviza.config.util.XmlHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base of every RCI command.
 *
 * The parameters node is the request element (its children are the groups or sub-requests, its
 * own attributes belong to the request, e.g. target on do_command). The command attributes
 * (addAttribute/getAttributes) start as a copy of the request element's attributes; attributes
 * added later (device_id, pan_id, action) stay on the server.
 *
 * Wire format, written by writeToStream:
 *   <rci_request version="1.1"><NAME request attributes>request children</NAME></rci_request>
 * and read by readResult:
 *   <rci_reply version="1.1"><NAME>result children</NAME></rci_reply>
 * The result children become the result data (an unnamed node). Error elements stay in the
 * tree; the ones directly under NAME are also command errors.
 */
public abstract class RciCommandImpl implements RciCommand {

   private String name;
   private KvpNode parameters;
   /**
    * Kept apart from the parameters node: addAttribute and removeAttribute never change the
    * written request.
    */
   private Map attributes = new LinkedHashMap();
   private RciCommandResultImpl result;
   private KvpNodeAttributeFilter xmlFilter;

   protected RciCommandImpl(String name, KvpNode source) {
      this.name = name;
      this.parameters = source;
      // With a null source there are no attributes, and requestElement writes an empty element.
      if (null != source)
         attributes.putAll(source.getAttributes());
   }

   protected RciCommandImpl(String name, Node source) {
      // source must not be null, since fromDom reads its name at once.
      this(name, KvpNode.fromDom(source));
   }

   public String getName() {
      return name;
   }

   public KvpNode getParameters() {
      return parameters;
   }

   // ---- result

   public RciCommandResult getResult() {
      // Created on demand, so getResult never returns null.
      if (null == result)
         result = new RciCommandResultImpl(this);
      return result;
   }

   /** Starts a new, empty result (data and errors). */
   public void createResult() {
      clearResult();
   }

   public void clearResult() {
      // A new object: a result fetched earlier keeps its old data and errors.
      result = new RciCommandResultImpl(this);
   }

   /** Never null: an empty unnamed node until data is set. */
   public KvpNode getResultData() {
      return ((RciCommandResultImpl) getResult()).getResultData();
   }

   public void setResultData(KvpNode data) {
      ((RciCommandResultImpl) getResult()).setResultData(data);
   }

   public void addError(RciCommandError error) {
      ((RciCommandResultImpl) getResult()).addError(error);
   }

   public void addProcessingError(Exception e) {
      addError(RciCommandResultImpl.processingError(e));
   }

   public void addProcessingError(String message) {
      addError(new RciCommandError("", RciCommandError.PROCESSING_ERROR, 1, message));
   }

   public Collection getErrors() {
      return ((RciCommandResultImpl) getResult()).getErrors();
   }

   /** True when an error was added or the result data holds an error node. */
   public boolean hasErrors() {
      return ((RciCommandResultImpl) getResult()).hasErrors();
   }

   // ---- command attributes

   public void addAttribute(String key, String value) {
      attributes.put(key, value);
   }

   public void removeAttribute(String key) {
      attributes.remove(key);
   }

   public Map getAttributes() {
      return attributes;
   }

   /** True when the request asks to bypass the cache (action="get_latest"). */
   public boolean hasGetLatestOption() {
      // Only the exact, case-sensitive value counts.
      return "get_latest".equals(attributes.get("action"));
   }

   /** The filter applied when the request is written (null: none). */
   public void setXmlFilter(KvpNodeAttributeFilter filter) {
      xmlFilter = filter;
   }

   // ---- running and replies

   /**
    * Device commands run through a SoftDevice, not on the server: here they only record a
    * processing error.
    */
   public void doCommand() {
      // Nothing is thrown; the caller learns of this only from the errors.
      addProcessingError(name + " is a device command; it needs a device");
   }

   public void resultToXml(StringBuilder sb, String indent) {
      getResult().toXml(sb, indent);
   }

   /** Version written in the rci_reply. */
   String getReplyVersion() {
      return "1.1";
   }

   /** Element name that wraps the result in the rci_reply. */
   String getReplyName() {
      return name;
   }

   // ---- request XML

   /** Writes the command element: <NAME request attributes>request children</NAME>. */
   public void toXml(StringBuilder sb, String indent) {
      if (null != indent)
         sb.append(indent);
      requestElement().toXml(sb, xmlFilter);
   }

   /** The request under the command name: the parameters node's attributes, value and children. */
   private KvpNode requestElement() {
      // A shallow copy, so renaming leaves parameters untouched; the children added below are the
      // parameters' own nodes, not copies.
      KvpNode element = (null == parameters) ? new KvpNode() : (KvpNode) parameters.copy(false);
      element.setName(name);
      if (null != parameters) {
         ArrayList children = new ArrayList();
         parameters.getChildren(children);
         Iterator i = children.iterator();
         while (i.hasNext())
            element.addChild((KvpNode) i.next());
      }
      return element;
   }

   public void writeToStream(DataOutputStream out) throws IOException {
      // A query_state with no groups writes <rci_request
      // version="1.1"><query_state/></rci_request>.
      StringBuilder sb = new StringBuilder("<rci_request version=\"1.1\">");
      requestElement().toXml(sb, xmlFilter);
      sb.append("</rci_request>");
      // Only the UTF-8 bytes: no length prefix, and the stream is neither flushed nor closed here.
      out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
   }

   public void readResult(InputStream in) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      // Reads to end of stream (read gives -1), so the reply is complete only once the other side
      // ends the stream.
      while ((n = in.read(buf)) > 0)
         bytes.write(buf, 0, n);
      Document doc = XmlHelper.parseDocument(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

      RciCommandResultImpl res = (RciCommandResultImpl) getResult();
      // Appends to the existing data: reading twice without clearResult doubles the children.
      KvpNode data = res.getResultData();
      // rci_reply holds the command element; an error straight under rci_reply counts as a
      // command-level error too.
      for (Node c = doc.getDocumentElement().getFirstChild(); null != c; c = c.getNextSibling()) {
         // Whitespace text between elements is skipped.
         if (Node.ELEMENT_NODE != c.getNodeType())
            continue;
         if ("error".equals(c.getNodeName())) {
            readChild(c, data, res);
            continue;
         }
         // The element's name is not compared with the command name; the children of every
         // non-error element are read.
         for (Node g = c.getFirstChild(); null != g; g = g.getNextSibling()) {
            if (Node.ELEMENT_NODE == g.getNodeType())
               readChild(g, data, res);
         }
      }
   }

   private static void readChild(Node element, KvpNode data, RciCommandResultImpl res) {
      KvpNode child = KvpNode.fromDom(element);
      // Only errors at this level become command errors; errors nested deeper stay in the tree
      // only.
      data.addChild(child);
      if ("error".equals(child.getName()))
         res.addErrorInData(toError(child));
   }

   /** An RciCommandError from an <error id="N"><desc>..</desc><hint>..</hint></error> node. */
   private static RciCommandError toError(KvpNode node) {
      // A missing or non-numeric id gives code 1; id=" 302 " gives 302.
      int code = 1;
      try {
         code = Integer.parseInt(node.getAttribute("id").trim());
      } catch (RuntimeException e) {
         // no usable id: keep 1
      }
      KvpNode desc = node.getChild("desc");
      // Without a desc child, the error element's own trimmed text becomes the description.
      RciCommandError error = new RciCommandError("", code, 1,
            (null == desc) ? node.getStringValue() : desc.getStringValue());
      ArrayList hints = new ArrayList();
      node.getChildren("hint", hints);
      Iterator i = hints.iterator();
      while (i.hasNext())
         error.addHint(((KvpNode) i.next()).getStringValue());
      return error;
   }

   // ---- text

   /** The command, its attributes, request and result (with the errors), for logs. */
   public String toString() {
      StringBuilder sb = new StringBuilder(getClass().getName());
      sb.append(' ').append(name).append(' ').append(attributes).append('\n');
      sb.append("request: ");
      requestElement().toXml(sb, xmlFilter);
      sb.append('\n').append("result: ");
      // May create an empty result when none exists yet.
      getResult().toXml(sb, "");
      sb.append('\n');
      return sb.toString();
   }
}
