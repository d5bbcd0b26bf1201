package cz.dorvezo.compat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class ViewCompat {

    private ViewCompat() {
    }

    /** @return by attribute id, the modifier of each attribute that has one and refers to a resource, applied to that resource id */
    public static <T extends View> Map<Integer, BiConsumer<Context, T>> mapResIds(Context context, AttributeSet attrs,
            SortedMap<Integer, Function<Integer, BiConsumer<Context, T>>> modifiers) {
        // A TreeMap, so the result iterates by attribute id.
        Map<Integer, BiConsumer<Context, T>> result = new TreeMap<>();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            int attr = attrs.getAttributeNameResource(i);
            Function<Integer, BiConsumer<Context, T>> modifier = modifiers.get(attr);
            // 0 when the attribute is a literal such as "#fff", not a reference such as
            // "@color/x".
            int resId = attrs.getAttributeResourceValue(i, 0);
            // Example: textColor="@color/x" with a textColor modifier yields modifier(R.color.x)
            // under textColor's id; literal values are skipped.
            if (modifier != null && resId != 0) result.put(attr, modifier.apply(resId));
        }
        return result;
    }
}
