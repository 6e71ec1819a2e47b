package net.obvavik.xmltools.util;

import net.obvavik.xmltools.Constants;

public class StringUtils {

    public static final String DEFAULT_DELIMITER = ",";

    /**
     * Method to check if a String is null, empty or only whitespace.
     * 
     * @param value The string to check.
     * 
     * @return boolean Whether string is blank.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Convert a URIID to its long integer value.
     * 
     * @param uriid
     * @return the long value of the URIID, or Constants.UNKNOWN_ID if it cannot be parsed
     */
    public static long convertUriidTo(String uriid) {
        // Null and unparseable input both yield Constants.UNKNOWN_ID.
        long id = Constants.UNKNOWN_ID;
        if (uriid != null) {
            try {
                id = Long.parseLong(uriid);
            } catch (NumberFormatException ex) {
                id = Constants.UNKNOWN_ID;
            }
        }
        return id;
    }

    public static int convertTo(String value) {
        // Null or non-integer input yields -1, which a caller cannot tell apart from a parsed
        // "-1".
        int number = -1;
        if (value != null) {
            try {
                number = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                number = -1;
            }
        }
        return number;
    }

    /**
     * Separate a full path and filename into path and filename.
     * 
     * @param pathAndFile The path and file of an original document.
     * @return string array [0] - path and [1] - filename.
     */
    public static String[] breakPath(String pathAndFile) {
        String[] result = { "", "" };
        if (pathAndFile != null && !pathAndFile.trim().isEmpty()) {
            // Adding 1 keeps the trailing slash in the path part; with no slash position is 0, the
            // path stays empty and the whole text is the filename.
            int position = pathAndFile.lastIndexOf("/") + 1;
            if (position > 0) {
                result[0] = pathAndFile.substring(0, position);
                result[1] = pathAndFile.substring(position);
            } else {
                result[1] = pathAndFile;
            }
        }
        return result;
    }

    public static String prepairString(String value) {
        String newValue = value;
        // Whitespace-only input becomes ""; non-blank input is returned untrimmed.
        if (isBlank(newValue)) {
            newValue = "";
        }
        return newValue;
    }

    public static String formatTime(long milliseconds) {
        StringBuilder formatted = new StringBuilder();
        // Hours do not wrap at 24, so 90000000 ms (25 hours) prints as "25 hours 0 minutes 0 seconds ".
        formatted.append(milliseconds / 3600000);
        formatted.append(" hours ");
        formatted.append(milliseconds / 60000 % 60);
        formatted.append(" minutes ");
        formatted.append(milliseconds / 1000 % 60);
        formatted.append(" seconds ");
        return formatted.toString();
    }

    public static String[] toArray(String values) {
        String[] valuesArray = null;
        // Returns null, not an empty array, for null or "" input; values are not trimmed after
        // splitting.
        if (values != null && values.length() > 0) {
            valuesArray = values.split(DEFAULT_DELIMITER);
        }
        return valuesArray;
    }

}
