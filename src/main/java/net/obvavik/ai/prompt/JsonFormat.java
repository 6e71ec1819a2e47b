/*
 * Converts PromptTemplate and Prompt objects to and from indented JSON with Jackson. The write
 * methods stream an object through a JsonGenerator, and the toString methods run them into a
 * StringWriter. The parse methods read a whole tree with the shared mapper and copy known keys
 * into a fresh object. Both kinds share one layout for the PromptBase settings through
 * writeCommonFields and loadCommonFields, and differ only in their system string and user array.
 */
package net.obvavik.ai.prompt;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@SuppressWarnings("PMD.CyclomaticComplexity")
public final class JsonFormat {

  private static final String ID_PROPERTY = "id";
  private static final String TYPE_PROPERTY = "type";
  private static final String TEMPERATURE_PROPERTY = "temperature";
  private static final String MAX_TOKENS_PROPERTY = "maxTokens";
  private static final String OWNER_PROPERTY = "owner";
  private static final String MODEL_PROPERTY = "model";
  private static final String SYSTEM_PROPERTY = "system";
  private static final String USER_PROPERTY = "user";
  private static final String MEDIA_TYPE_PROPERTY = "mediaType";

  /**
   * Built once and shared by every method. Its INDENT_OUTPUT feature governs writes made through
   * the mapper itself, so the write methods, which use raw generators from its factory, turn on
   * pretty printing themselves.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
  private JsonFormat() {}

  public static void write(PromptTemplate template, Writer writer) throws IOException {
    // Closing the generator flushes it, and with Jackson's default settings also closes the writer
    // passed in, so a caller's writer cannot be written to after this returns.
    try (JsonGenerator generator = MAPPER.getFactory().createGenerator(writer)) {
      generator.useDefaultPrettyPrinter();
      generator.writeStartObject();
      writeCommonFields(generator, template);
      // An empty system template is left out entirely; reading it back then keeps the template's
      // default empty system.
      if (!template.getSystem().template().isEmpty()) {
        generator.writeStringField(SYSTEM_PROPERTY, template.getSystem().template());
      }
      generator.writeArrayFieldStart(USER_PROPERTY);
      // Each spec becomes an object whose "type" value names which payload key follows; a spec
      // that is neither a TextTemplate nor an Attachment writes nothing.
      for (ContentSpec spec : template.getUser()) {
        if (spec instanceof TextTemplate) {
          generator.writeStartObject();
          generator.writeStringField(TYPE_PROPERTY, "text");
          generator.writeStringField("text", ((TextTemplate) spec).template());
          generator.writeEndObject();
        } else if (spec instanceof Attachment) {
          generator.writeStartObject();
          generator.writeStringField(TYPE_PROPERTY, "attachment");
          generator.writeStringField("ref", ((Attachment) spec).ref());
          generator.writeEndObject();
        }
      }
      generator.writeEndArray();
      generator.writeEndObject();
    }
  }

  public static void write(Prompt prompt, Writer writer) throws IOException {
    try (JsonGenerator generator = MAPPER.getFactory().createGenerator(writer)) {
      generator.useDefaultPrettyPrinter();
      generator.writeStartObject();
      writeCommonFields(generator, prompt);
      if (!prompt.getSystem().isEmpty()) {
        generator.writeStringField(SYSTEM_PROPERTY, prompt.getSystem());
      }
      generator.writeArrayFieldStart(USER_PROPERTY);
      for (Content content : prompt.getUser()) {
        generator.writeStartObject();
        // The media type is written for every content, while the payload key is "text" or "data"
        // depending on isText, which is the key parsePrompt checks for.
        generator.writeStringField(MEDIA_TYPE_PROPERTY, content.mediaType());
        if (content.isText()) {
          generator.writeStringField("text", content.getText());
        } else {
          generator.writeStringField("data", content.getText()); // Base64 encoded
        }
        generator.writeEndObject();
      }
      generator.writeEndArray();
      generator.writeEndObject();
    }
  }

  public static String toString(PromptTemplate template) {
    // Closing a StringWriter has no effect, so any IOException comes from writing and is rethrown
    // unchecked to keep this method free of a throws clause.
    try (StringWriter writer = new StringWriter()) {
      write(template, writer);
      return writer.toString();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  public static String toString(Prompt prompt) {
    try (StringWriter writer = new StringWriter()) {
      write(prompt, writer);
      return writer.toString();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  public static PromptTemplate parseTemplate(File file) throws IOException {
    // The file is read as UTF-8 whatever the platform default charset is.
    try (Reader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
      return parseTemplate(reader);
    }
  }

  public static PromptTemplate parseTemplate(String json) throws IOException {
    try (StringReader reader = new StringReader(json)) {
      return parseTemplate(reader);
    }
  }

  /**
   * The root must hold "id" and "type", since loadCommonFields calls asText on them without a
   * presence check and a missing key gives a NullPointerException; every other key is optional.
   */
  public static PromptTemplate parseTemplate(Reader reader) throws IOException {
    JsonNode root = MAPPER.readTree(reader);
    PromptTemplate template = new PromptTemplate();
    loadCommonFields(root, template);
    if (root.has(SYSTEM_PROPERTY)) {
      template.setSystem(root.get(SYSTEM_PROPERTY).asText());
    }
    // A missing or non-array "user" leaves the user list empty, and entries with no type, an
    // unknown type or no matching payload key are skipped without error.
    if (root.has(USER_PROPERTY) && root.get(USER_PROPERTY).isArray()) {
      ArrayNode userArray = (ArrayNode) root.get(USER_PROPERTY);
      for (JsonNode node : userArray) {
        if (node.has(TYPE_PROPERTY)) {
          String type = node.get(TYPE_PROPERTY).asText();
          if (type.equals("text") && node.has("text")) {
            template.addUser(new TextTemplate(node.get("text").asText()));
          } else if (type.equals("attachment") && node.has("ref")) {
            template.addUser(new Attachment(node.get("ref").asText()));
          }
        }
      }
    }
    return template;
  }

