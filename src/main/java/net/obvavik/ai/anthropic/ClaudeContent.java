package net.obvavik.ai.anthropic;

import java.util.Base64;

/**
 * Anthropic content representing a text prompt, an image, or a document
 *
 * <pre>
 * {
 *   "role": "user",
 *   "content": [
 *     {
 *       "type": "image",
 *       "source": {
 *         "type": "base64",
 *         "media_type": "image/jpeg",
 *         "data": "..."
 *        }
 *     },
 *     {
 *       "type": "text",
 *       "text": "Describe this image."
 *     }
 *   ]
 * }
 * </pre>
 */
public class ClaudeContent {

  /**
   * The length of text above which it is automatically cached, if enabled
   */
  private static final long AUTO_CACHE_TEXT_THRESHOLD = 10000L;

  /**
   * The length of a document above which it is automatically cached, if enabled
   */
  private static final long AUTO_CACHE_BYTES_THRESHOLD = 10000L * 100L;

  /**
   * Lower-cased names are written as the JSON "type" field, so renaming a constant changes the
   * request.
   */
  public enum Type {
    TEXT, IMAGE, DOCUMENT
  }

  public enum CacheControl {
    AUTO, OFF, ON
  }

  private final Type type;
  private final String text;
  private final String mediaType;
  private final byte[] bytes;
  private final CacheControl cacheControl;

  /**
   * Text content keeps an empty byte array so length checks and hashing never see null.
   */
  ClaudeContent(String text, CacheControl cacheControl) {
    this.type = Type.TEXT;
    this.text = text;
    this.bytes = new byte[0];
    this.mediaType = "text/plain";
    this.cacheControl = cacheControl;
  }

  ClaudeContent(byte[] bytes, String mediaType, CacheControl cacheControl) {
    // Any media type starting with "image" is an image; everything else, including unlisted types,
    // becomes a document.
    this.type = mediaType.startsWith("image") ? Type.IMAGE : Type.DOCUMENT;
    // Empty text keeps the text-length check in isCacheControlEnabled from failing on binary
    // content.
    this.text = "";
    this.bytes = bytes;
    this.mediaType = mediaType;
    this.cacheControl = cacheControl;
  }

  ClaudeContent(String text) {
    this(text, CacheControl.AUTO);
  }

  ClaudeContent(byte[] bytes, String mediaType) {
    this(bytes, mediaType, CacheControl.AUTO);
  }

  public Type getType() {
    return this.type;
  }

  public String getTypeAsString() {
    return this.type.toString().toLowerCase();
  }

  public String getText() {
    return this.text;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public String getBytesAsBase64() {
    return Base64.getEncoder().encodeToString(this.bytes);
  }

  public String getMediaType() {
    return this.mediaType;
  }

  public CacheControl getCacheControl() {
    return this.cacheControl;
  }

  /**
   * AUTO caches only large content: text over 10000 characters or bytes over 1,000,000, e.g. a 1.5
   * MB PDF is cached, a 20 KB image is not.
   */
  public boolean isCacheControlEnabled() {
    if (this.cacheControl == CacheControl.OFF) return false;
    else if (this.cacheControl == CacheControl.ON) return true;
    else return this.text.length() > AUTO_CACHE_TEXT_THRESHOLD || this.bytes.length > AUTO_CACHE_BYTES_THRESHOLD;
  }

  /**
   * Only these four image types pass; documents are not covered by this check.
   */
  static boolean isValidMediaType(String mediaType) {
    return "image/jpeg".equals(mediaType)
        || "image/png".equals(mediaType)
        || "image/gif".equals(mediaType)
        || "image/webp".equals(mediaType);
  }

  /**
   * Binary content is returned base64-encoded, which is what the request hash is computed over.
   */
  public String getContentAsString() {
    return this.type == Type.TEXT ? this.text : getBytesAsBase64();
  }
}
