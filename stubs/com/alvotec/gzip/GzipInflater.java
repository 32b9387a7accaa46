/*
 * STAND-IN for the outside gzip library the TV guide (com.melterix) uses to unpack the guide data.
 * It hands the work on to java.util.zip.
 */
package com.alvotec.gzip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipInflater {

    /** The unpacked bytes of a gzip stream. */
    public static byte[] inflate(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
