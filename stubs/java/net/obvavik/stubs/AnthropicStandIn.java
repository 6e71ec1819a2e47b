// Stand-in for the Anthropic HTTP API, not the real service (see the class comment).
package net.obvavik.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obvavik.ai.anthropic.ClaudeModel;

/**
 * A stand-in for the Anthropic HTTP API, not the real service: a small HTTP server on localhost to
 * run AnthropicApi against. It answers the four endpoints the client calls from what it is sent:
 * messages (the assistant echoes the text of the last message), count_tokens, models and
 * models/{id}, with the API's error body for a missing or wrong x-api-key (401), an unknown model
 * (404) and a malformed body (400). Tokens are counted as one per four characters of the messages,
 * the system prompt and the data of images and documents; the models are those of ClaudeModel.
 *
 * <p>Start: {@code java -cp target/xmltools.jar net.obvavik.stubs.AnthropicStandIn <port> <key>}</p>
 */
public final class AnthropicStandIn {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern DATE = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})$");

  private AnthropicStandIn() {
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args[1]);
    System.out.println("Anthropic stand-in on http://localhost:" + server.getAddress().getPort());
  }

  /**
   * Starts the server on the loopback address; port 0 picks a free one.
   */
  public static HttpServer start(int port, String key) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/", exchange -> {
      try (exchange) {
        int status = 200;
        JsonNode answer;
        try {
          answer = answer(exchange, key);
        } catch (Failure f) {
          status = f.status;
          answer = JSON.createObjectNode().put("type", "error");
          ((ObjectNode) answer).putObject("error").put("type", f.type).put("message", f.getMessage());
        }
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
      }
    });
    server.start();
    return server;
  }

  private static JsonNode answer(HttpExchange exchange, String key) throws Failure, IOException {
    if (!key.equals(exchange.getRequestHeaders().getFirst("x-api-key")))
      throw new Failure(401, "authentication_error", "invalid x-api-key");
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    if (route.equals("POST /v1/messages")) return message(read(exchange));
    if (route.equals("POST /v1/messages/count_tokens"))
      return JSON.createObjectNode().put("input_tokens", tokens(read(exchange)));
    if (route.equals("GET /v1/models")) {
      ObjectNode models = JSON.createObjectNode();
      ArrayNode data = models.putArray("data");
      for (ClaudeModel model : ClaudeModel.values()) data.add(info(model.getAnthropic()));
      return models.put("has_more", false)
          .put("first_id", data.get(0).get("id").asText())
          .put("last_id", data.get(data.size() - 1).get("id").asText());
    }
    if (route.startsWith("GET /v1/models/")) return info(known(route.substring(15)));
    throw new Failure(404, "not_found_error", "Not found: " + route);
  }

  /**
   * The request body, which must be JSON with a model and a non-empty list of messages.
   */
  private static JsonNode read(HttpExchange exchange) throws Failure, IOException {
    JsonNode request;
    try {
      request = JSON.readTree(exchange.getRequestBody().readAllBytes());
    } catch (JsonProcessingException ex) {
      throw new Failure(400, "invalid_request_error", "The request body is not valid JSON");
    }
    if (!request.path("model").isTextual())
      throw new Failure(400, "invalid_request_error", "model: Field required");
    if (!request.path("messages").isArray() || request.get("messages").isEmpty())
      throw new Failure(400, "invalid_request_error", "messages: Field required");
    known(request.get("model").asText());
    return request;
  }

  private static String known(String id) throws Failure {
    for (ClaudeModel model : ClaudeModel.values()) if (model.getAnthropic().equals(id)) return id;
    throw new Failure(404, "not_found_error", "model: " + id);
  }

  private static ObjectNode info(String id) {
    Matcher date = DATE.matcher(id);
    ObjectNode info = JSON.createObjectNode().put("type", "model").put("id", id).put("display_name", id);
    return info.put("created_at", date.find() ? date.group(1) + "-" + date.group(2) + "-" + date.group(3) + "T00:00:00Z" : null);
  }

  private static ObjectNode message(JsonNode request) {
    JsonNode messages = request.get("messages");
    JsonNode content = messages.get(messages.size() - 1).path("content");
    StringBuilder text = new StringBuilder("You said: ").append(content.isTextual() ? content.asText() : "");
    for (JsonNode block : content) text.append(block.path("text").asText());
    ObjectNode answer = JSON.createObjectNode()
        .put("id", "msg_" + UUID.randomUUID().toString().replace("-", ""))
        .put("type", "message").put("role", "assistant").put("model", request.get("model").asText());
    answer.putArray("content").addObject().put("type", "text").put("text", text.toString());
    answer.put("stop_reason", "end_turn").putNull("stop_sequence");
    answer.putObject("usage").put("input_tokens", tokens(request))
        .put("output_tokens", (text.length() + 3) / 4).put("service_tier", "standard");
    return answer;
  }

  private static int tokens(JsonNode request) {
    int chars = request.path("system").asText().length();
    for (JsonNode message : request.get("messages")) {
      JsonNode content = message.path("content");
      if (content.isTextual()) chars += content.asText().length();
      for (JsonNode block : content)
        chars += block.path("text").asText().length() + block.path("source").path("data").asText().length();
    }
    return (chars + 3) / 4;
  }

  /**
   * An error answer: the HTTP status, with the type and message of the error body.
   */
  private static final class Failure extends Exception {
    private final int status;
    private final String type;

    Failure(int status, String type, String message) {
      super(message);
      this.status = status;
      this.type = type;
    }
  }
}
