/*
 * Checks that the inject hook inflates a named view and resolves its text attributes through the
 * themed context. The strings loader overrides a resource by name, and a reference it does not
 * cover falls back to the app's own string. It also checks that an unknown view name yields null,
 * and that the web view wrapper returns the application's resources.
 */
package android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.theme.ThemedContextWrapper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceInjectMixinTest {

    @After
    public void tearDown() {
        // The loader is static, so it is cleared after each test to keep the override from
        // reaching other tests.
        AndroidUtil.stringsLoader = null;
    }

    @Test
    public void injectsTextsFromTheThemedResources() {
        Context app = RuntimeEnvironment.getApplication();
        // Only "ok" gets a themed text; "cancel" returns null and must come from the ordinary
        // resources.
        AndroidUtil.stringsLoader = name -> name.equals("ok") ? "Themed OK" : null;
        Context themed = new ThemedContextWrapper(app);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "@android:string/ok")
                .addAttribute(android.R.attr.hint, "@android:string/cancel")
                .addAttribute(android.R.attr.contentDescription, "literal")
                .build();

        ResourceInjectMixin mixin = new ResourceInjectMixin() {
        };
        LayoutInflater inflater = LayoutInflater.from(themed);
        TextView view = (TextView) mixin.inject(inflater, null, "TextView", themed, attrs);
        assertEquals("Themed OK", view.getText().toString());
        assertEquals(app.getString(android.R.string.cancel), view.getHint().toString());
        assertEquals("literal", view.getContentDescription().toString());
        assertNull(mixin.inject(inflater, null, "NoSuchView", themed, attrs));

        assertSame(app.getResources(), new ResourceInjectMixin.WebViewContextWrapper(themed).getResources());
    }
}
