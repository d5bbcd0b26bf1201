/*
 * Wraps a context so that its Resources are built once, on first request, by ResourcesProvider
 * from the base resources and AndroidUtil.stringsLoader, then reused.
 */
package cz.dorvezo.theme;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.theme.res.ResourcesProvider;

/** A context whose resources serve the theme's strings. */
public class ThemedContextWrapper extends ContextWrapper {

    private Resources mResources;

    public ThemedContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        // A null loader leaves the base resources.
        if (mResources == null) mResources = ResourcesProvider.create(super.getResources(), AndroidUtil.stringsLoader);
        return mResources;
    }
}
