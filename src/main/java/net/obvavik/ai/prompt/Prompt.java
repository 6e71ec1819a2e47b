/*
 * Holds the PromptBase settings plus a plain system string, empty by default, and a list of user
 * contents; PromptTemplate.toPrompt fills one in, and the format classes write and read it.
 */
package net.obvavik.ai.prompt;

import java.util.ArrayList;
import java.util.List;

public class Prompt extends PromptBase {

  /**
   * The system prompt.
   */
  private String system = "";

  /**
   * The user contents.
   */
  private List<Content> user = new ArrayList<>();

  public Prompt(String id, String type) {
    this.id = id;
    this.type = type;
  }

  public String getSystem() {
    return this.system;
  }

  public List<Content> getUser() {
    return this.user;
  }

  public void setSystem(String system) {
    this.system = system;
  }

  /**
   * The list is stored and returned by reference, so changes made through getUser or to the list
   * passed here show up in this prompt.
   */
  public void setUser(List<Content> user) {
    this.user = user;
  }

  @Override
  public String toString() {
    return "Prompt{" +
      "id='" + this.id + '\'' +
      ", type='" + this.type + '\'' +
      ", temperature=" + this.temperature +
      ", maxTokens=" + this.maxTokens +
      ", model=" + this.model +
      ", system='" + this.system + '\'' +
      ", user=" + this.user +
      '}';
  }
}
