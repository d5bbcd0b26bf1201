package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

/** The app's web view (browser tab, popups). */
public class WebView extends android.webkit.WebView implements WebViewLifecycle {

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Forgets the web session of every web view: all cookies and all web storage. */
    public static void destroySession() {
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means the result is not reported; flush writes the removal to storage
        // right away.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        // Cookie manager and web storage are shared by the app's web views, so every one of them
        // loses the session.
        WebStorage.getInstance().deleteAllData();
    }
}
