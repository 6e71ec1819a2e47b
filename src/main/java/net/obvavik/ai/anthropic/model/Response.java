/*
 * Carries the outcome of one API call: the HTTP status plus either a typed success body or an
 * ErrorResponse. The public constructor builds the success case and the static error factory
 * builds the failure case, so at most one of the two is set. Callers check hasResponse or hasError
 * before using get or getError, since either may return null.
 */
package net.obvavik.ai.anthropic.model;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

public final class Response<T extends SuccessfulResponse> {

  private final int httpCode;

  private final @Nullable T success;
  private final @Nullable ErrorResponse error;

  public Response(int httpCode, T success) {
    this.httpCode = httpCode;
    this.success = success;
    this.error = null;
  }

  /**
   * Private, so failures are built only through error(), which lets the caller choose T without
   * passing a success value.
   */
  private Response(int httpCode, ErrorResponse error) {
    this.httpCode = httpCode;
    this.success = null;
    this.error = error;
  }

  public static <T extends SuccessfulResponse> Response<T> error(int httpCode, ErrorResponse error) {
    return new Response<>(httpCode, error);
  }

  public @Nullable T get() {
    return this.success;
  }

  public int getHttpCode() {
    return this.httpCode;
  }

  public @Nullable ErrorResponse getError() {
    return this.error;
  }

  public boolean hasResponse() {
    return this.success != null;
  }

  public boolean hasError() {
    return this.error != null;
  }

  /**
   * Writes the success text if present, otherwise the error text; if neither is set, nothing is
   * appended.
   */
  public void print(Appendable appendable) throws IOException {
    if (this.success != null) {
      appendable.append(this.success.toString());
    } else if (this.error != null) {
      appendable.append(this.error.toString());
    }
  }
}
