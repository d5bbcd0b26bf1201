/*
 * Sorts a MIME type into a broad media kind by its top-level type.
 */
package cz.dorvezo.libsoftphone.internal;

/** Media kind of a file or attachment. */
public enum MediaType {
    IMAGE, VIDEO, AUDIO, TEXT, UNKNOWN;

    public static MediaType fromMimeType(String mimeType) {
        if (mimeType == null)
            return UNKNOWN;
        // Lowercased first, so "Image/PNG" gives IMAGE; null or any other top-level type, such as
        // "application/pdf", gives UNKNOWN.
        String type = mimeType.toLowerCase(java.util.Locale.ROOT);
        if (type.startsWith("image/"))
            return IMAGE;
        if (type.startsWith("video/"))
            return VIDEO;
        if (type.startsWith("audio/"))
            return AUDIO;
        if (type.startsWith("text/"))
            return TEXT;
        return UNKNOWN;
    }
}
