package net.obvavik.ai.prompt;

import java.util.List;
import java.util.Map;

/**
 * An interface for anything that can represent content that might substitute for
 * a placeholder for a {@link PromptTemplate}.
 *
 * <p>This may return one or more pieces of content.</p>
 */
public interface ContentSpec {

  /**
   * Returns a number of content pieces represented by this specification.
   *
   * @param parameters the parameter values to use
   *
   * @return a list of content objects
   */
  default List<Content> getContents(Map<String, String> parameters) throws TemplateException {
    // Delegates with the default options, so implementations only need the two-argument form.
    return getContents(parameters, Options.defaultOptions());
  }

  /**
   * Implementations may return an empty list when nothing matches the parameters.
   */
  List<Content> getContents(Map<String, String> parameters, Options options) throws TemplateException;

}
