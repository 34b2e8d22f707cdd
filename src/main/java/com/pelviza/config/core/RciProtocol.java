package com.pelviza.config.core;

/**
 * Conventions of the RCI protocol.
 */
public final class RciProtocol {

   private RciProtocol() {
   }

   /**
    * RCI on/off values: "on" is true, anything else (including null) is false.
    */
   public static boolean parseOnOff(String value) {
      // Trimmed and case-insensitive: " ON " is true, "yes" is false.
      return null != value && "on".equalsIgnoreCase(value.trim());
   }

   /**
    * True when the value is one of the RCI on/off values.
    */
   public static boolean isOnOff(String value) {
      if (null == value)
         return false;
      String v = value.trim();
      // Same trimming rule as parseOnOff, so " Off" is accepted but "" is not.
      return "on".equalsIgnoreCase(v) || "off".equalsIgnoreCase(v);
   }
}
