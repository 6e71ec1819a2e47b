package net.obvavik.ai.util;

import java.net.URLConnection;

/**
 * Media types of files, guessed from their names with the JDK's own table.
 */
public final class MediaTypes {

    private MediaTypes() {}

    /**
     * @param filename the file name, such as "notes.txt"
     * @return its media type, or "application/octet-stream" when the extension is unknown
     */
    public static String forFilename(String filename) {
        // Looks at the name only, never the file content; "notes.txt" gives "text/plain". No
        // extension also gives null.
        String mediaType = URLConnection.guessContentTypeFromName(filename);
        return mediaType != null ? mediaType : "application/octet-stream";
    }
}
