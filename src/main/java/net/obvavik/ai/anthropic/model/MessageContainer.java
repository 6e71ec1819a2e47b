/*
 * Carries the id and expiry of a container object attached to a message response, both kept as the
 * raw JSON strings with no parsing of the expiry.
 */
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MessageContainer {

  private final String expiresAt;

  private final String id;

  @JsonCreator
  public MessageContainer(@JsonProperty("id") String id, @JsonProperty("expires_at") String expiresAt) {
    this.id = id;
    this.expiresAt = expiresAt;
  }

  public String getId() {
    return this.id;
  }

  public String getExpiresAt() {
    return this.expiresAt;
  }

}
