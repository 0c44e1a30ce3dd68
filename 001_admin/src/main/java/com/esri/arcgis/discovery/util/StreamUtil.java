package com.esri.arcgis.discovery.util;

import java.io.ByteArrayOutputStream;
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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Reads a stream to its end as UTF-8 text.
     */
    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(readBytesFromStream(in), StandardCharsets.UTF_8);
    }
}
