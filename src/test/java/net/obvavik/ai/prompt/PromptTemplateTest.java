/*
 * Exercises PromptTemplate placeholder substitution and Attachment resolution under strict and
 * lenient Options. An attachment value is a pipe-separated list of file and data URIs, and each
 * item becomes a content part: a text file's contents join the neighbouring text, while the .png
 * file is base64-encoded as image/png. Strict mode raises TemplateException for a missing value or
 * an unusable URI, and lenient mode drops the placeholder or skips the item.
 */
package net.obvavik.ai.prompt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PromptTemplateTest {

  /**
   * STRICT turns strict on over the defaults, and LENIENT is the defaults themselves, so the
   * default mode is lenient.
   */
  private static final Options STRICT = Options.defaultOptions().strict(true);
  private static final Options LENIENT = Options.defaultOptions();

  @Test
  void resolvesPlaceholdersAndFileAndDataAttachments(@TempDir Path dir) throws IOException {
    Path notes = Files.writeString(dir.resolve("notes.txt"), " (notes by {{name}})");
    Path picture = Files.write(dir.resolve("picture.png"), new byte[] {1, 2, 3});
    PromptTemplate template = new PromptTemplate();
    template.setSystem("You help {{name}}.");
    template.setUser("Hello {{name}}, read {{what}}:");
    template.addUser(new Attachment("docs"));
    // Placeholders are listed in order of appearance, system text first, with repeats kept and the
    // attachment ref left out.
    assertEquals(List.of("name", "name", "what"), template.listPlaceholders());

    String docs = notes.toUri() + "|" + picture.toUri() + "|data:text/plain,%21|data:image/gif;base64,AQI=";
    // A value containing $1 must be inserted literally, not read as a regex group reference.
    Prompt prompt = template.toPrompt(Map.of("name", "Ada", "what", "$1 this", "docs", docs), STRICT);

    assertEquals("You help Ada.", prompt.getSystem());
    List<Content> user = prompt.getUser();
    assertEquals(4, user.size());
    // The file's text is inserted as is, with its {{name}} left unexpanded, and merged with the
    // preceding text into one part.
    assertEquals(new TextContent("Hello Ada, read $1 this: (notes by {{name}})"), user.get(0));
    assertEquals("image/png", user.get(1).mediaType());
    assertEquals(Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}), user.get(1).getText());
    // The plain data URI's %21 is percent-decoded to "!".
    assertEquals(new TextContent("!"), user.get(2));
    assertEquals(new DataContent("image/gif", new byte[] {1, 2}), user.get(3));
  }

  @Test
  void missingValuesThrowWhenStrictAndAreDroppedOtherwise() {
    // In lenient mode the missing {{gone}} is dropped, joining a and b, while {{@docs}} stays in
    // the text as written.
    TextTemplate text = new TextTemplate("a{{gone}}b {{@docs}}");
    Attachment docs = new Attachment("docs");
    assertThrows(TemplateException.class, () -> text.toPrompt(Map.of(), STRICT));
    assertThrows(TemplateException.class, () -> docs.getContents(Map.of(), STRICT));
    assertEquals("ab {{@docs}}", text.toPrompt(Map.of(), LENIENT));
    assertEquals(List.of(new TextContent("ab {{@docs}}")), text.getContents(Map.of()));
    assertTrue(docs.getContents(Map.of()).isEmpty());
  }

  @Test
  void invalidAttachmentRefsAndUrisAreRefusedWhenStrictAndSkippedOtherwise(@TempDir Path dir) {
    // Refs that start with a digit or contain a space are refused when the Attachment is
    // constructed, whatever the mode.
    assertThrows(IllegalArgumentException.class, () -> new Attachment("1st"));
    assertThrows(IllegalArgumentException.class, () -> new Attachment("a b"));
    Attachment docs = new Attachment("docs");
    // Each of these is unusable: an http URL, a data URI without a comma, a relative file URI, a
    // missing file and a folder.
    for (String uri : List.of("http://localhost/a.txt", "data:text/plain", "file:relative.txt",
        dir.resolve("missing.txt").toUri().toString(), dir.toUri().toString())) {
      assertThrows(TemplateException.class, () -> docs.getContents(Map.of("docs", uri), STRICT), uri);
      assertTrue(docs.getContents(Map.of("docs", uri), LENIENT).isEmpty(), uri);
    }
  }

  @Test
  void normalizeMergesAdjacentText() {
    DataContent data = new DataContent("image/gif", new byte[] {1});
    // Only adjacent text parts merge; a data part between texts keeps them apart, and an empty
    // list stays empty.
    assertEquals(List.of(new TextContent("ab"), data, new TextContent("c")), PromptTemplate.normalize(
        List.of(new TextContent("a"), new TextContent("b"), data, new TextContent("c"))));
    assertTrue(PromptTemplate.normalize(List.of()).isEmpty());
  }
}
