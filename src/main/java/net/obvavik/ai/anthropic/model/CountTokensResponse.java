package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response data for a count tokens request.
 *
 * <p>The response returned object is:</p>
 *
 * <pre>{
 *   "input_tokens": 2095
 * }</pre>
 *
 */
public class CountTokensResponse implements SuccessfulResponse {

  /** The number of input tokens. */
  private final int inputTokens;

  /**
   * Creates a new response object to a count tokens request.
   *
   * @param inputTokens the number of tokens
   */
  CountTokensResponse(@JsonProperty("input_tokens") int inputTokens) {
    // The annotated parameter maps the JSON "input_tokens" field. The constructor is
    // package-private, so only code in this package creates instances.
    this.inputTokens = inputTokens;
  }

  /**
   * @return the number of input tokens
   */
  public int getInputTokens() {
    return this.inputTokens;
  }

  @Override
  public String toString() {
    return "CountTokensResponse{" +
        "inputTokens=" + this.inputTokens +
        '}';
  }

}
