/*
 * Points at a file on disk and reads its bytes lazily, caching them after the first getBytes call.
 * The media type is derived from the file name once, when the object is created.
 */
package net.obvavik.ai.prompt;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.obvavik.ai.util.MediaTypes;

import org.eclipse.jdt.annotation.Nullable;

public class FileContent extends BinaryContent implements Serializable {

  private final File file;
  private final String mediaType;
  /**
   * Transient, so a deserialized copy starts with no cached bytes and reads the file again on next
   * use.
   */
  private transient byte @Nullable [] bytes;

  FileContent(File file) {
    this.file = file;
    this.mediaType = MediaTypes.forFilename(file.getName());
  }

  @Override
  public String mediaType() {
    return this.mediaType;
  }

  public File getFile() {
    return file;
  }

  @Override
  public byte[] getBytes() {
    if (this.bytes != null) {
      return this.bytes;
    }
    try {
      this.bytes = Files.readAllBytes(file.toPath());
    } catch (IOException ex) {
      // Read failures surface as UncheckedIOException because getBytes declares no checked
      // exceptions; a failed read leaves the cache empty, so a later call tries again.
      throw new UncheckedIOException(ex);
    }
    return this.bytes;
  }

  @Override
  public String toString() {
    return "FileContent{" + this.mediaType + ", file=" + this.file + "'}";
  }

}
