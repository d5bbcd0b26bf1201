/*
 * Unpacks a theme zip into the directory named by the theme_path property, deleting whatever was
 * there first. Each entry's canonical path must stay under that directory, so an entry such as
 * ../x stops the extraction. Any I/O failure logs an error and deletes the directory again,
 * leaving no partly extracted theme.
 */
package cz.dorvezo.theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

public final class ThemeUtil {

    private static final Log LOG = new Log(ThemeUtil.class);

    private ThemeUtil() {
    }

    /** Replaces the theme directory (property theme_path) with the zip's content; null zip: nothing to do. */
    public static void extract(File zip) {
        String themePath = Application.PROPERTIES.getProperty("theme_path");
        if (zip == null || !zip.isFile()) return;
        if (themePath == null) {
            LOG.warning("No theme directory set, theme %s not extracted", zip);
            return;
        }
        File dir = new File(themePath);
        delete(dir);
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The trailing separator keeps a sibling such as themes2 from passing the prefix check
            // for themes.
            String root = dir.getCanonicalPath() + File.separator;
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) throw new IOException("Entry outside the theme: " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created because a zip need not list directory entries before their
                // files.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
            }
            LOG.info("Theme extracted to %s", dir);
        } catch (IOException e) {
            LOG.error("Cannot extract theme %s: %s", zip, e);
            delete(dir);
        }
    }

    /**
     * Depth first, since a non-empty directory cannot be deleted; on a plain file listFiles gives
     * null.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
