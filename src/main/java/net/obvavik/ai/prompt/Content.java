package net.obvavik.ai.prompt;

public interface Content {

  String mediaType();

  /**
   * Get the text of the content. If the content is text, returns the string as is.
   * If binary, returns a base64-encoded form of the bytes.
   *
   * @return the text or Base64 string form of the data
   */
  String getText();

  byte[] getBytes();

  /**
   * Only the exact string "text/plain" counts. A value with parameters, such as a charset, does
   * not.
   */
  default boolean isText() {
    return "text/plain".equals(mediaType());
  }

}
