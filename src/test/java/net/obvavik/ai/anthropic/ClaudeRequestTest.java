/*
 * Checks how ClaudeRequest serialises to JSON and how it hashes, reading the first message's
 * content back through Jackson with the content helper. The tests cover the bare-string versus
 * typed-block forms of content, base64 image and document blocks, the size thresholds for
 * automatic cache_control, the temperature field, which fields feed getHash, and ClaudeModel.forId
 * across several id spellings.
 */
package net.obvavik.ai.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClaudeRequestTest {

  /**
   * Each test here inspects only the first element of the messages array.
   */
  private static JsonNode content(ClaudeRequest request) throws Exception {
    return new ObjectMapper().readTree(request.toJson()).get("messages").get(0).get("content");
  }

  @Test
  void aSingleTextIsShortAndMoreContentIsTypedBlocks() throws Exception {
    ClaudeRequest request = new ClaudeRequest("Hi");
    // A single text goes out as a bare string; once a second part is added, both parts become text
    // blocks, the first one included.
    assertEquals("Hi", content(request).asText());
    request.addUserMessage("there");
    assertEquals("[{\"type\":\"text\",\"text\":\"Hi\"},{\"type\":\"text\",\"text\":\"there\"}]",
        content(request).toString());
  }

  @Test
  void imagesAndDocumentsAreBase64Blocks() throws Exception {
    ClaudeRequest request = new ClaudeRequest();
    // Bytes are sent base64-encoded under source.data with the given media type; a PDF media type
    // yields a document block instead of an image block.
    request.addUserMessage(new byte[] {1, 2, 3}, "image/png");
    request.addUserMessage(new byte[] {4}, "application/pdf");
    JsonNode blocks = content(request);
    assertEquals("{\"type\":\"image\",\"source\":{\"type\":\"base64\",\"media_type\":\"image/png\",\"data\":\"AQID\"}}",
        blocks.get(0).toString());
    assertEquals("document", blocks.get(1).get("type").asText());
    assertEquals("application/pdf", blocks.get(1).get("source").get("media_type").asText());
  }

  @Test
  void onlyLargeContentIsCachedAutomatically() throws Exception {
    // The thresholds are exclusive: 10000 characters get no cache_control while 10001 do, and
    // binary content of 1,000,000 bytes is not cached while 1,000,001 bytes is.
    ClaudeRequest request = new ClaudeRequest("x".repeat(10000));
    request.addUserMessage("y".repeat(10001));
    JsonNode blocks = content(request);
    assertFalse(blocks.get(0).has("cache_control"));
    assertEquals("{\"type\":\"ephemeral\"}", blocks.get(1).get("cache_control").toString());
    assertFalse(new ClaudeContent(new byte[1_000_000], "application/pdf").isCacheControlEnabled());
    assertTrue(new ClaudeContent(new byte[1_000_001], "application/pdf").isCacheControlEnabled());
  }

  @Test
  void theTemperatureIsSentEvenWhenZero() throws Exception {
    ClaudeRequest request = new ClaudeRequest("Hi");
    // The test passes only if a numeric temperature node is present: a missing node makes get
    // return null, and a non-numeric one yields the -1 default.
    assertEquals(0.0, new ObjectMapper().readTree(request.toJson()).get("temperature").asDouble(-1));
    request.setTemperature(0.5);
    assertEquals(0.5, new ObjectMapper().readTree(request.toJson()).get("temperature").asDouble());
  }

  @Test
  void theHashCoversTheModelAndContentButNotTheSystemPromptOrUser() {
    ClaudeRequest request = new ClaudeRequest("Hi");
    String hash = request.getHash();
    assertEquals(64, hash.length());
    // Setting the system prompt and user id leaves the hash unchanged, while a different model or
    // an added image changes it.
    request.setSystem("Be brief");
    request.setUserId("someone");
    assertEquals(hash, request.getHash());
    request.setModel(ClaudeModel.CLAUDE_OPUS_4_0);
    assertNotEquals(hash, request.getHash());
    ClaudeRequest image = new ClaudeRequest("Hi");
    image.addUserMessage(new byte[] {1}, "image/png");
    assertNotEquals(hash, image.getHash());
  }

  @Test
  void findsModelsByAnyProvidersId() {
    assertEquals(ClaudeModel.CLAUDE_4_5_HAIKU_20251001, ClaudeModel.forId("claude-haiku-4-5-20251001"));
    assertEquals(ClaudeModel.CLAUDE_4_5_HAIKU_20251001, ClaudeModel.forId("anthropic.claude-haiku-4-5-20251001-v1:0"));
    assertEquals(ClaudeModel.CLAUDE_4_5_HAIKU_20251001, ClaudeModel.forId("claude-haiku-4-5@20251001"));
    // An id that matches no model is refused with IllegalArgumentException rather than mapped to
    // null.
    assertThrows(IllegalArgumentException.class, () -> ClaudeModel.forId("gpt-4"));
  }
}
