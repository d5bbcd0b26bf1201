/*
 * Injects resource-backed text into inflated views. inject takes a view, creating it through
 * LayoutInflaterCompat when it is null, and replaces any WebView with one built on a
 * WebViewContextWrapper. It then runs the shared modifier tables through injectView. Each table
 * maps an attribute id to a factory: given the Integer found for that attribute, the factory
 * yields a setter that loads context.getText of it onto the view. The tables are static interface
 * fields, so every implementer shares them, and they are filled once.
 */
package android.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.ThemedResourcesWrapper;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.dorvezo.compat.ViewCompat;
import cz.dorvezo.theme.ThemedContextWrapper;

import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface ResourceInjectMixin {

    /**
     * Keyed by attribute id in ascending order. Each value function uses its Integer as a string
     * resource id, so text and hint are reread through the passed context.
     */
    SortedMap<Integer, Function<Integer, BiConsumer<Context, TextView>>> sTextViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, TextView>>>() {{
        put(android.R.attr.text, integer -> (context, view) -> view.setText(context.getText(integer))); // "android:text" attr in XML
        put(android.R.attr.hint, integer -> (context, view) -> view.setHint(context.getText(integer))); // "android:hint" attr in XML
    }};

    SortedMap<Integer, Function<Integer, BiConsumer<Context, View>>> sViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, View>>>() {{
        put(android.R.attr.contentDescription, integer -> (context, view) -> view.setContentDescription(context.getText(integer))); // "android:contentDescription" attr in XML
        // tooltipText and accessibilityPaneTitle are registered only on the API levels that added
        // setTooltipText (26) and setAccessibilityPaneTitle (28), so older devices never run a
        // lambda that calls a missing method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) put(android.R.attr.tooltipText, integer -> (context, view) -> view.setTooltipText(context.getText(integer))); // "android:tooltipText" attr in XML
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) put(android.R.attr.accessibilityPaneTitle, integer -> (context, view) -> view.setAccessibilityPaneTitle(context.getText(integer))); // "android:accessibilityPaneTitle" attr in XML
    }};

    /**
     * ToggleButton is a TextView, so such a view gets this table after both earlier ones.
     */
    SortedMap<Integer, Function<Integer, BiConsumer<Context, ToggleButton>>> sToggleButtonViewModifiers = new TreeMap<Integer, Function<Integer, BiConsumer<Context, ToggleButton>>>() {{
        put(android.R.attr.textOn, integer -> (context, view) -> view.setTextOn(context.getText(integer))); // "android:textOn" attr in XML
        put(android.R.attr.textOff, integer -> (context, view) -> view.setTextOff(context.getText(integer))); // "android:textOff" attr in XML
    }};

    /**
     * Null views are ignored. ViewCompat.mapResIds turns the attributes and the table into
     * consumers, and each one is applied to the view with the same context used for lookup.
     */
    default <T extends View> void injectView(T view, Context context, AttributeSet attrs, SortedMap<Integer, Function<Integer, BiConsumer<Context, T>>> modifiers) {
        if (view == null) return;
        for (BiConsumer<Context, T> consumer : ViewCompat.mapResIds(context, attrs, modifiers).values()) {
            consumer.accept(context, view);
        }
    }

    /**
     * Renders every attribute as name:value followed by a comma, including the last. Attributes
     * a=1 and b=2 give "a:1,b:2,", and an empty set gives an empty string.
     */
    default String formatAttrs(AttributeSet set) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < set.getAttributeCount(); i++) {
            buf.append(set.getAttributeName(i)).append(":").append(set.getAttributeValue(i)).append(",");
        }
        return buf.toString();
    }

    default View inject(LayoutInflater inflater, View view, String name, Context context, AttributeSet attrs) {
        if (view == null) {
            view = LayoutInflaterCompat.createAndroidView(inflater, context, name, attrs);
        }

        // After this branch the view is a plain WebView and name is "WebView", so the subclass
        // check below cannot rebuild it a second time.
        if ("WebView".equals(name)) {
            /*
            Recreate the WebView with a context that exposes the unwrapped resources.
             */
            destroyWebView((WebView) view);
            view = new WebView(new WebViewContextWrapper(context), attrs);
        }

        if (view instanceof WebView && !"WebView".equals(name)) {
            /*
            Recreate the WebView subclass with a context that exposes the unwrapped resources.
             */
            destroyWebView(view);
            // Returns null when the subclass has no public (Context, AttributeSet) constructor or
            // its construction throws; the check below then makes inject return null.
            view = createCustomWebView(view, new WebViewContextWrapper(context), attrs);
        }

        if (view == null) return null;

        injectView(view, context, attrs, sViewModifiers);
        if (view instanceof TextView) injectView((TextView) view, context, attrs, sTextViewModifiers);
        if (view instanceof ToggleButton) injectView((ToggleButton) view, context, attrs, sToggleButtonViewModifiers);
        return view;
    }

    /**
     * getConstructors lists public constructors only, and the parameter types must equal Context
     * and AttributeSet exactly, so a constructor declaring a Context subclass does not match. Any
     * Throwable from newInstance yields null.
     */
    static View createCustomWebView(View view, Context context, AttributeSet attrs) {
        return Arrays.stream(view.getClass().getConstructors())
                .filter(constructor -> {
                    Class<?>[] parameterTypes = constructor.getParameterTypes();
                    return parameterTypes.length == 2 &&
                            parameterTypes[0] == Context.class &&
                            parameterTypes[1] == AttributeSet.class;
                })
                .findFirst()
                .map(constructor -> {
                    try {
                        return (View) constructor.newInstance(context, attrs);
                    } catch (Throwable t) {
                        return null;
                    }
                })
                .orElse(null);
    }

    static void destroyWebView(View view) {
        if (view == null) return;
        if (!(view instanceof WebView)) return;
        ((WebView) view).destroy();
    }

    /**
     * Keeps the theming wrapper as the context but answers getResources and getTheme from the
     * innermost context whose resources are not a ThemedResourcesWrapper.
     */
    class WebViewContextWrapper extends ThemedContextWrapper {
        private final Context mResourcesContext;

        public WebViewContextWrapper(Context base) {
            super(base);
            Context resourcesContext = base;
            // Unwraps one ContextWrapper per pass until the resources stop being wrapped. A
            // context in the chain that is not a ContextWrapper but still has wrapped resources
            // cannot be unwrapped, so construction fails.
            while (resourcesContext.getResources() instanceof ThemedResourcesWrapper) {
                if (resourcesContext instanceof ContextWrapper) {
                    resourcesContext = ((ContextWrapper) resourcesContext).getBaseContext();
                } else {
                    throw new IllegalArgumentException("Provided context has non-wrapper in its parent chain");
                }
            }
            mResourcesContext = resourcesContext;
        }

        @Override
        public Resources getResources() {
            return mResourcesContext.getResources();
        }

        @Override
        public Resources.Theme getTheme() {
            return mResourcesContext.getTheme();
        }
    }
}
