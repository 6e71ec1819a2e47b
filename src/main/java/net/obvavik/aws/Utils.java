package net.obvavik.aws;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing and encoding helpers used when signing requests.
 */
public final class Utils {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private Utils() {
  }

  /**
   * @return The lower-case hex SHA-256 of the bytes.
   */
  public static String hash(byte[] data) {
    try {
      return toHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new UnsupportedOperationException("SHA-256 not supported", ex);
    }
  }

  /**
   * @return The lower-case hex SHA-256 of the UTF-8 bytes of the text.
   */
  public static String hash(String text) {
    return hash(text.getBytes(StandardCharsets.UTF_8));
  }

  public static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // The shift sign-extends negative bytes, and the mask keeps only the high nibble: 0xAB gives
      // "ab".
      hex.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
    }
    return hex.toString();
  }

  /**
   * Percent-encodes every UTF-8 byte but the unreserved characters (A-Z, a-z, 0-9, '-', '_', '.',
   * '~'), with upper-case hex digits.
   *
   * @param isPath true for a path, whose slashes stay as they are; false for a query name or value.
   */
  public static String uriEncode(String text, boolean isPath) {
    StringBuilder encoded = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      // The mask maps the byte to 0-255, so bytes of non-ASCII characters never match an
      // unreserved character: "é" becomes "%C3%A9".
      char c = (char) (b & 0xFF);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && isPath)) {
        encoded.append(c);
      } else {
        // HEX holds lower-case digits, so they are upper-cased here: a space gives "%20".
        encoded.append('%').append(Character.toUpperCase(HEX[(b >> 4) & 0xF]))
            .append(Character.toUpperCase(HEX[b & 0xF]));
      }
    }
    return encoded.toString();
  }
}
