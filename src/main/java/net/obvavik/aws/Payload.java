/*
 * Wraps request body bytes together with an optional media type, where the empty string means
 * none. The constructors copy the byte array and encode String content as UTF-8, and content()
 * decodes it back as UTF-8.
 */
package net.obvavik.aws;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Represents the raw payload content of a HTTP request made to an AWS service.
 *
 * <p>Content is handled as bytes rather than String object.
 *
 */
public final class Payload {

  private static final String NO_MEDIATYPE = "";

  private static final Payload EMPTY = new Payload(NO_MEDIATYPE, new byte[0]);

  private final String mediaType;

  private final byte[] content;

  public Payload(String mediaType, byte[] content) {
    // A null media type becomes the empty string, so hasMediaType() returns false.
    this.mediaType = Objects.toString(mediaType, NO_MEDIATYPE);
    // The copy keeps later changes to the caller's array from altering the payload.
    this.content = Arrays.copyOf(content, content.length);
  }

  public Payload(String mediaType, String content) {
    this(mediaType, content.getBytes(StandardCharsets.UTF_8));
  }

  public Payload(String content) {
    this(NO_MEDIATYPE, content);
  }

  public Payload(byte[] content) {
    this(NO_MEDIATYPE, content);
  }

  public static Payload empty() {
    return Payload.EMPTY;
  }

  public String content() {
    return new String(this.content, StandardCharsets.UTF_8);
  }

  public byte[] bytes() {
    return this.content;
  }

  public boolean isEmpty() {
    // A payload counts as empty when it has zero bytes, whatever its media type.
    return this.content.length == 0;
  }

  public boolean hasMediaType() {
    return !this.mediaType.isEmpty();
  }

  public String mediaType() {
    return this.mediaType;
  }
}
