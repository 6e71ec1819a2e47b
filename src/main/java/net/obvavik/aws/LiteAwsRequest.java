/*
 * Models an immutable HTTP request to an AwsService, with its method, path, query parameters,
 * payload and timestamp. At construction it derives default headers: Host from the service,
 * x-amz-date from the timestamp, and Content-Type and x-amz-content-sha256 when the payload is
 * non-empty. Each with* method and signContent returns a new request that shares the unchanged
 * parts. The signer reads the headers, date and payload, and the client uses toUrl and
 * hasAuthorization to send the request.
 */
package net.obvavik.aws;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import static java.util.Objects.requireNonNull;
import static net.obvavik.aws.Utils.hash;

public final class LiteAwsRequest {

  private final AwsService service;

  private final String method;

  private final String path;

  private final Headers headers;

  private final Parameters parameters;

  private final Payload payload;

  private final AmzDate date;

  private LiteAwsRequest(AwsService service, String method, Headers headers, String path, Parameters parameters, Payload payload, AmzDate date) {
    this.service    = service;
    this.headers    = headers;
    this.method     = method;
    this.path       = path;
    this.parameters = parameters;
    this.payload    = payload;
    this.date       = date;
  }

  /**
   * Uses the given date for both the date field and the x-amz-date header, so the two agree from
   * the start.
   */
  LiteAwsRequest(AwsService service, String method, String path, Parameters parameters, Payload payload, AmzDate date) {
    this.service    = service;
    this.headers    = computeHeaders(service, payload, date);
    this.method     = method;
    this.path       = path;
    this.parameters = parameters;
    this.payload    = payload;
    this.date       = date;
  }

  /**
   * Every field is null-checked, and the current UTC time becomes the request's timestamp.
   */
  public LiteAwsRequest(AwsService service, String method, String path, Parameters parameters, Payload payload) {
    this(requireNonNull(service, "service"),
            requireNonNull(method, "method"),
            requireNonNull(path, "path"),
            requireNonNull(parameters, "parameters"),
            requireNonNull(payload, "payload"),
            new AmzDate());
  }

  public static LiteAwsRequest newGetRequest(AwsService service, String path) {
    return new LiteAwsRequest(service, "GET", path, Parameters.empty(), Payload.empty());
  }

  public static LiteAwsRequest newGetRequest(AwsService service, String path, Parameters parameters) {
    return new LiteAwsRequest(service, "GET", path, parameters, Payload.empty());
  }

  public static LiteAwsRequest newPostRequest(AwsService service, String path, Payload payload) {
    return new LiteAwsRequest(service, "POST", path, Parameters.empty(), payload);
  }

  public static LiteAwsRequest newPutRequest(AwsService service, String path, Payload payload) {
    return new LiteAwsRequest(service, "PUT", path, Parameters.empty(), payload);
  }

  public LiteAwsRequest withDate(AmzDate date) {
    // Updates both the x-amz-date header and the date field. The signer takes its timestamp from
    // amzDate(), so setting only the header with withHeader would leave the string-to-sign on the
    // old date.
    Headers updatedHeaders = this.headers.put(Headers.X_AMZ_DATE, date.toString());
    return new LiteAwsRequest(this.service, this.method, updatedHeaders, this.path, this.parameters, this.payload, date);
  }

  public LiteAwsRequest withHost(String host) {
    // host() prefers this header over service.host(), so overriding it changes both the signed
    // Host value and the URL from toUrl.
    return withHeader(new Header(Headers.HOST, host));
  }

  public LiteAwsRequest withHeader(String name, String value) {
    Headers updatedHeaders = this.headers.put(name, value);
    return new LiteAwsRequest(this.service, this.method, updatedHeaders, this.path, this.parameters, this.payload, this.date);
  }

  public LiteAwsRequest withHeader(Header header) {
    Headers updatedHeaders = this.headers.put(header);
    return new LiteAwsRequest(this.service, this.method, updatedHeaders, this.path, this.parameters, this.payload, this.date);
  }

  public LiteAwsRequest signContent() {
    // Adds or replaces the content digest even for an empty payload, whereas computeHeaders only
    // adds it for a non-empty payload.
    var header = new Header(Headers.X_AMZ_CONTENT_SHA256, hash(payload.bytes()));
    Headers updatedHeaders = this.headers.put(header);
    return new LiteAwsRequest(this.service, this.method, updatedHeaders, this.path, this.parameters, this.payload, this.date);
  }


  private static Headers computeHeaders(AwsService service, Payload payload, AmzDate date) {
    // HashMap gives no fixed header order; the signer sorts the headers by name before using them.
    Map<String, String> headers = new HashMap<>();
    headers.put(Headers.HOST, service.host());

    if (!payload.isEmpty()) {
      if (payload.hasMediaType()) {
        headers.put(Headers.CONTENT_TYPE, payload.mediaType());
      }

      headers.put(Headers.X_AMZ_CONTENT_SHA256, hash(payload.bytes()));
    }

    headers.put(Headers.X_AMZ_DATE, date.toString());
    return Headers.fromMap(headers);
  }

  public String host() {
    // Falls back to the service host only when no Host header is present.
    return Objects.toString(headers.getValue(Headers.HOST), service.host());
  }

  public String method() {
    return method;
  }

  public AwsService service() {
    return service;
  }

  public String path() {
    return path;
  }

  public Parameters parameters() {
    return parameters;
  }

  public boolean hasAuthorization() {
    // The match is case-insensitive, and any Authorization header counts, even one added by hand.
    // LiteAwsClient.fetch skips signing when this returns true.
    return headers.get(Headers.AUTHORIZATION) != null;
  }

  public boolean hasParameters() {
    return !parameters.isEmpty();
  }

  public AmzDate amzDate() {
    return date;
  }

  public Payload payload() {
    return payload;
  }

  public boolean hasPayload() {
    return !payload.isEmpty();
  }

  public Headers headers() {
    return headers;
  }

  public String toUrl() {
    String url = "https://" + host() + this.path;
    if (hasParameters()) {
      url += "?" + this.parameters.toQueryString();
    }

    return url;
  }

  @Override
  public String toString() {
    return "LiteAwsRequest{" +
            "service=" + service +
            ", method='" + method + '\'' +
            ", path='" + path + '\'' +
            ", headers=" + headers +
            ", parameters=" + parameters +
            ", payload=" + payload +
            ", date=" + date +
            '}';
  }


}
