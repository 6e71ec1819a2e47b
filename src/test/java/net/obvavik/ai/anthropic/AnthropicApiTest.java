/*
 * Runs AnthropicApi against the local AnthropicStandIn HTTP server, which is started once for the
 * class and reached by pointing the anthropic.api.url system property at it. One test goes through
 * the message, token-count, model-list and single-model calls with the accepted key. Another shows
 * how a refused key surfaces in the Response wrapper. A third checks the JSON mapping of a usage's
 * server tool use, without the server.
 */
package net.obvavik.ai.anthropic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import net.obvavik.ai.anthropic.model.MessageResponse;
import net.obvavik.ai.anthropic.model.MessageUsage;
import net.obvavik.ai.anthropic.model.Response;
import net.obvavik.stubs.AnthropicStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnthropicApiTest {

  private static HttpServer server;

  @BeforeAll
  static void startStandIn() throws Exception {
    // Port 0 asks the system for a free port, which is read back from the server's address on the
    // next line.
    server = AnthropicStandIn.start(0, "test-key");
    System.setProperty("anthropic.api.url", "http://localhost:" + server.getAddress().getPort());
  }

  @AfterAll
  static void stopStandIn() {
    // The property is cleared so it does not carry over to later tests running in the same JVM.
    System.clearProperty("anthropic.api.url");
    server.stop(0);
  }

  @Test
  void callsTheFourEndpoints() throws Exception {
    AnthropicApi api = new AnthropicApi("test-key");
    ClaudeRequest request = new ClaudeRequest("What is the capital of France?");
    request.setModel(ClaudeModel.CLAUDE_4_5_HAIKU_20251001);

    // The expected values are what the server returns: it echoes the prompt after "You said: " and
    // reports 8 input tokens, the same count the token-count call gives.
    MessageResponse message = api.postMessage(request).get();
    assertEquals("claude-haiku-4-5-20251001", message.getModel());
    assertEquals("You said: What is the capital of France?", message.getContent().get(0).getText());
    assertEquals(8, message.getUsage().getInputTokens());
    assertEquals(8, api.countMessageToken(request).get().getInputTokens());

    assertTrue(api.listModels().get().getData().stream().anyMatch(m -> m.getId().equals("claude-opus-4-0")));
    assertEquals("2025-10-01T00:00:00Z", api.getModel("claude-haiku-4-5-20251001").get().getCreatedAt());
  }

  @Test
  void aWrongKeyComesBackAsAnErrorResponse() throws Exception {
    // A wrong key does not throw: the body comes back null, and the status code and parsed error
    // are exposed instead.
    Response<MessageResponse> response = new AnthropicApi("wrong-key").postMessage(new ClaudeRequest("Hi"));
    assertNull(response.get());
    assertEquals(401, response.getHttpCode());
    assertEquals("authentication_error", response.getError().error().type());
    StringBuilder printed = new StringBuilder();
    response.print(printed);
    assertEquals("ApiError{type='authentication_error', message='invalid x-api-key'}", printed.toString());
  }

  @Test
  void readsTheServerToolUseOfAUsage() throws Exception {
    // Parsed straight with Jackson, so the snake_case keys, including the nested server_tool_use
    // object, must map onto MessageUsage's properties.
    MessageUsage usage = new ObjectMapper().readValue("{\"input_tokens\":3,\"output_tokens\":4,"
        + "\"service_tier\":\"standard\",\"server_tool_use\":{\"web_search_requests\":2}}", MessageUsage.class);
    assertEquals(2, usage.getServerToolUse().getWebSearchRequests());
  }
}
