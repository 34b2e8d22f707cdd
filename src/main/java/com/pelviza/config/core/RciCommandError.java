package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An RCI error: <error id="code"><desc>description</desc>[<hint>..</hint>]</error>.
 * Codes used by the module: 300 processing (server) error, 302 device not provisioned,
 * 303 device not available; alarm validation uses the codes of AlarmConstants.
 */
public class RciCommandError {

   /** Code of an internal (processing) failure. */
   public static final int PROCESSING_ERROR = 300;

   private String element;
   private int errorCode;
   private int level;
   private String description;
   /**
    * Hints keep their order; toNode writes one hint element each, after desc.
    */
   private List hints = new ArrayList();

   /**
    * @param element the offending element or field ("" for a command-level error)
    * @param errorCode the error id
    * @param level the error level (1 everywhere in the module)
    * @param description the text shown in desc
    */
   public RciCommandError(String element, int errorCode, int level, String description) {
      // element shows only in toString; toNode never writes it, so it is not sent in replies.
      this.element = element;
      this.errorCode = errorCode;
      this.level = level;
      this.description = description;
   }

   public int getErrorCode() {
      return errorCode;
   }

   public String getDescription() {
      return description;
   }

   public void addHint(String hint) {
      hints.add(hint);
   }

   /**
    * The error as a tree node: <error id="N"><desc>text</desc>[<hint>h</hint>...]</error>.
    */
   public KvpNode toNode() {
      KvpNode error = new KvpNode("error");
      error.setAttribute("id", String.valueOf(errorCode));
      KvpNode desc = new KvpNode("desc");
      // A null description still gives an empty desc element, so desc is always present.
      desc.setStringValue(null == description ? "" : description);
      error.addChild(desc);
      Iterator i = hints.iterator();
      while (i.hasNext()) {
         KvpNode hint = new KvpNode("hint");
         // A null hint is written as an empty hint element.
         hint.setStringValue((String) i.next());
         error.addChild(hint);
      }
      return error;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder("RciCommandError ");
      sb.append(errorCode);
      // A null or empty element is left out: code 300, level 1, text "x" gives "RciCommandError
      // 300 (level 1): x".
      if (null != element && element.length() > 0)
         sb.append(" on ").append(element);
      sb.append(" (level ").append(level).append("): ").append(description);
      if (!hints.isEmpty())
         sb.append(" hints: ").append(hints);
      return sb.toString();
   }
}
