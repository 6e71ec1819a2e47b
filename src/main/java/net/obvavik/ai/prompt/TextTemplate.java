package net.obvavik.ai.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text with {{name}} placeholders, filled from the parameters; names follow the rule of attachment
 * refs, so an attachment's {{@ref}} is left as written.
 */
public class TextTemplate implements ContentSpec {

  private static final Logger LOGGER = LoggerFactory.getLogger(TextTemplate.class);

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([\\p{L}_][\\p{L}0-9_-]{0,63})}}");

  /**
   * A shared empty template; immutable, so one instance serves everywhere.
   */
  public static final TextTemplate EMPTY = new TextTemplate("");

  private final String template;

  public TextTemplate(String template) {
    this.template = Objects.requireNonNull(template, "Template cannot be null.");
  }

  public String template() {
    return this.template;
  }

  /**
   * The placeholder names in order of appearance, repeats kept.
   */
  public List<String> placeholders() {
    // "{{a}} {{b}} {{a}}" gives [a, b, a].
    List<String> names = new ArrayList<>();
    Matcher matcher = PLACEHOLDER.matcher(this.template);
    while (matcher.find()) {
      names.add(matcher.group(1));
    }
    return names;
  }

  /**
   * A missing value throws when strict; otherwise it is logged and the placeholder is dropped.
   */
  public String toPrompt(Map<String, String> parameters, Options options) throws TemplateException {
    Matcher matcher = PLACEHOLDER.matcher(this.template);
    StringBuilder prompt = new StringBuilder();
    while (matcher.find()) {
      String name = matcher.group(1);
      // Only a missing key counts as no value; a key mapped to "" fills the placeholder with
      // nothing.
      String value = parameters.get(name);
      if (value == null) {
        if (options.isStrict())
          throw new TemplateException("No value found for placeholder: " + name);
        LOGGER.warn("No value found for placeholder: {}", name);
        value = "";
      }
      // quoteReplacement keeps '$' and '\' in values literal instead of treating them as group
      // references.
      matcher.appendReplacement(prompt, Matcher.quoteReplacement(value));
    }
    // Copies the text after the last placeholder, or the whole template when there is none.
    matcher.appendTail(prompt);
    return prompt.toString();
  }

  @Override
  public List<Content> getContents(Map<String, String> parameters, Options options) throws TemplateException {
    // Always one text content, even when the resolved text is empty.
    return List.of(new TextContent(toPrompt(parameters, options)));
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    return this.template.equals(((TextTemplate) o).template);
  }

  @Override
  public int hashCode() {
    return this.template.hashCode();
  }

  @Override
  public String toString() {
    return this.template;
  }
}
