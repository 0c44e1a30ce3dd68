package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers. The caller closes the streams it hands in.
 */
public class StreamUtil {

    protected StreamUtil() {
    }

    /**
     * Reads a stream to its end.
     */
    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Reads a stream to its end as UTF-8 text.
     */
    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
    }
}
