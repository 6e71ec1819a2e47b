package net.obvavik.ai.anthropic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Anthropic messages
 *
 * <pre>
 *    "messages": [
 *          {
 *              "role": "user",
 *              "content": [
 *                 {
 *                     "type": "text",
 *                     "text": "What is in this document?"
 *                 },
 *                 {
 *                     "type": "document",
 *                     "source": {
 *                       "type": "url",
 *                       "url": "https://example.com/document.pdf"
 *                     }
 *                   }
 *              ]
 *          }
 *      ]
 * </pre>
 *
 * The contents can be text, a document or an image {@link ClaudeContent}
 */
public final class ClaudeMessage {

  public enum Role {
    ASSISTANT, USER;
  }

  private final Role role;
  private final List<ClaudeContent> content;

  /**
   * Role must not be null; the text becomes the first content item with AUTO caching.
   */
  public ClaudeMessage(Role role, String text) {
    this.content = new ArrayList<>();
    this.role = Objects.requireNonNull(role);
    this.content.add(new ClaudeContent(text));
  }

  public ClaudeMessage(Role role) {
    this.content = new ArrayList<>();
    this.role = Objects.requireNonNull(role);
  }

  public ClaudeMessage(String text) {
    this(Role.USER, text);
  }

  /**
   * Defaults to a user message with no content.
   */
  public ClaudeMessage() {
    this.content = new ArrayList<>();
    this.role = Role.USER;
  }

  public void addContent(String text) {
    this.content.add(new ClaudeContent(text));
  }

  public void addContent(byte[] bytes, String mediatype) {
    this.content.add(new ClaudeContent(bytes, mediatype));
  }

  public Role getRole() {
    return role;
  }

  public String getRoleAsString() {
    return role.toString().toLowerCase();
  }

  /**
   * The live list is returned, so callers can add or remove content directly.
   */
  public List<ClaudeContent> getContents() {
    return content;
  }

}
