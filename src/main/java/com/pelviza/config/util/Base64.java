package com.pelviza.config.util;

/**
 * Base64 decoding of text taken from XML: line breaks, blanks and other characters outside the
 * base64 alphabet are skipped.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String text) {
        // The MIME decoder skips characters outside the base64 alphabet instead of throwing.
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
