/*
 * Holds in-memory bytes together with their media type, as Attachment builds them from non-text
 * data: URIs.
 */
package net.obvavik.ai.prompt;

import java.util.Arrays;

public class DataContent extends BinaryContent {

  private final String mediaType;
  private final byte[] bytes;

  DataContent(String mediaType, byte[] bytes) {
    this.mediaType = mediaType;
    // The array is stored as given and getBytes returns that same array, so a change made through
    // either side shows in both.
    this.bytes = bytes;
  }

  @Override
  public String mediaType() {
    return this.mediaType;
  }

  @Override
  public byte[] getBytes() {
    return this.bytes;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    DataContent that = (DataContent) o;
    return this.mediaType.equals(that.mediaType) && Arrays.equals(this.bytes, that.bytes);
  }

  @Override
  public int hashCode() {
    // Combines the media type hash with the content hash of the bytes, to match equals, which
    // compares array contents rather than identity.
    int result = this.mediaType.hashCode();
    result = 31 * result + Arrays.hashCode(this.bytes);
    return result;
  }

  @Override
  public String toString() {
    return "DataContent{" + this.mediaType + ", length=" + this.bytes.length + "}";
  }
}
