/*
 * Holds the body of a failed API call, pairing a top-level type string with an ApiError. Response
 * wraps it when there is no success object. Equality and hashing use both fields.
 */
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ErrorResponse {

  private final String type;
  private final ApiError error;

  @JsonCreator
  public ErrorResponse(@JsonProperty("type") String type, @JsonProperty("error") ApiError error) {
    this.type = type;
    this.error = error;
  }

  public String type() {
    return this.type;
  }

  public ApiError error() {
    return this.error;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    ErrorResponse that = (ErrorResponse) o;
    return Objects.equals(this.type, that.type) && Objects.equals(this.error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.type, this.error);
  }

  @Override
  public String toString() {
    // Needs a non-null error, because only the nested error's text is printed; Response.print
    // shows this text for failed calls.
    return this.error.toString();
  }
}
