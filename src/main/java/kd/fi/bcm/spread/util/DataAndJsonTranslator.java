package kd.fi.bcm.spread.util;

/**
 * Spread JSON as stored: "base64" followed by the Base64 of the gzipped JSON.
 */
public class DataAndJsonTranslator {

    private static final String PREFIX = "base64";

    private DataAndJsonTranslator() {
    }

    /** The Base64 payload of a stored spread JSON (the "base64" prefix removed when present). */
    public static String dealBase64Str(String stored) {
        return stored != null && stored.startsWith(PREFIX) ? stored.substring(PREFIX.length()) : stored;
    }
}