  public static Prompt parsePrompt(File file) throws IOException {
    try (Reader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
      return parsePrompt(reader);
    }
  }

  public static Prompt parsePrompt(String json) throws IOException {
    try (StringReader reader = new StringReader(json)) {
      return parsePrompt(reader);
    }
  }

  public static Prompt parsePrompt(Reader reader) throws IOException {
    JsonNode root = MAPPER.readTree(reader);
    Prompt prompt = new Prompt(root.get(ID_PROPERTY).asText(), root.get(TYPE_PROPERTY).asText());
    loadCommonFields(root, prompt);
    if (root.has(SYSTEM_PROPERTY)) {
      prompt.setSystem(root.get(SYSTEM_PROPERTY).asText());
    }
    List<Content> userContents = new ArrayList<>();
    if (root.has(USER_PROPERTY) && root.get(USER_PROPERTY).isArray()) {
      ArrayNode userArray = (ArrayNode) root.get(USER_PROPERTY);
      for (JsonNode node : userArray) {
        // Entries without mediaType are skipped; a "text" key wins over "data" and ignores the
        // media type, while "data" goes through the basic Base64 decoder, which throws
        // IllegalArgumentException on malformed input.
        if (node.has(MEDIA_TYPE_PROPERTY)) {
          String mediaType = node.get(MEDIA_TYPE_PROPERTY).asText();
          if (node.has("text")) {
            userContents.add(new TextContent(node.get("text").asText()));
          } else if (node.has("data")) {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] bytes = decoder.decode(node.get("data").asText());
            userContents.add(new DataContent(mediaType, bytes));
          }
        }
      }
    }
    prompt.setUser(userContents);
    return prompt;
  }

  /**
   * id, type, temperature, maxTokens and owner are always written, and model only when it is
   * non-null, which loadCommonFields mirrors by reading it only when present.
   */
  private static void writeCommonFields(JsonGenerator generator, PromptBase prompt) throws IOException {
    generator.writeStringField(ID_PROPERTY, prompt.getId());
    generator.writeStringField(TYPE_PROPERTY, prompt.getType());
    generator.writeNumberField(TEMPERATURE_PROPERTY, prompt.getTemperature());
    generator.writeNumberField(MAX_TOKENS_PROPERTY, prompt.getMaxTokens());
    generator.writeStringField(OWNER_PROPERTY, prompt.getOwner());
    if (prompt.model != null) {
      generator.writeStringField(MODEL_PROPERTY, prompt.getModel());
    }
  }

  /**
   * Absent keys keep the PromptBase defaults, such as a temperature of 0, 1000 max tokens and
   * owner "public"; a temperature outside 0 to 1, such as 1.5, makes setTemperature throw
   * IllegalArgumentException.
   */
  private static void loadCommonFields(JsonNode root, PromptBase prompt) {
    prompt.setId(root.get(ID_PROPERTY).asText());
    prompt.setType(root.get(TYPE_PROPERTY).asText());
    if (root.has(TEMPERATURE_PROPERTY)) {
      prompt.setTemperature(root.get(TEMPERATURE_PROPERTY).asDouble());
    }
    if (root.has(MAX_TOKENS_PROPERTY)) {
      prompt.setMaxTokens(root.get(MAX_TOKENS_PROPERTY).asInt());
    }
    if (root.has(OWNER_PROPERTY)) {
      prompt.setOwner(root.get(OWNER_PROPERTY).asText());
    }
    if (root.has(MODEL_PROPERTY)) {
      prompt.setModel(root.get(MODEL_PROPERTY).asText());
    }
  }

}
