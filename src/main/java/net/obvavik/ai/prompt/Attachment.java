/*
 * Resolves a named reference into prompt content. The name is checked when the object is built.
 * getContents looks the name up in the parameter map, splits the value on '|', and turns each part
 * into FileContent for file: URIs, or into TextContent or DataContent for data: URIs. Under strict
 * options a failed lookup, URI or file throws TemplateException; otherwise the failure is logged
 * and that part skipped, so the result may be empty.
 */
package net.obvavik.ai.prompt;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.obvavik.ai.util.DataUri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * References one or more attachments.
 */
public class Attachment implements ContentSpec {

  private static final Logger LOGGER = LoggerFactory.getLogger(Attachment.class);

  private final String ref;

  public Attachment(String ref) {
    this.ref = Objects.requireNonNull(ref, "Attachment ref cannot be null.");
    // The reference must start with a letter or underscore and be at most 64 characters of
    // letters, digits, underscores and hyphens; for example "chart_1" passes while "1chart" fails.
    if (!ref.matches("^[\\p{L}_][\\p{L}0-9_-]{0,63}$")) {
      throw new IllegalArgumentException("Invalid attachment reference");
    }
  }

  public String ref() {
    return ref;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    Attachment that = (Attachment) o;
    return ref.equals(that.ref);
  }

  @Override
  public int hashCode() {
    return ref.hashCode();
  }

  @Override
  public String toString() {
    // Renders in placeholder form, e.g. ref "chart_1" prints as {{@chart_1}}.
    return "{{@" + ref + "}}";
  }

  @Override
  public List<Content> getContents(Map<String, String> parameters, Options options) throws TemplateException {
    // Find the parameter
    String value = parameters.get(ref);
    // A missing parameter throws in strict mode; otherwise an empty mutable list is returned.
    if (value == null) {
      if (options.isStrict())
        throw new TemplateException("No value found for attachment ref: " + ref);
      LOGGER.warn("No URL found for attachment ref: {}", ref);
      return new ArrayList<>();
    }

    // One parameter can hold several URIs separated by '|'; "file:/a.png|file:/b.png" yields two
    // parts, handled in order, and the content list keeps that order.
    String[] uris = value.split("\\|");
    List<Content> contentList = new ArrayList<>();
    for (String uri : uris) {
      if (uri.startsWith("file:")) {
        try {
          // Expand the URI as a file
          URI uriObject = URI.create(uri);
          // Normalizing removes . and .. segments before the File is made, so "file:/a/../b.txt"
          // becomes "file:/b.txt".
          uriObject = uriObject.normalize();

          // Expand the file
          File file = new File(uriObject);
          addFileContents(file, contentList, options);
        } catch (Exception ex) {
          // This catch also receives a TemplateException thrown by addFileContents, so in strict
          // mode a missing file or a directory is reported with this parse message.
          if (options.isStrict()) {
            throw new TemplateException("Unable to parse file URI for ref: " + ref);
          }
          LOGGER.warn("Unable to parse file URI: {}", uri, ex);
        }
      } else if (uri.startsWith("data:")) {
        addDataContent(uri, contentList, options);
      } else {
        // Any scheme other than file: or data:, such as http:, is handled the same way: thrown in
        // strict mode, logged and skipped otherwise.
        if (options.isStrict()) {
          throw new TemplateException("Unable to parse file URI for ref: " + ref);
        }
        LOGGER.warn("Unable to process URI: {}", uri);
      }
    }
    return contentList;
  }

  /**
   * Adds the file only when it exists and is not a directory; nothing is read here, since
   * FileContent loads the bytes on first use.
   */
  private void addFileContents(File file, List<Content> contentList, Options options) {
    // Only existing regular files are added
    if (!file.exists()) {
      if (options.isStrict())
        throw new TemplateException("Unable to find file for ref " + ref);

      LOGGER.warn("Unable to find file: {}", file.getAbsolutePath());
    } else if (file.isDirectory()) {
      if (options.isStrict())
        throw new TemplateException("File URI refers to a directory for ref: " + ref);

      LOGGER.warn("File: {} refers to a directory", file.getAbsolutePath());
    } else {
      contentList.add(new FileContent(file));
    }
  }

  private void addDataContent(String dataUri, List<Content> contentList, Options options) throws TemplateException {
    try {
      DataUri uri = DataUri.parse(dataUri);
      // Plain text is decoded into TextContent using the URI's own encoding; every other media
      // type keeps its raw bytes in DataContent.
      if ("text/plain".equals(uri.mediaType())) {
        contentList.add(new TextContent(new String(uri.bytes(), uri.encoding())));
      } else {
        contentList.add(new DataContent(uri.mediaType(), uri.bytes()));
      }
    } catch (IllegalArgumentException ex) {
      // Only IllegalArgumentException is handled here; any other exception from parsing or
      // decoding propagates to the caller.
      if (options.isStrict())
        throw new TemplateException("Invalid data URI in ref: " + ref);

      LOGGER.warn("Ignoring invalid data URI in ref: {}", ref, ex);
    }

  }
}
