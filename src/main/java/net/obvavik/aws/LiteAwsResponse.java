package net.obvavik.aws;

import java.net.http.HttpHeaders;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * The answer of an AWS service: status, headers and body, whatever the status.
 */
public record LiteAwsResponse(int status, HttpHeaders headers, byte[] body) {

  /**
   * Kept whatever the status, so a 4xx or 5xx answer is returned, not thrown.
   */
  public static LiteAwsResponse fromResponse(HttpResponse<byte[]> response) {
    return new LiteAwsResponse(response.statusCode(), response.headers(), response.body());
  }

  public String content() {
    // Malformed UTF-8 bytes become replacement characters instead of failing.
    return new String(body, StandardCharsets.UTF_8);
  }
}
