import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.obvavik.ai.prompt.JsonFormat;
import net.obvavik.ai.prompt.Options;
import net.obvavik.ai.prompt.Prompt;
import net.obvavik.ai.prompt.PromptTemplate;

/**
 * Reads a JSON prompt template, resolves it with name=value parameters (attachments as file: or
 * data: URIs, several joined with '|') and prints the prompt as JSON.
 */
public class PromptExample {

  public static void main(String[] args) throws Exception {
    PromptTemplate template = JsonFormat.parseTemplate(new File(args[0]));
    Map<String, String> parameters = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      // The limit of 2 keeps later '=' signs in the value, so "q=a=b" maps q to "a=b"; an argument
      // without '=' throws on pair[1].
      String[] pair = args[i].split("=", 2);
      parameters.put(pair[0], pair[1]);
    }
    // Strict options make a placeholder with no value throw instead of leaving it empty.
    Prompt prompt = template.toPrompt(parameters, Options.defaultOptions().strict(true));
    System.out.println(JsonFormat.toString(prompt));
  }
}
