package cz.dorvezo.browser;

import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.StringUtil;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Util class providing helper methods for browsing actions
 */
public final class BrowserUtil {

    private static final Log LOG = new Log(BrowserUtil.class);

    private BrowserUtil() {
    }

    /**
     * Replaces custom message in HTML with provided message.
     *
     * @param html                 HTML to scan for custom message placeholder
     * @param customMessagePattern custom message placeholder to replace, can't be null
     * @param customMessageSupplier custom error message supplier that returns substitution error message
     * @return replaced HTML, if provided HTML does not contain `customMessagePattern` or the supplier
     * returns null, method will return html.
     */
    public static String replaceCustomErrorMessageInHTML(String html,
                                                         String customMessagePattern,
                                                         Supplier<String> customMessageSupplier) {
        Objects.requireNonNull(html);
        Objects.requireNonNull(customMessagePattern);
        Objects.requireNonNull(customMessageSupplier);

        // The supplier is only called when the placeholder occurs, and every occurrence is
        // replaced. For example, "<p>%@</p>" with "Failed" becomes "<p>Failed</p>".
        if (!html.contains(customMessagePattern)) {
            // Does not contain error string do not replace anything
            return html;
        }

        String message = customMessageSupplier.get();
        // A null message leaves the placeholder in the HTML.
        if (message == null) {
            // We can't provided custom message go with default.
            return html;
        }
        return html.replace(customMessagePattern, message);
    }

    /**
     * Loads local HTML from file at given `path`.
     * <p>
     * The file filename does not have to be stated in the filename, but can if is implied by fileFormats
     * i.e. fileFormats = {"html"}, fileName = "error" means file will be loaded from
     * {@code path}/error.html
     *
     * @param path        path to a file where lookup will be made
     * @param fileName    file name of the HTML file. Can't be null
     * @param fileFormats array of file formats allowed when looking up the file. Can't be null
     * @return {@code Optional} which contains String of HTML or {@code Optional.empty()}
     */
    public static Optional<String> getLocalHTML(File path, String fileName, String[] fileFormats) {
        // path may be null; it is only passed on and printed in the log.
        Objects.requireNonNull(fileName);
        Objects.requireNonNull(fileFormats);

        try {
            InputStream inputStream = Theme.instance()
                    .open(path, fileName, fileFormats);

            if (null == inputStream) {
                return Optional.empty();
            }

            String html = StringUtil.readInputStreamToString(inputStream);

            // An empty file counts as missing, so callers never receive empty HTML.
            if (TextUtils.isEmpty(html)) {
                return Optional.empty();
            }

            return Optional.of(html);
        } catch (IOException ioException) {
            String prettyPath = (path != null) ? path.getAbsolutePath() : "null";
            LOG.warning("Failed to load page: %s: %s", prettyPath, ioException);
            return Optional.empty();
        }
    }

}
