package net.obvavik.ai.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 digests as lower-case hex strings.
 */
public final class SHA256 {

    private SHA256() {
    }

    /**
     * @param text the text, hashed as its UTF-8 bytes
     * @return the lower-case hex SHA-256 of the text
     */
    public static String hash(String text) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() writes lower-case digits: 64 characters for the 32-byte digest.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 not supported", ex);
        }
    }
}
