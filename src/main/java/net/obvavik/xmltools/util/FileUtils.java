package net.obvavik.xmltools.util;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * File helpers.
 */
public class FileUtils {

  /**
   * @return the part of the file name after its last dot, or "" when there is none
   */
  public static String getExtension(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // Only the last dot counts, so "a.tar.gz" gives "gz", ".profile" gives "profile", and "a."
    // gives "".
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  /**
   * @return true for a file whose extension is xml or psml (PSML documents are XML), in any case
   */
  public static boolean isXML(File file) {
    String extension = getExtension(file);
    // A folder named "x.xml" and a path that does not exist are both refused, because isFile is
    // false for them.
    return file.isFile() && (extension.equalsIgnoreCase("xml") || extension.equalsIgnoreCase("psml"));
  }

  /**
   * Creates the file, and the folders above it, when it does not exist yet.
   */
  public static void createFile(File file) throws IOException {
    // The path is made absolute first because a bare name such as "a.txt" has no parent, while its
    // absolute form has the working folder as parent.
    File parent = file.getAbsoluteFile().getParentFile();
    // isDirectory is checked first because mkdirs also returns false when the folder already
    // exists.
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("Could not create the folder " + parent);
    }
    // An existing file is left as it is, not emptied.
    if (!file.exists() && !file.createNewFile()) {
      throw new IOException("Could not create the file " + file);
    }
  }

  /**
   * @return the width and height of the image at this path, or 0x0 when it cannot be read
   */
  public static Dimension getImageDimension(String path) {
    try {
      // ImageIO.read returns null when no reader knows the format, so a non-image file also ends
      // up as 0x0.
      BufferedImage image = ImageIO.read(new File(path));
      if (image != null) {
        return new Dimension(image.getWidth(), image.getHeight());
      }
    } catch (IOException ex) {
      // an unreadable image has no size
    }
    return new Dimension();
  }

  /**
   * Closes the stream, if any, ignoring a failure to close it.
   */
  public static void smothlyClose(Closeable io) {
    // A null stream is allowed, so callers can close in a finally block whether or not the open
    // succeeded.
    if (io == null) return;
    try {
      io.close();
    } catch (IOException ex) {
      // nothing more can be done
    }
  }

}
