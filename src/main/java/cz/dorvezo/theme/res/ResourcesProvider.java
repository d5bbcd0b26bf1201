package cz.dorvezo.theme.res;

import android.content.res.Resources;
import android.content.res.ThemedResourcesWrapper;

import java.util.function.Function;

public final class ResourcesProvider {

    private ResourcesProvider() {
    }

    /** @return base serving the loader's strings (by resource entry name), or base itself without a loader */
    public static Resources create(Resources base, Function<String, String> strings) {
        // A base that is already wrapped comes back unchanged, so wrapping never stacks.
        return strings == null || base instanceof ThemedResourcesWrapper ? base : new ThemedResourcesWrapper(base, strings);
    }
}
