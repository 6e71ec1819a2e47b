/*
 * Holds a system TextTemplate and a list of user specs on top of the PromptBase settings, and
 * renders them into a Prompt. toPrompt copies the settings, renders the system text with
 * toSystemPrompt, expands every user spec through getContents and then merges neighbouring text
 * contents with normalize.
 */
package net.obvavik.ai.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PromptTemplate extends PromptBase {

  private TextTemplate system = TextTemplate.EMPTY;

  private List<ContentSpec> user = new ArrayList<>();

  public TextTemplate getSystem() {
    return this.system;
  }

  public List<ContentSpec> getUser() {
    return this.user;
  }

  public void setSystem(String template) {
    this.system = new TextTemplate(template);
  }

  public void resetUser() {
    this.user = new ArrayList<>();
  }

  /**
   * An empty string clears the list rather than adding an empty text spec.
   */
  public void setUser(String template) {
    this.user = new ArrayList<>();
    if (!template.isEmpty()) {
      this.user.add(new TextTemplate(template));
    }
  }

  public void addUser(ContentSpec contentSpec) {
    this.user.add(contentSpec);
  }

  public String toSystemPrompt(Map<String, String> parameters, Options options) {
    return this.system.toPrompt(parameters, options);
  }

  public List<Content> toUserPrompt(Map<String, String> parameters, Options options) {
    List<Content> contents = new ArrayList<>();
    for (ContentSpec contentSpec : this.user) {
      contents.addAll(contentSpec.getContents(parameters, options));
    }
    return normalize(contents);
  }

  public Prompt toPrompt(Map<String, String> parameters) {
    return toPrompt(parameters, Options.defaultOptions());
  }

  public Prompt toPrompt(Map<String, String> parameters, Options options) {
    Prompt prompt = new Prompt(this.id, this.type);
    prompt.setMaxTokens(this.maxTokens);
    prompt.setModel(this.model);
    prompt.setOwner(this.owner);
    // Copying through the setter checks the temperature against the 0 to 1 range again.
    prompt.setTemperature(this.temperature);
    prompt.setSystem(toSystemPrompt(parameters, options));
    prompt.setUser(toUserPrompt(parameters, options));
    return prompt;
  }

  public List<String> listAttachmentRefs() {
    return this.user.stream().filter(Attachment.class::isInstance)
      .map(it -> ((Attachment) it).ref()).collect(Collectors.toList());
  }

  /**
   * System placeholders come first, then those of each text spec in order; duplicates are kept and
   * attachments add none.
   */
  public List<String> listPlaceholders() {
    List<String> placeholders = new ArrayList<>(this.system.placeholders());
    for (ContentSpec spec : this.user) {
      if (spec instanceof TextTemplate) {
        placeholders.addAll(((TextTemplate) spec).placeholders());
      }
    }
    return placeholders;
  }

  /**
   * Runs of text are joined and empty text adds nothing: text "a", text "b", an image and text "c"
   * become text "ab", the image and text "c", while a list holding only empty texts becomes empty.
   */
  public static List<Content> normalize(List<Content> contents) {
    List<Content> normalized = new ArrayList<>();
    StringBuilder coalesce = new StringBuilder();
    for (Content content : contents) {
      if (content.isText()) {
        coalesce.append(content.getText());
      } else {
        if (coalesce.length() > 0) {
          normalized.add(new TextContent(coalesce.toString()));
          coalesce.setLength(0);
        }
        normalized.add(content);
      }
    }
    if (coalesce.length() > 0) {
      normalized.add(new TextContent(coalesce.toString()));
    }
    return normalized;
  }
}
