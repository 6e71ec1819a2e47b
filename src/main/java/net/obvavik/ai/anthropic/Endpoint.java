/*
 * Lists Anthropic REST paths together with their HTTP method names. Paths may contain {name}
 * placeholders, which getPath(Map) fills in. AnthropicApi appends these paths to its base URL and
 * chooses GET or POST itself.
 */
package net.obvavik.ai.anthropic;

import java.util.Map;

/**
 * HTTP endpoints for Anthropic.
 */
public enum Endpoint {

  MESSAGES("/v1/messages","POST"),

  COUNT_MESSAGE_TOKENS("/v1/messages/count_tokens","POST"),

  LIST_MODELS("/v1/models","GET"),

  /**
   * {model_id} is filled from the "model_id" key that AnthropicApi.getModel passes in.
   */
  GET_MODEL("/v1/models/{model_id}","GET"),

  CREATE_MESSAGE_BATCH("/v1/messages/batches","POST"),

  RETRIEVE_MESSAGE_BATCH("/v1/messages/batches/{message_batch_id}","GET"),

  RETRIEVE_MESSAGE_BATCH_RESULTS("/v1/messages/batches/{message_batch_id}/results","GET"),

  LIST_MESSAGE_BATCHES("/v1/messages/batches","GET"),

  CANCEL_MESSAGE_BATCH("/v1/messages/batches/{message_batch_id}/cancel","POST"),

  DELETE_MESSAGE_BATCH("/v1/messages/batches/{message_batch_id}","DELETE"),

  CREATE_FILE("/v1/files","POST"),

  LIST_FILES("/v1/files","GET"),

  GET_FILE_METADATA("/v1/files/{file_id}","GET"),

  GET_FILE_CONTENT("/v1/files/{file_id}/content","GET"),

  DELETE_FILE("/v1/files/{file_id}","DELETE"),

  ;

  private final String path;
  private final String method;

  Endpoint(String path, String method) {
    this.path = path;
    this.method = method;
  }

  public String getPath() {
    return path;
  }

  /**
   * Replaces every literal occurrence of each "{key}" with its value; for example, GET_MODEL with
   * {model_id=abc} gives "/v1/models/abc". Keys with no matching placeholder are ignored, and
   * placeholders with no entry stay in the path as written.
   */
  public String getPath(Map<String,String> parameters) {
    String path = this.path;
    for (Map.Entry<String,String> p : parameters.entrySet()) {
      path = path.replace("{" + p.getKey() + "}", p.getValue());
    }
    return path;
  }

  public String getMethod() {
    return method;
  }

}
