package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One entry of the model list. All four values are kept as strings; "created_at" is never parsed
 * to a time.
 */
public class ModelInfo implements SuccessfulResponse {

  private final String type;
  private final String id;
  private final String displayName;
  private final String createdAt;

  /**
   * Creates the information for a single model, as found in the list of models.
   *
   * <p>e.g.</p>
   *
   * <p>The response returned object is:</p>
   *
   * <pre>{
   *   "data": [
   *     {
   *       "type": "model",
   *       "id": "claude-opus-4-20250514",
   *       "display_name": "Claude Opus 4",
   *       "created_at": "2025-05-22T00:00:00Z"
   *     },
   *     {
   *       "type": "model",
   *       "id": "claude-sonnet-4-20250514",
   *       "display_name": "Claude Sonnet 4",
   *       "created_at": "2025-05-22T00:00:00Z"
   *     },
   *     {
   *       "type": "model",
   *       "id": "claude-3-7-sonnet-20250219",
   *       "display_name": "Claude Sonnet 3.7",
   *       "created_at": "2025-02-19T00:00:00Z"
   *     },
   *     {
   *       "type": "model",
   *       "id": "claude-3-5-sonnet-20241022",
   *       "display_name": "Claude Sonnet 3.5 (New)",
   *       "created_at": "2024-10-22T00:00:00Z"
   *     },
   *     {
   *       "type": "model",
   *       "id": "claude-3-5-haiku-20241022",
   *       "display_name": "Claude Haiku 3.5",
   *       "created_at": "2024-10-22T00:00:00Z"
   *     },
   *     {
   *       "type": "model",
   *       "id": "claude-3-5-sonnet-20240620",
   *       "display_name": "Claude Sonnet 3.5 (Old)",
   *       "created_at": "2024-06-20T00:00:00Z"
   *     },
   *     {
   *       "type": "model",
   *       "id": "claude-3-haiku-20240307",
   *       "display_name": "Claude Haiku 3",
   *       "created_at": "2024-03-07T00:00:00Z"
   *     },
   *     {
   *       "type": "model",
   *       "id": "claude-3-opus-20240229",
   *       "display_name": "Claude Opus 3",
   *       "created_at": "2024-02-29T00:00:00Z"
   *     }
   *   ],
   *   "has_more": false,
   *   "first_id": "claude-opus-4-20250514",
   *   "last_id": "claude-3-opus-20240229"
   * }</pre>
   *
   * @param type        the type
   * @param id          the Id
   * @param displayName the name
   * @param createdAt   the created date
   */
  @JsonCreator
  public ModelInfo(@JsonProperty("type") String type,
                   @JsonProperty("id") String id,
                   @JsonProperty("display_name") String displayName,
                   @JsonProperty("created_at") String createdAt) {
    this.type = type;
    this.id = id;
    this.displayName = displayName;
    this.createdAt = createdAt;
  }

  /**
   * @return the type
   */
  public String getType() {
    return this.type;
  }

  /**
   * @return the ID
   */
  public String getId() {
    return this.id;
  }

  /**
   * Keeps the snake_case name when the object is written back to JSON, matching the creator
   * parameter; the same applies to created_at below.
   */
  @JsonProperty("display_name")
  public String getDisplayName() {
    return this.displayName;
  }

  @JsonProperty("created_at")
  public String getCreatedAt() {
    return this.createdAt;
  }

  /**
   * Two entries are equal only when all four fields match. The same id with a different display
   * name or date counts as a different entry.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ModelInfo modelInfo = (ModelInfo) o;
    return Objects.equals(this.type, modelInfo.type)
        && Objects.equals(this.id, modelInfo.id)
        && Objects.equals(this.displayName, modelInfo.displayName)
        && Objects.equals(this.createdAt, modelInfo.createdAt);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal entries always have equal hashes.
    return Objects.hash(this.type, this.id, this.displayName, this.createdAt);
  }

  @Override
  public String toString() {
    return "ModelInfo{" +
        "type='" + this.type + '\'' +
        ", id='" + this.id + '\'' +
        ", displayName='" + this.displayName + '\'' +
        ", createdAt='" + this.createdAt + '\'' +
        '}';
  }
}
