/*
 * Maps each Claude model constant to its model id on three services: the Anthropic API, Bedrock
 * and Vertex. The Anthropic id is set on every entry, while the bedrock and vertex ids are null
 * for the alias entries at the top. toString yields the Anthropic id, which ClaudeRequest.toJson
 * writes as the model field and getHash folds into its digest. forId maps any of the three ids
 * back to a constant.
 */
package net.obvavik.ai.anthropic;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A list of available Claude models for Anthropic, Bedrock and Vertex.
 */
public enum ClaudeModel {

  // Claude 4 Models
  CLAUDE_OPUS_4_0("claude-opus-4-0",null,null),
  /**
   * With null bedrock and vertex ids, entries like this one can only be found by forId through
   * their Anthropic id.
   */
  CLAUDE_SONNET_4_0("claude-sonnet-4-0",null,null),

  // Other models
  CLAUDE_3_7_SONNET_LATEST("claude-3-7-sonnet-latest",null,null),
  CLAUDE_3_5_HAIKU_LATEST("claude-3-5-haiku-latest",null,null),
  CLAUDE_3_5_SONNET_LATEST("claude-3-5-sonnet-latest",null,null),
  CLAUDE_3_OPUS_LATEST("claude-3-opus-latest",null,null),

  // Claude 3 Models
  @Deprecated
  CLAUDE_3_OPUS_20240229("claude-3-opus-20240229","anthropic.claude-3-opus-20240229-v1:0","claude-3-opus@20240229"),
  @Deprecated
  CLAUDE_3_SONNET_20240229("claude-3-sonnet-20240229","anthropic.claude-3-sonnet-20240229-v1:0","claude-3-sonnet@20240229"),
  CLAUDE_3_HAIKU_20240307("claude-3-haiku-20240307","anthropic.claude-3-haiku-20240307-v1:0","claude-3-haiku@20240307"),

  // Claude 3.5 Models
  @Deprecated
  CLAUDE_3_5_SONNET_20240620("claude-3-5-sonnet-20240620","anthropic.claude-3-5-sonnet-20240620-v1:0","claude-3-5-sonnet-v1@20240620"),
  CLAUDE_3_5_HAIKU_20241022("claude-3-5-haiku-20241022","anthropic.claude-3-5-haiku-20241022-v1:0","claude-3-5-haiku@20241022"),
  @Deprecated
  CLAUDE_3_5_SONNET_20241022("claude-3-5-sonnet-20241022","anthropic.claude-3-5-sonnet-20241022-v2:0","claude-3-5-sonnet-v2@20241022"),

  // Claude 3.7
  @Deprecated
  CLAUDE_3_7_SONNET_20250219("claude-3-7-sonnet-20250219","anthropic.claude-3-7-sonnet-20250219-v1:0","claude-3-7-sonnet@20250219"),

  // Claude 4 Models
  CLAUDE_OPUS_4_20250514("claude-opus-4-20250514","anthropic.claude-opus-4-20250514-v1:0","claude-opus-4@20250514"),
  CLAUDE_SONNET_4_20250514("claude-sonnet-4-20250514","anthropic.claude-sonnet-4-20250514-v1:0","claude-sonnet-4@20250514"),

  // Claude 4.1 Models
  CLAUDE_4_1_OPUS_20250805("claude-opus-4-1-20250805","anthropic.claude-opus-4-1-20250805-v1:0","claude-opus-4-1@20250805"),

  // Claude 4.5 Models
  CLAUDE_4_5_SONNET_20250929("claude-sonnet-4-5-20250929","anthropic.claude-sonnet-4-5-20250929-v1:0","claude-sonnet-4-5@20250929"),
  CLAUDE_4_5_HAIKU_20251001("claude-haiku-4-5-20251001","anthropic.claude-haiku-4-5-20251001-v1:0","claude-haiku-4-5@20251001"),

  ;

  /**
   * Non-null on every entry; returned by toString and matched first in forId.
   */
  private final String anthropic;
  private final @Nullable String bedrock;
  private final @Nullable String vertex;

  /**
   * The bedrock and vertex arguments may be null, and forId checks for null before comparing them.
   */
  ClaudeModel(String anthropic, @Nullable String bedrock, @Nullable String vertex) {
    this.anthropic = anthropic;
    this.bedrock = bedrock;
    this.vertex = vertex;
  }

  public String getAnthropic() {
    return anthropic;
  }

  public @Nullable String getBedrock() {
    return bedrock;
  }

  public @Nullable String getVertex() {
    return vertex;
  }

  /**
   * Changing this changes the model field sent by ClaudeRequest.toJson and the input of
   * ClaudeRequest.getHash.
   */
  @Override
  public String toString() {
    return anthropic;
  }

  /**
   * Scans constants in declaration order and returns the first whose Anthropic, bedrock or vertex
   * id equals the argument. For example, the bedrock id of any dated entry returns that same
   * entry. A null or unknown id matches nothing, because equals(null) is false, so it throws
   * IllegalArgumentException.
   */
  public static ClaudeModel forId(String id) {
    for (ClaudeModel model : values()) {
      if (model.anthropic.equals(id)) return model;
      else if (model.bedrock != null && model.bedrock.equals(id)) return model;
      else if (model.vertex != null && model.vertex.equals(id)) return model;
    }
    throw new IllegalArgumentException("Unknown model Id: " + id);
  }

}
