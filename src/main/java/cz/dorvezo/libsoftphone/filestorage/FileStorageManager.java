package cz.dorvezo.libsoftphone.filestorage;

import android.content.Context;
import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * The app's file storage: files are kept under the app's external files directory (internal
 * files directory when there is none), in a directory per content type and media type.
 */
public class FileStorageManager {
    private static final Log LOG = new Log(FileStorageManager.class);
    private static final FileStorageManager INSTANCE = new FileStorageManager();
    /** Directory of each content type (the {@code contentType} argument is the index). */
    private static final String[] CONTENT_DIRECTORIES = {"media", "recordings", "messages", "portraits", "downloads"};

    public static FileStorageManager getInstance() {
        return INSTANCE;
    }

    /** @return the URI of the saved file, null when it could not be written */
    public Uri save(byte[] content, String fileName, int contentType, int flags) {
        File file = getTarget(fileName, contentType);
        try {
            // The default options create the file or truncate it, so saving under an existing name
            // replaces it.
            Files.write(file.toPath(), content);
            return Uri.fromFile(file);
        } catch (IOException e) {
            // Only IOException is caught. Runtime exceptions reach the caller.
            LOG.error("Cannot save %s: %s", fileName, e);
            return null;
        }
    }

    /**
     * Copies the content of the source URI into storage.
     *
     * @return the URI of the saved file, null when it could not be copied
     */
    public Uri save(Uri source, String fileName, int contentType, int flags) {
        File file = getTarget(fileName, contentType);
        // A source that cannot be opened throws FileNotFoundException, an IOException, so it ends
        // in the null return below.
        try (InputStream in = context().getContentResolver().openInputStream(source)) {
            // Without REPLACE_EXISTING, an existing file of the same name would throw
            // FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Uri.fromFile(file);
        } catch (IOException e) {
            LOG.error("Cannot save %s from %s: %s", fileName, source, e);
            return null;
        }
    }

    public File createCacheFile(String name) {
        // Only builds the path; nothing is created on disk.
        return new File(context().getCacheDir(), name);
    }

    public Uri getUri(File file) {
        return Uri.fromFile(file);
    }

    /** @return the directory (created when missing) for files of the content and media type */
    public String getStorageDirectory(int contentType, MediaType mediaType, int flags) {
        File base = context().getExternalFilesDir(null);
        // The external files directory is null when shared storage is unavailable.
        if (base == null)
            base = context().getFilesDir();
        // Locale.ROOT keeps the directory name stable under any default locale. For example,
        // content type 1 with IMAGE gives <base>/recordings/image.
        File dir = new File(new File(base, CONTENT_DIRECTORIES[contentType]), mediaType.name().toLowerCase(Locale.ROOT));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private File getTarget(String fileName, int contentType) {
        // The media type comes from the file name's extension alone, not from the content.
        return new File(getStorageDirectory(contentType, FileUtil.getMediaType(fileName), 0), fileName);
    }

    private static Context context() {
        return AndroidUtil.getApplicationContext();
    }
}
