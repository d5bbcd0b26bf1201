package android.view;

import android.content.Context;
import android.util.AttributeSet;

/** Creates framework views by their layout tag name, as the platform inflater does. */
public final class LayoutInflaterCompat {

    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    private LayoutInflaterCompat() {
    }

    /** @return the view, or null when no class of that name exists */
    public static View createAndroidView(LayoutInflater inflater, Context context, String name, AttributeSet attrs) {
        // A bare name is tried under each prefix in order, and the first class found wins. For
        // example, "WebView" misses android.widget and is found in android.webkit. A dotted name
        // is tried once, as it is.
        for (String prefix : name.indexOf('.') < 0 ? PREFIXES : new String[]{null}) {
            try {
                return inflater.createView(context, name, prefix, attrs);
            } catch (ClassNotFoundException ignored) {
                // try the next package
            }
        }
        return null;
    }
}
