/*
 * Wraps one page of the model list: the ModelInfo entries, the has_more flag, and the ids of the
 * first and last entries. All four are set once through the creator.
 */
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ModelsResponse implements SuccessfulResponse {

  private final List<ModelInfo> data;
  /**
   * A missing has_more key binds as false, so an absent flag reads as no further page.
   */
  private final boolean hasMore;
  private final String firstId;
  private final String lastId;

  @JsonCreator
  public ModelsResponse(@JsonProperty("data") List<ModelInfo> data,
                        @JsonProperty("has_more") boolean hasMore,
                        @JsonProperty("first_id") String firstId,
                        @JsonProperty("last_id") String lastId) {
    this.data = data;
    this.hasMore = hasMore;
    this.firstId = firstId;
    this.lastId = lastId;
  }

  /**
   * Returns the stored list itself rather than a copy, so a caller's changes are seen by this
   * object.
   */
  public List<ModelInfo> getData() {
    return this.data;
  }

  public boolean hasMore() {
    return this.hasMore;
  }

  public String getFirstId() {
    return this.firstId;
  }

  public String getLastId() {
    return this.lastId;
  }

  @Override
  public String toString() {
    return "ModelsResponse{" +
        "data=" + this.data +
        ", hasMore=" + this.hasMore +
        ", firstId='" + this.firstId + '\'' +
        ", lastId='" + this.lastId + '\'' +
        '}';
  }
}
