package android.content.res;

import java.util.function.Function;

/** Resources that take strings from a loader (by resource entry name) when it has them. */
public class ThemedResourcesWrapper extends Resources {

    private final Function<String, String> mStrings;

    @SuppressWarnings("deprecation")
    public ThemedResourcesWrapper(Resources base, Function<String, String> strings) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        mStrings = strings;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        // Looks up by entry name only, and a null from the loader falls back to the packaged text.
        // An unknown id throws NotFoundException before the loader is asked.
        String text = mStrings.apply(getResourceEntryName(id));
        return text != null ? text : super.getText(id);
    }
}
