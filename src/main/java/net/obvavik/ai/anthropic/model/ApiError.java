/*
 * Immutable error object of an error body, built by Jackson from its type and message through the
 * annotated constructor; two errors are equal when both fields are equal, nulls included.
 */
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The error object of an error body.
 *
 * <pre>{"type": "authentication_error", "message": "invalid x-api-key"}</pre>
 */
public class ApiError {

  private final String type;
  private final String message;

  /**
   * Naming each constructor parameter lets Jackson fill the final fields without setters; a key
   * absent from the JSON gives null.
   */
  @JsonCreator
  public ApiError(@JsonProperty("type") String type, @JsonProperty("message") String message) {
    this.type = type;
    this.message = message;
  }

  public String type() {
    return this.type;
  }

  public String message() {
    return this.message;
  }

  @Override
  public boolean equals(Object o) {
    // Comparing classes means a subclass instance never equals an ApiError.
    if (o == null || getClass() != o.getClass()) return false;
    ApiError that = (ApiError) o;
    return Objects.equals(this.type, that.type) && Objects.equals(this.message, that.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.type, this.message);
  }

  @Override
  public String toString() {
    return "ApiError{" +
        "type='" + this.type + '\'' +
        ", message='" + this.message + '\'' +
        '}';
  }
}
