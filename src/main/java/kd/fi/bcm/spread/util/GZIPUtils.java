/*
 * Converts spread JSON text to and from gzip bytes: compress encodes the text as UTF-8 and gzips
 * it, uncompress only gunzips, leaving decoding to the caller, and both rethrow any IOException
 * unchecked.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of spread JSON.
 */
public class GZIPUtils {

    private GZIPUtils() {
    }

    /** The UTF-8 bytes of the text, gzipped. */
    public static byte[] compress(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block closes the gzip stream before toByteArray runs, which writes the gzip
        // trailer; reading the buffer earlier would give a truncated stream.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The bytes gunzipped. */
    public static byte[] uncompress(byte[] bytes) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            // Bytes that are not gzip make the GZIPInputStream constructor throw a ZipException,
            // which surfaces as UncheckedIOException.
            return gz.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
