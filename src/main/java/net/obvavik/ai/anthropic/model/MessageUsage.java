/*
 * Holds the token counts from the usage object of a message reply. Input tokens, output tokens and
 * service tier come through the creator. The cache counters, the cache creation breakdown and
 * server tool usage are bound by field annotations afterwards, and they keep zero or null when
 * their keys are absent. The two nested classes hold the cache tokens split by lifetime and the
 * count of web search requests, each field starting at zero.
 */
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.eclipse.jdt.annotation.Nullable;

public final class MessageUsage {

  /**
   * These are primitive ints, so with Jackson's default settings a missing input_tokens or
   * output_tokens key binds as 0.
   */
  private final int inputTokens;
  private final int outputTokens;
  /**
   * Null when the body has no cache_creation object; the sample below shows one with both
   * lifetimes at zero.
   */
  @JsonProperty("cache_creation")
  private @Nullable CacheCreation cacheCreation;
  /**
   * Tokens written to the cache on this call, reported apart from inputTokens; stays 0 when the
   * key is absent.
   */
  @JsonProperty("cache_creation_input_tokens")
  private int cacheCreationInputTokens = 0;
  @JsonProperty("cache_read_input_tokens")
  private int cacheReadInputTokens = 0;
  private final String serviceTier;
  /**
   * Null unless the body carries server_tool_use, so callers of getServerToolUse must allow for
   * null.
   */
  @JsonProperty("server_tool_use")
  private @Nullable ServerToolUse serverToolUse;

  // "usage":{"input_tokens":337,"cache_creation_input_tokens":0,"cache_read_input_tokens":0,
  // "cache_creation":{"ephemeral_5m_input_tokens":0,"ephemeral_1h_input_tokens":0},
  // "output_tokens":13,"service_tier":"standard"},"container":null}

  @JsonCreator
  public MessageUsage(@JsonProperty("input_tokens") int inputTokens,
                      @JsonProperty("output_tokens") int outputTokens,
                      @JsonProperty("service_tier") String serviceTier) {
    this.inputTokens = inputTokens;
    this.outputTokens = outputTokens;
    this.serviceTier = serviceTier;
  }

  public int getInputTokens() {
    return this.inputTokens;
  }

  public int getOutputTokens() {
    return this.outputTokens;
  }

  public int getCacheCreationInputTokens() {
    return this.cacheCreationInputTokens;
  }

  public int getCacheReadInputTokens() {
    return this.cacheReadInputTokens;
  }

  public String getServiceTier() {
    return this.serviceTier;
  }

  public @Nullable CacheCreation getCacheCreation() {
    return this.cacheCreation;
  }

  public @Nullable ServerToolUse getServerToolUse() {
    return this.serverToolUse;
  }

  /**
   * Package-private, so only code in this package can replace the breakdown; the field is also
   * annotated for Jackson.
   */
  void setCacheCreation(CacheCreation cacheCreation) {
    this.cacheCreation = cacheCreation;
  }

  @Override
  public String toString() {
    return "Usage{" +
        "inputTokens=" + this.inputTokens +
        ", outputTokens=" + this.outputTokens +
        ", cacheCreation=" + this.cacheCreation +
        ", cacheCreationInputTokens=" + this.cacheCreationInputTokens +
        ", cacheReadInputTokens=" + this.cacheReadInputTokens +
        ", serviceTier='" + this.serviceTier + '\'' +
        ", serverToolUse=" + this.serverToolUse +
        '}';
  }

  /**
   * Splits cache-creation tokens by lifetime, one hour and five minutes, bound from the
   * ephemeral_1h and ephemeral_5m keys; each stays 0 when its key is missing.
   */
  public static final class CacheCreation {
    @JsonProperty("ephemeral_1h_input_tokens")
    int ephemeral1hInputTokens = 0;
    @JsonProperty("ephemeral_5m_input_tokens")
    int ephemeral5mInputTokens = 0;

    void setEphemeral1hInputTokens(int ephemeral1hInputTokens) {
      this.ephemeral1hInputTokens = ephemeral1hInputTokens;
    }

    void setEphemeral5mInputTokens(int ephemeral5mInputTokens) {
      this.ephemeral5mInputTokens = ephemeral5mInputTokens;
    }

    public int getEphemeral1hInputTokens() {
      return this.ephemeral1hInputTokens;
    }

    public int getEphemeral5mInputTokens() {
      return this.ephemeral5mInputTokens;
    }
  }

  /**
   * Counts server-side tool use; only web search requests have a field here, starting at 0.
   */
  public static final class ServerToolUse {
    @JsonProperty("web_search_requests")
    private int webSearchRequests = 0;

    void setWebSearchRequests(int webSearchRequests) {
      this.webSearchRequests = webSearchRequests;
    }

    public int getWebSearchRequests() {
      return this.webSearchRequests;
    }
  }
}
