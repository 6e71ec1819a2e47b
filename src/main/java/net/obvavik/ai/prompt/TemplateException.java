/*
 * Unchecked exception for template errors, carrying only a message.
 */
package net.obvavik.ai.prompt;

public class TemplateException extends RuntimeException {

  public TemplateException(String message) {
    super(message);
  }
}
