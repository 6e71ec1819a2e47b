package net.obvavik.ai.prompt;

import java.time.Instant;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Settings shared by templates and prompts; every field except model has a non-null default.
 */
public class PromptBase {
  /**
   * Unique identifier for the prompt.
   */
  protected String id = Instant.now().toString();
  /**
   * Type of the prompt (e.g., sample).
   */
  protected String type = "sample";
  /**
   * Temperature setting for the prompt.
   */
  protected double temperature = 0;
  /**
   * Maximum number of tokens for the prompt.
   */
  protected int maxTokens = 1000;
  /**
   * Owner of the prompt.
   */
  protected String owner = "public";
  /**
   * Name of the model to use.
   */
  protected @Nullable String model = null;

  public String getId() {
    return this.id;
  }

  public int getMaxTokens() {
    return this.maxTokens;
  }

  public @Nullable String getModel() {
    return this.model;
  }

  public String getOwner() {
    return this.owner;
  }

  public double getTemperature() {
    return this.temperature;
  }

  public String getType() {
    return this.type;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setMaxTokens(int maxTokens) {
    this.maxTokens = maxTokens;
  }

  public void setModel(@Nullable String model) {
    this.model = model;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * Only 0 to 1 inclusive is accepted, and every parser goes through this, so files with larger
   * values fail to load.
   */
  public void setTemperature(double temperature) throws IllegalArgumentException {
    if (temperature < 0 || temperature > 1) {
      throw new IllegalArgumentException("Temperature must be between 0 and 1");
    }
    this.temperature = temperature;
  }

  public void setType(String type) {
    this.type = type;
  }
}
