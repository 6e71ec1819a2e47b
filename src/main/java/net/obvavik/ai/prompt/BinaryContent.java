/*
 * Supplies getText for byte-backed content: plain text decodes as UTF-8, and anything else becomes
 * Base64 of the bytes.
 */
package net.obvavik.ai.prompt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public abstract class BinaryContent implements Content {

  @Override
  public String getText() {
    if (isText()) {
      return new String(this.getBytes(), StandardCharsets.UTF_8);
    }
    return Base64.getEncoder().encodeToString(this.getBytes());
  }
}
