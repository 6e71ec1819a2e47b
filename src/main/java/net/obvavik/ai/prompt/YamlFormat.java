/*
 * Converts templates and prompts to block-style YAML through SnakeYAML, and parses templates and
 * bare user lists back. Output is built as an insertion-ordered map of base settings followed by
 * system and user, then dumped with shared options. Parsing loads the text with SafeConstructor
 * into plain maps, lists and scalars and copies recognised keys into a new template, skipping
 * values of the wrong shape.
 */
package net.obvavik.ai.prompt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class YamlFormat {

  private YamlFormat() {}

  public static String toString(PromptTemplate template) {
    Map<String, Object> data = init(template);
    // system is written even when empty, so the key is always present in the output.
    data.put("system", template.getSystem().template());
    data.put("user", contentSpecAsList(template.getUser()));
    Yaml yaml = new Yaml(defaultDumperOptions());
    return yaml.dump(data);
  }

  public static String toString(Prompt prompt) {
    Map<String, Object> data = init(prompt);
    data.put("system", prompt.getSystem());
    data.put("user", contentAsList(prompt.getUser()));
    Yaml yaml = new Yaml(defaultDumperOptions());
    return yaml.dump(data);
  }

  private static Map<String, Object> init(PromptBase prompt) {
    // LinkedHashMap keeps insertion order, so the dump lists id, type, temperature, max-tokens,
    // owner and then model if set.
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("id", prompt.getId());
    data.put("type", prompt.getType());
    data.put("temperature", prompt.getTemperature());
    data.put("max-tokens", prompt.getMaxTokens());
    data.put("owner", prompt.getOwner());
    if (prompt.model != null) {
      data.put("model", prompt.model);
    }
    return data;
  }

  /**
   * Every spec becomes a one-key map: "text" for a TextTemplate, and "attachment" with its ref for
   * any other spec.
   */
  private static List<Map<String, String>> contentSpecAsList(List<ContentSpec> specs) {
    List<Map<String, String>> user = new ArrayList<>();
    for (ContentSpec spec : specs) {
      if (spec instanceof TextTemplate) {
        user.add(Collections.singletonMap("text", ((TextTemplate) spec).template()));
      } else {
        user.add(Collections.singletonMap("attachment", ((Attachment) spec).ref()));
      }
    }
    return user;
  }

  private static List<Map<String, String>> contentAsList(List<Content> user) {
    List<Map<String, String>> list = new ArrayList<>();
    for (Content content : user) {
      if (content instanceof TextContent) {
        // Map.of rejects null values, so a content whose text or media type is null throws
        // NullPointerException here.
        list.add(Map.of("text", content.getText()));
      } else {
        list.add(Map.of("media", content.mediaType(), "text", content.getText()));
      }
    }
    return list;
  }

  public static PromptTemplate parseTemplate(File file) throws IOException {
    try (Reader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
      return parseTemplate(reader);
    }
  }

  public static PromptTemplate parseTemplate(Reader reader) {
    // Load into a Map
    Yaml parser = newParser();
    // The document root must be a mapping for this assignment to succeed, and an empty document
    // loads as null.
    Map<String, Object> data = parser.load(reader);

    // Extract values
    return loadTemplate(data);
  }

  public static PromptTemplate parseTemplate(String yaml) {
    // Load into a Map
    Yaml parser = newParser();
    Map<String, Object> data = parser.load(yaml);

    // Extract values
    return loadTemplate(data);
  }

  public static List<ContentSpec> parseUser(String yaml) {
    Yaml parser = newParser();
    // The root must be a sequence; items that are not maps, or maps with neither key, are skipped,
    // and "text" wins when both are present.
    List<Object> specs = parser.load(yaml);
    List<ContentSpec> out = new ArrayList<>();
    for (Object spec : specs) {
      if (spec instanceof Map) {
        Map<?,?> map = (Map<?,?>) spec;
        if (map.containsKey("text")) {
          out.add(new TextTemplate(map.get("text").toString()));
        } else if (map.containsKey("attachment")) {
          out.add(new Attachment(map.get("attachment").toString()));
        }
      }
    }
    return out;
  }

  /**
   * Each key is optional and absent ones keep the PromptBase defaults; scalar values go through
   * toString, so "id: 42" becomes the string "42".
   */
  private static PromptTemplate loadTemplate(Map<String, Object> data) {
    PromptTemplate template = new PromptTemplate();
    if (data.containsKey("id")) {
      template.setId(data.get("id").toString());
    }
    if (data.containsKey("type")) {
      template.setType(data.get("type").toString());
    }
    if (data.containsKey("owner")) {
      template.setOwner(data.get("owner").toString());
    }
    if (data.containsKey("model")) {
      template.setModel(data.get("model").toString());
    }

    Object temperatureData = data.get("temperature");
    // Any number is accepted, so "temperature: 1" loads as an Integer and becomes 1.0, while a
    // quoted "0.5" is a string and is ignored; values outside 0 to 1 make setTemperature throw.
    if (temperatureData instanceof Number) {
      Number temperature = (Number)temperatureData;
      template.setTemperature(temperature.doubleValue());
    }

    Object maxTokensData = data.get("max-tokens");
    // Only Integer counts: SnakeYAML loads 3000000000 as a Long and a quoted "1000" as a string,
    // and both are ignored.
    if (maxTokensData instanceof Integer) {
      Integer tokens = (Integer) maxTokensData;
      template.setMaxTokens(tokens);
    }

    if (data.containsKey("system")) {
      template.setSystem(data.get("system").toString());
    }
    if (data.containsKey("user")) {
      Object userData = data.get("user");
      if (userData instanceof List) {
        List<?> specs = (List<?>)userData;
        for (Object spec : specs) {
          if (spec instanceof Map) {
            Map<?,?> map = (Map<?,?>) spec;
            if (map.containsKey("text")) {
              template.addUser(new TextTemplate(map.get("text").toString()));
            } else if (map.containsKey("attachment")) {
              template.addUser(new Attachment(map.get("attachment").toString()));
            }
          }
        }
      }
    }
    return template;
  }

  private static Yaml newParser() {
    // SafeConstructor builds only standard YAML types such as maps, lists, strings and numbers,
    // not arbitrary Java classes named by tags.
    return new Yaml(new SafeConstructor(new LoaderOptions()));
  }

  private static DumperOptions defaultDumperOptions() {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK); // Set the flow style (block or flow)
    options.setPrettyFlow(true); // Control pretty printing of flow-style elements
    options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN); // Set default style for scalars (strings, numbers, etc.)
    options.setIndent(2); // Control the indentation level
    return options;
  }
}
