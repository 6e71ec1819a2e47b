package net.obvavik.aws;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import static java.util.Objects.requireNonNull;

public final class LiteAwsClient {

  /**
   * One client is shared by every instance created without its own client.
   */
  private static final HttpClient SHARED_HTTP_CLIENT = HttpClient.newBuilder().build();

  private final LiteAwsConfig config;

  private final HttpClient httpClient;

  public LiteAwsClient(LiteAwsConfig config) {
    this(config, SHARED_HTTP_CLIENT);
  }

  public LiteAwsClient(LiteAwsConfig config, HttpClient httpClient) {
    this.config = requireNonNull(config, "config");
    this.httpClient = requireNonNull(httpClient, "httpClient");
  }

  public LiteAwsConfig config() {
    return this.config;
  }

  /**
   * Perform a GET request to the given service and path with no parameters.
   *
   * @param service The AWS service to call.
   * @param path    The path to request.
   * @return The response from the AWS service.
   * @throws IOException If an error occurs during the request.
   */
  public LiteAwsResponse get(AwsService service, String path) throws IOException {
    LiteAwsRequest req = LiteAwsRequest.newGetRequest(service, path, Parameters.empty());
    return fetch(req);
  }

  /**
   * Perform a GET request to the given service and path with the specified parameters.
   *
   * @param service    The AWS service to call.
   * @param path       The path to request.
   * @param parameters The parameters to include in the request.
   * @return The response from the AWS service.
   * @throws IOException If an error occurs during the request.
   */
  public LiteAwsResponse get(AwsService service, String path, Parameters parameters) throws IOException {
    LiteAwsRequest req = LiteAwsRequest.newGetRequest(service, path, parameters);
    return fetch(req);
  }

  /**
   * Perform a POST request to the given service and path with the specified payload.
   *
   * @param service The AWS service to call.
   * @param path    The path to request.
   * @param payload The payload to send in the request.
   * @return The response from the AWS service.
   * @throws IOException If an error occurs during the request.
   */
  public LiteAwsResponse post(AwsService service, String path, Payload payload) throws IOException {
    LiteAwsRequest req = LiteAwsRequest.newPostRequest(service, path, payload);
    return fetch(req);
  }

  /**
   * Perform the given request. If the request hasn't been signed yet, it will be on the way.
   *
   * @param req The request to perform.
   * @return The response from the AWS service.
   * @throws IOException If an error occurs during the request.
   */
  public LiteAwsResponse fetch(LiteAwsRequest req) throws IOException {
    LiteAwsRequest signed = req;
    // A request that already has an Authorization header is sent unchanged, whatever its date.
    if (!req.hasAuthorization()) {
      // A new signer is created for each call; it holds no state beyond the configuration.
      var signer = new AwsSignatureVersion4(this.config);
      signed = signer.authorize(req);
    }

    return fetchAuthorized(signed);
  }

  private LiteAwsResponse fetchAuthorized(LiteAwsRequest req) throws IOException {

    HttpRequest.Builder builder = HttpRequest.newBuilder()
        .uri(URI.create(req.toUrl()));
    // Host and Content-Length are skipped because the Java HTTP client sets them itself and
    // rejects them as restricted headers; the signed Host must therefore match the URL host.
    for (Header header : req.headers()) {
      String name = header.name();
      if (Headers.HOST.equalsIgnoreCase(name) || Headers.CONTENT_LENGTH.equalsIgnoreCase(name)) {
        continue;
      }
      builder.header(name, header.value());
    }

    // An empty payload sends no body at all, even for POST or PUT.
    HttpRequest.BodyPublisher bodyPublisher = req.hasPayload() ?
        BodyPublishers.ofByteArray(req.payload().bytes()) :
        BodyPublishers.noBody();
    // The method string is passed as given; the client rejects unknown methods here.
    HttpRequest request = builder.method(req.method(), bodyPublisher).build();

    try {
      HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
      return LiteAwsResponse.fromResponse(response);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IOException("HTTP request interrupted", ex);
    }
  }

}
