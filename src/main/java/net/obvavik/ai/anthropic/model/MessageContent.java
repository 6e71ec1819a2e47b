package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A content block of an answer.
 *
 * <pre>{"type": "text", "text": "The capital of the France is Paris."}</pre>
 */
public class MessageContent {

  private final String type;
  private final String text;

  /**
   * Jackson builds the block through this constructor; a block with no "text" property gets a null
   * text.
   */
  @JsonCreator
  public MessageContent(@JsonProperty("type") String type, @JsonProperty("text") String text) {
    this.type = type;
    this.text = text;
  }

  public String getType() {
    return this.type;
  }

  /**
   * Null for a block that has no text.
   */
  public String getText() {
    return this.text;
  }

  @Override
  public String toString() {
    return "MessageContent{" +
        "type='" + this.type + '\'' +
        ", text='" + this.text + '\'' +
        '}';
  }
}
