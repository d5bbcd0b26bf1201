package cz.dorvezo.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StringUtil {

    private StringUtil() {
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String readInputStreamToString(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails; the whole content is held
        // in memory.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
