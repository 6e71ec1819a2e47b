/*
 * Plain-text prompt content of media type text/plain, whose bytes are its UTF-8 encoding; equality
 * and hashing go by the text alone.
 */
package net.obvavik.ai.prompt;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class TextContent implements Content {

  private final String text;

  /**
   * Null text fails here, so no other method needs a null check.
   */
  TextContent(String text) {
    this.text = Objects.requireNonNull(text, "Text cannot be null.");
  }

  @Override
  public String mediaType() {
    return "text/plain";
  }

  @Override
  public String getText() {
    return this.text;
  }

  @Override
  public byte[] getBytes() {
    // String.getBytes returns a new array on each call.
    return this.text.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    return this.text.equals(((TextContent) o).text);
  }

  @Override
  public int hashCode() {
    return this.text.hashCode();
  }

  @Override
  public String toString() {
    return "TextContent{" + this.text + "}";
  }
}
