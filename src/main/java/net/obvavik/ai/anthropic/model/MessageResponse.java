/*
 * Models a successful messages reply read by Jackson. The creator sets id, model, content and
 * usage; type, role, stop reason, stop sequence and container are filled afterwards through field
 * annotations or setters. Keys absent from the body leave the field initializers in place, so type
 * reads "message", role "assistant" and stop reason "end_turn" unless the body says otherwise.
 * toString lists every field, including the container, which has no getter.
 */
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

public class MessageResponse implements SuccessfulResponse {

  private final String id;

  /**
   * Default used when the body has no type key; when the key is present Jackson overwrites it
   * after construction.
   */
  @JsonProperty("type")
  private String type = "message";

  @JsonProperty("role")
  private String role = "assistant";

  private final String model;

  private List<MessageContent> content;

  /**
   * Starts as "end_turn" so a reply without the key still reports a stop reason; an explicit JSON
   * null replaces it with null.
   */
  @JsonProperty("stop_reason")
  private String stopReason = "end_turn";

  /**
   * Stays null unless the body names a stop sequence; the sample body below carries null.
   */
  @JsonProperty("stop_sequence")
  private @Nullable String stopSequence;

  private MessageUsage usage;

  // {"id":"msg_016Z58VLS44EwLNoymqJw5Y6","type":"message","role":"assistant","model":"claude-sonnet-4-20250514",
  // "content":[{"type":"text","text":"The capital of the France is Paris."}],"stop_reason":"end_turn",
  // "stop_sequence":null,"usage":{"input_tokens":337,"cache_creation_input_tokens":0,"cache_read_input_tokens":0,
  // "cache_creation":{"ephemeral_5m_input_tokens":0,"ephemeral_1h_input_tokens":0},"output_tokens":13,
  // "service_tier":"standard"},"container":null}

  @SuppressWarnings("unused")
  private @Nullable MessageContainer container;

  /**
   * Only these four keys are bound through the constructor, so the other fields still hold their
   * defaults while it runs and are set after it returns.
   */
  @JsonCreator
  MessageResponse(@JsonProperty("id") String id,
                  @JsonProperty("model") String model,
                  @JsonProperty("content") List<MessageContent> content,
                  @JsonProperty("usage") MessageUsage usage) {
    this.id = id;
    this.content = content;
    this.model = model;
    this.usage = usage;
  }

  public String getId() {
    return this.id;
  }

  /**
   * @return the type
   */
  public String getType() {
    return this.type;
  }

  /**
   * @return the role
   */
  public String getRole() {
    return this.role;
  }

  /**
   * @return the model
   */
  public String getModel() {
    return this.model;
  }

  /**
   * @return the content
   */
  public List<MessageContent> getContent() {
    return this.content;
  }

  /**
   * @return the usage
   */
  public MessageUsage getUsage() {
    return this.usage;
  }

  /**
   * @return the stopReason (default is 'end_turn')
   */
  public String getStopReason() {
    return this.stopReason;
  }

  /**
   * @return the stopSequence
   */
  public String getStopSequence() {
    // May return null, since the field is nullable and null is its starting value.
    return this.stopSequence;
  }

  public void setStopReason(String stopReason) {
    this.stopReason = stopReason;
  }

  public void setStopSequence(@Nullable String stopSequence) {
    this.stopSequence = stopSequence;
  }

  /**
   * The container is read only by toString; no getter exposes it.
   */
  public void setContainer(@Nullable MessageContainer container) {
    this.container = container;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return "MessageResponse{"
        + "id='" + this.id + '\''
        + ", type='" + this.type + '\''
        + ", role='" + this.role + '\''
        + ", model='" + this.model + '\''
        + ", content=" + this.content
        + ", stopReason='" + this.stopReason + '\''
        + ", stopSequence='" + this.stopSequence + '\''
        + ", usage=" + this.usage
        + ", container=" + this.container
        + '}';
  }
}
