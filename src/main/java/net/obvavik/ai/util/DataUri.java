package net.obvavik.ai.util;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

/**
 * Represents a data URI as defined in <a href="https://datatracker.ietf.org/doc/html/rfc2397">RFC 2397</a>.
 * Describes the format and how data can be encoded. <br/>
 * The data is represented as an array of bytes. You can get whatever you want from that. For example: <br/>
 * {@code Base64.getEncoder().encodeToString(uri.bytes())} makes the inline data usable for an explicitly typed API.
 */
public class DataUri {

    private final String mediaType;
    private final Charset encoding;
    private final boolean isBase64;
    private final byte[] bytes;

    /**
     * Initializes a new instance
     * @param mediaType string of media type
     * @param encoding charset in case of text
     * @param isBase64 has content media-data of type base64
     * @param bytes the content data represented as bytes
     */
    public DataUri(String mediaType, Charset encoding, boolean isBase64, byte[] bytes) {
        this.mediaType = Objects.requireNonNull(mediaType, "Mediatype cannot be null");
        this.encoding = Objects.requireNonNull(encoding, "Encoding cannot be null");
        this.isBase64 = isBase64;
        this.bytes = bytes;
    }

    public String mediaType() {
        return mediaType;
    }

    public Charset encoding() {
        return encoding;
    }

    public boolean isBase64() {
        return isBase64;
    }

    public byte[] bytes() {
        return bytes;
    }

    /**
     * <p>Parses a data URI from a string representation.<p/>
     * <p>If no charset is given: shall default to UTF-8.</p>
     * <p>If base64 is not set: shall url-decode the data.</p>
     * @param dataUri String of the data URI
     * @return the parsed data URI
     */
    public static DataUri parse(String dataUri) {

        if (!dataUri.startsWith("data:")) {
            throw new IllegalArgumentException("Invalid data URI: must start with 'data:'");
        }

        int commaIndex = dataUri.indexOf(',');
        if (commaIndex == -1) {
            throw new IllegalArgumentException("Invalid data URI: no ',' separator found");
        }

        // The header is split on ';' after dropping the 5-char "data:" prefix; the first comma
        // ends it, so commas inside the data stay in dataPart. For
        // "data:text/plain;charset=US-ASCII;base64,SGk=" this gives ["text/plain",
        // "charset=US-ASCII", "base64"].
        String[] metadata = dataUri.substring(5 /* skip 'data:' */, commaIndex).split(";");
        String dataPart = dataUri.substring(commaIndex + 1);

        // Only the last parameter is checked, so "base64" elsewhere in the header is not treated
        // as the base64 flag.
        boolean isBase64 = metadata[metadata.length - 1].equals("base64");
        // An empty header such as "data:,x" gives an empty media type, not a default.
        String mediaType = metadata[0];

        // Charset is UTF-8 by default
        Charset charset = StandardCharsets.UTF_8;
        // If charset appears more than once, the last one wins; an unknown name makes
        // Charset.forName throw.
        for (String meta : metadata) {
            if (meta.startsWith("charset=")) {
                charset = Charset.forName(meta.substring(8));
            }
        }

        byte[] bytes;
        if (isBase64) {
            Base64.Decoder decoder = Base64.getDecoder();
            // Uses the basic decoder, so URL-safe characters or line breaks make it throw
            // IllegalArgumentException.
            bytes = decoder.decode(dataPart);
        } else {
            // URL-decode the data
            bytes = URLDecoder.decode(dataPart, charset).getBytes(charset);
        }

        return new DataUri(mediaType, charset, isBase64, bytes);
    }
}
