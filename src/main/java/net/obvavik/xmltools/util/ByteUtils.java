package net.obvavik.xmltools.util;

/**
 * Utility class for converting byte values.
 */
public class ByteUtils {

    /**
     * Binary units: 1 KB is 1024 bytes and 1 MB is 1048576 bytes.
     */
    private static final long KILOBYTE = 1024;

    private static final long MEGABYTE = KILOBYTE * KILOBYTE;

    /**
     * Convert bytes to megabytes.
     * 
     * @return bytes value in megabytes.
     */
    public static long bytesToMegabytes(long bytes) {
        // Integer division truncates, e.g. 1572864 bytes gives 1, not 1.5.
        return bytes / MEGABYTE;
    }

    /**
     * Convert bytes to kilobytes.
     * 
     * @return bytes value in kilobytes.
     */
    public static long bytesToKilobytes(long bytes) {
        return bytes / KILOBYTE;
    }

}
