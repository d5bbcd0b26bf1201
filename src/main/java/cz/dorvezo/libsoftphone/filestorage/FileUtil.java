package cz.dorvezo.libsoftphone.filestorage;

import android.webkit.MimeTypeMap;

import cz.dorvezo.libsoftphone.internal.MediaType;

import java.net.URLConnection;
import java.util.Locale;

/** File name and type helpers. */
public final class FileUtil {
    private FileUtil() {
    }

    /** @return the media type guessed from the file name's extension */
    public static MediaType getMediaType(String fileName) {
        // Without a dot, lastIndexOf gives -1, so the whole name is taken as the extension. For
        // example, "photo.JPG" gives "jpg".
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Falls back to the JDK's guess by name. When both return null, the result is UNKNOWN.
        return MediaType.fromMimeType(mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(fileName));
    }

    /** @return the base name with the extension of the MIME type, the base name alone when the type has none */
    public static String parseFileName(String baseName, String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Appends the extension without checking whether the base name already ends with it.
        return extension != null ? baseName + "." + extension : baseName;
    }
}
