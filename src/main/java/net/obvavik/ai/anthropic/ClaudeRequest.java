/*
 * Holds the settings and messages of one Messages API call and turns them into JSON. Setters and
 * addUserMessage fill mutable state that toJson streams through a Jackson JsonGenerator, writing
 * each message through toJsonMessage; AnthropicApi posts the result. getHash digests the token
 * limit, model, temperature, roles and contents into a SHA256 string. Content added through
 * addUserMessage joins the last message, so repeated calls build one turn with several content
 * blocks.
 */
package net.obvavik.ai.anthropic;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.obvavik.ai.util.SHA256;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A Claude request model, encapsulating the parts of a request: model, tokens, system prompt, messages, etc.
 */
public final class ClaudeRequest {

  /**
   * Defaults: this model, 1000 max tokens, temperature 0 (sent as 0), no system prompt.
   */
  private ClaudeModel model = ClaudeModel.CLAUDE_4_5_SONNET_20250929;
  /**
   * toJson writes max_tokens only while this is above zero.
   */
  private int maxTokens = 1000;
  private @Nullable String userId;
  /**
   * toJson omits the temperature field when this is negative.
   */
  private double temperature = 0;
  private @Nullable String system = null;
  /**
   * Owned by this request, but getUserMessages exposes the live list, so outside changes reach
   * toJson and getHash.
   */
  private final List<ClaudeMessage> userMessages;

  public ClaudeRequest() {
    this.userMessages = new ArrayList<>();
  }

  public ClaudeRequest(String user) {
    this.userMessages = new ArrayList<>();
    this.userMessages.add(new ClaudeMessage(user));
  }

  public ClaudeRequest(String user, int maxTokens) {
    this.maxTokens = maxTokens;
    this.userMessages = new ArrayList<>();
    this.userMessages.add(new ClaudeMessage(user));
  }

  public void setMaxTokens(int maxTokens) {
    this.maxTokens = maxTokens;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setModel(ClaudeModel model) {
    this.model = model;
  }

  public void setSystem(@Nullable String system) {
    this.system = system;
  }

  public void setTemperature(double temperature) {
    this.temperature = temperature;
  }

  /**
   * Appends to the last message whatever its role, and creates a USER message only when the list
   * is empty. For example, new ClaudeRequest("a") followed by addUserMessage("b") gives one
   * message with two text blocks, which toJsonMessage writes as an array.
   */
  public void addUserMessage(String text) {
    if (this.userMessages.isEmpty())
      this.userMessages.add(new ClaudeMessage(text));
    else
      this.userMessages.get(this.userMessages.size() -1).addContent(text);
  }

  /**
   * ClaudeContent sets the block type from mediatype: a type starting with "image" becomes IMAGE,
   * and anything else becomes DOCUMENT.
   */
  public void addUserMessage(byte[] bytes, String mediatype) {
    if (this.userMessages.isEmpty()) {
      ClaudeMessage message = new ClaudeMessage(ClaudeMessage.Role.USER);
      message.addContent(bytes, mediatype);
      this.userMessages.add(message);
    } else
      this.userMessages.get(this.userMessages.size()-1).addContent(bytes, mediatype);
  }

  public ClaudeModel getModel() {
    return model;
  }

  public double getTemperature() {
    return temperature;
  }

  public int getMaxTokens() {
    return maxTokens;
  }

  public @Nullable String getSystem() {
    return system;
  }

  public List<ClaudeMessage> getUserMessages() {
    return userMessages;
  }

  public @Nullable String getUserId() {
    return userId;
  }

  /**
   * Writes the fields in a fixed order. IOException, which is not expected when writing to a
   * StringWriter, is rethrown unchecked.
   */
  public String toJson() {
    JsonFactory factory = new JsonFactory();
    StringWriter out = new StringWriter();
    try (JsonGenerator json = factory.createGenerator(out)) {
      json.writeStartObject();

      // model is mandatory
      json.writeStringField("model", model.toString());

      // max_tokens is mandatory
      if (maxTokens > 0)
        json.writeNumberField("max_tokens", maxTokens);

      // optional system prompt
      if (system != null)
        json.writeStringField("system", system);

      // temperature, 0 included (the server's own default is 1.0)
      if (this.temperature >= 0.0)
        json.writeNumberField("temperature", this.temperature);

      // add messages
      json.writeArrayFieldStart("messages");
      // Messages are written in list order.
      for (ClaudeMessage m : userMessages) {
        toJsonMessage(m, json);
      }
      json.writeEndArray();

      // user metadata
      if (this.userId != null) {
        // The metadata object is written only when a user id has been set.
        json.writeObjectFieldStart("metadata");
        json.writeStringField("user_id", this.userId);
        json.writeEndObject();
      }

      json.writeEndObject();
      // Pushes buffered output into the StringWriter before out.toString is read below.
      json.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return out.toString();
  }

  /**
   * Uses the short form, with content as a plain string, only when the message has exactly one
   * TEXT block. Any other case, such as text plus an image, becomes an array of typed block
   * objects.
   */
  private static void toJsonMessage(ClaudeMessage m, JsonGenerator json) throws IOException {
    json.writeStartObject();
    json.writeStringField("role", m.getRoleAsString());

    List<ClaudeContent> contents = m.getContents();
    // An empty content list fails this test and is written as an empty content array.
    if (contents.size() == 1 && contents.get(0).getType() == ClaudeContent.Type.TEXT) {
      json.writeStringField("content", contents.get(0).getText());
    } else {
      json.writeArrayFieldStart("content");
      for (ClaudeContent c : contents) {
        json.writeStartObject();
        json.writeStringField("type", c.getTypeAsString());
        if (c.getType() == ClaudeContent.Type.TEXT) {
          json.writeStringField("text", c.getText());
        } else if (c.getType() == ClaudeContent.Type.IMAGE || c.getType() == ClaudeContent.Type.DOCUMENT) {
          // image/document source
          json.writeObjectFieldStart("source");
          // Binary content is always sent inline as base64, never by URL.
          json.writeStringField("type", "base64");
          json.writeStringField("media_type", c.getMediaType());
          json.writeStringField("data", c.getBytesAsBase64());
          json.writeEndObject();
        }
        // add cache control
        if (c.isCacheControlEnabled()) {
          // Added when cache control is ON, or when it is AUTO and the text exceeds 10000
          // characters or the bytes exceed 1000000. For example, a 12000-character AUTO text block
          // gets this field.
          json.writeObjectFieldStart("cache_control");
          json.writeStringField("type", "ephemeral");
          json.writeEndObject();
        }

        json.writeEndObject();
      }
      json.writeEndArray();
    }

    json.writeEndObject();
  }

  /**
   * Builds a key such as "1000|<model id>||0.0|USER:Hi" for new ClaudeRequest("Hi"). The role is
   * appended as the enum name and binary content as base64. Any change to the token limit, model,
   * temperature, message order or content yields a different digest.
   */
  public String getHash() {
    StringBuilder buffer = new StringBuilder(maxTokens +"|"+model+"||"+temperature);
    for (ClaudeMessage m : userMessages) {
      buffer.append('|').append(m.getRole());
      for (ClaudeContent c : m.getContents()) {
        buffer.append(':').append(c.getContentAsString());
      }
    }
    return SHA256.hash(buffer.toString());
  }

}
