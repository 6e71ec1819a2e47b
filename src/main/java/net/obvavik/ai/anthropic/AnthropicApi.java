/*
 * Sends requests to the Anthropic HTTP API and parses the replies. Each public call picks an
 * Endpoint and builds a request through buildRequest and newRequestBuilder. Calls with a JSON body
 * are POSTs, and the others are GETs. fetchResponse then sends the request synchronously on this
 * instance's HttpClient, and toResponse parses the body into either the requested success type or
 * an ErrorResponse. getApiKey is a separate static helper that finds a key to pass to the
 * constructor.
 */
package net.obvavik.ai.anthropic;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import net.obvavik.ai.anthropic.model.CountTokensResponse;
import net.obvavik.ai.anthropic.model.ErrorResponse;
import net.obvavik.ai.anthropic.model.MessageResponse;
import net.obvavik.ai.anthropic.model.ModelInfo;
import net.obvavik.ai.anthropic.model.ModelsResponse;
import net.obvavik.ai.anthropic.model.Response;
import net.obvavik.ai.anthropic.model.SuccessfulResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin client for the Anthropic HTTP API: each call builds one request against the base host
 * (the anthropic.api.url system property, else https://api.anthropic.com)
 * and returns either the parsed success body or the parsed error body.
 */
public class AnthropicApi {

  /**
   * Sent as the anthropic-version header on every request built by newRequestBuilder.
   */
  public static final String API_VERSION = "2023-06-01";

  private final static Logger LOGGER = LoggerFactory.getLogger(AnthropicApi.class);

  private final String apiKey;
  /**
   * One client per instance, reused by every call made through it.
   */
  private final HttpClient client = HttpClient.newHttpClient();

  public AnthropicApi(String apiKey) {
    // A null key fails here, at construction, rather than at the first request.
    this.apiKey = Objects.requireNonNull(apiKey, "API key is required");
  }

  public Response<MessageResponse> postMessage(ClaudeRequest claudeRequest) throws ClaudeException {
    // The POST body is exactly the JSON produced by ClaudeRequest.toJson.
    HttpRequest request = buildRequest(Endpoint.MESSAGES, claudeRequest.toJson());
    return fetchResponse(request, MessageResponse.class);
  }

  public Response<CountTokensResponse> countMessageToken(ClaudeRequest claudeRequest) throws ClaudeException {
    HttpRequest request = buildRequest(Endpoint.COUNT_MESSAGE_TOKENS, claudeRequest.toJson());
    return fetchResponse(request, CountTokensResponse.class);
  }

  public Response<ModelsResponse> listModels() throws ClaudeException {
    HttpRequest request = buildRequest(Endpoint.LIST_MODELS);
    return fetchResponse(request, ModelsResponse.class);
  }

  public Response<ModelInfo> getModel(String modelId) throws ClaudeException {
    // The key must match the {model_id} placeholder in the GET_MODEL path, and modelId is
    // substituted as given.
    HttpRequest request = buildRequest(Endpoint.GET_MODEL, Map.of("model_id", modelId));
    return fetchResponse(request, ModelInfo.class);
  }

  /**
   * Transport and parse failures become ClaudeException. A non-200 status does not throw, and
   * comes back as an error Response instead.
   */
  protected <T extends SuccessfulResponse> Response<T> fetchResponse(HttpRequest request, Class<T> responseClass) throws ClaudeException {
    try {
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      return toResponse(response, responseClass);
    } catch (IOException ex) {
      throw new ClaudeException(ex);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag that catching InterruptedException cleared, so code further up
      // can still see the interruption.
      Thread.currentThread().interrupt();
      throw new ClaudeException("Thread was interrupted during HTTP call", ex);
    }
  }

  private HttpRequest buildRequest(Endpoint endpoint) {
    return newRequestBuilder(endpoint).GET().build();
  }

  private HttpRequest buildRequest(Endpoint endpoint, String data) {
    // Only this POST variant sets content-type, because only it carries a body.
    return newRequestBuilder(endpoint).POST(HttpRequest.BodyPublishers.ofString(data))
        .header("content-type", "application/json")
        .build();
  }

  private HttpRequest buildRequest(Endpoint endpoint, Map<String, String> pathParameters) {
    return newRequestBuilder(endpoint, pathParameters).GET().build();
  }

  private HttpRequest.Builder newRequestBuilder(Endpoint endpoint) {
    return newRequestBuilder(endpoint, Map.of());
  }

  private HttpRequest.Builder newRequestBuilder(Endpoint endpoint, Map<String, String> pathParameters) {
    // The base URL property is read on each request, so a change affects later calls. The path is
    // appended directly, so a base ending in a slash would give a double slash.
    return HttpRequest.newBuilder()
        .uri(URI.create(System.getProperty("anthropic.api.url", "https://api.anthropic.com") + endpoint.getPath(pathParameters)))
        .header("x-api-key", this.apiKey)
        .header("anthropic-version", API_VERSION);
  }

  @SuppressWarnings("unchecked")
  private static <T extends SuccessfulResponse> Response<T> toResponse(HttpResponse<String> response, Class<T> responseClass) throws IOException {
    int statusCode = response.statusCode();
    ObjectMapper mapper = new ObjectMapper();
    // Only status 200 counts as success; any other status, such as 400, is parsed as an
    // ErrorResponse. If that body does not parse, readValue throws IOException, which
    // fetchResponse wraps in ClaudeException.
    if (statusCode == 200) {
      return new Response<>(statusCode, mapper.readValue(response.body(), responseClass));
    } else {
      return Response.error(statusCode, mapper.readValue(response.body(), ErrorResponse.class));
    }
  }

  /**
   * A set system property is returned without further checks. Otherwise the key comes from
   * local.properties in the working directory.
   */
  public static String getApiKey() {
    String apiKey = System.getProperty("anthropic.api.key");
    if (apiKey != null) return apiKey;
    Properties properties = new Properties();
    try (FileInputStream fis = new FileInputStream("local.properties")) {
      properties.load(fis);
    } catch (IOException e) {
      // A missing or unreadable file is only logged here; the empty-key check below then throws.
      LOGGER.warn("Unable to load local.properties file");
    }
    apiKey = properties.getProperty("anthropic.api.key", "");
    if (apiKey.isEmpty())
      throw new IllegalStateException("Anthropic API key not found in local.properties or system property");
    return apiKey;
  }

  /// Very basic test -- requires valid API key to be set in system properties or local.properties
  public static void main(String[] args) throws Exception {

    // Makes a live request, so it needs network access and a working key.
    String apiKey = getApiKey();
    AnthropicApi api = new AnthropicApi(apiKey);
    ClaudeRequest request = new ClaudeRequest("Hi Claude, how should I format tables for you?");
    request.setModel(ClaudeModel.CLAUDE_4_5_SONNET_20250929);
    Response<?> response = api.postMessage(request);
    response.print(System.out);

  }

}
