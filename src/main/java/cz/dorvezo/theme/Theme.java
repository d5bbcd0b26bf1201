package cz.dorvezo.theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;

/** The provisioned theme: files in dir theme_path override the assets; strings from its strings.xml ({@code <resources><string name="k">}). */
public final class Theme {

    /**
     * Created eagerly; the strings themselves are read lazily, on the first getString.
     */
    private static final Theme INSTANCE = new Theme();

    private Map<String, String> mStrings;

    private Theme() {
    }

    public static Theme instance() {
        return INSTANCE;
    }

    /** @param key a string name with a leading {@code @} @return the theme's string, or null when the theme has none */
    public static String getString(String key) {
        // The key must not be null; "@k" and "k" read the same entry.
        return INSTANCE.strings().get(key.startsWith("@") ? key.substring(1) : key);
    }

    /** Opens dir/name.ext (dir may be null) from the theme directory, else the assets; null when absent. */
    public InputStream open(File dir, String name, String... extensions) {
        // Read on every call, so a changed theme_path applies to the next open.
        String themePath = Application.PROPERTIES.getProperty("theme_path");
        if (themePath != null) {
            for (String extension : extensions) {
                // A null dir leaves just name.ext, e.g. open(null, "strings", "xml") tries
                // theme_path/strings.xml.
                File file = new File(themePath, new File(dir, name + "." + extension).getPath());
                try {
                    // Every extension is tried in the theme directory before any asset, in the
                    // order given; the first existing file wins.
                    if (file.isFile()) return new FileInputStream(file);
                } catch (FileNotFoundException ignored) {
                    // vanished meanwhile
                }
            }
        }
        for (String extension : extensions) {
            try {
                return AndroidUtil.getApplicationContext().getAssets().open(new File(dir, name + "." + extension).getPath());
            } catch (IOException ignored) {
                // not in the assets
            }
        }
        // The caller owns and must close the returned stream.
        return null;
    }

    /** Forgets what was read from the theme, e.g. after a new theme was extracted. */
    public synchronized void reload() {
        // The next getString reads strings.xml again.
        mStrings = null;
    }

    private synchronized Map<String, String> strings() {
        if (mStrings == null) {
            // The map is set before reading, so a missing or unreadable strings.xml leaves it
            // empty until reload(). A repeated name keeps its last value.
            mStrings = new HashMap<>();
            InputStream in = open(null, "strings", "xml");
            Xml xml = in == null ? null : Xml.parse(in);
            if (xml != null) {
                for (Xml string : xml.getChildren("string")) mStrings.put(string.getAttribute("name"), string.getValue());
            }
        }
        return mStrings;
    }
}
