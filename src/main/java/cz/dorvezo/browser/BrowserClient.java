/*
 * Routes a WebView's navigation, certificate, error and page-load callbacks to app behaviour. A
 * tapped link goes first to UrlCommandService; if the service does not claim it, http and https
 * stay in the WebView and other schemes open outside it. A failed main-frame load is replaced by a
 * themed local error page, loaded as a base64 data URL, and a flag records the failure so later
 * page finishes clear the back history. Page starts show a cancelable progress dialog, and page
 * finishes dismiss it, notify the page listener and flush cookies.
 */
package cz.dorvezo.browser;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.io.File;

public class BrowserClient extends WebViewClient {

    /**
     * Relative folder handed to Theme through BrowserUtil.getLocalHTML when looking up the error
     * page.
     */
    public static final File PATH_ERROR_LOCAL = new File("html");

    /**
     * Styleable Placeholder which is filled with a custom error message
     *
     * @see BrowserUtil#replaceCustomErrorMessageInHTML(String, String, java.util.function.Supplier)
     */
    public static final String ERROR_CUSTOM_MESSAGE = "%@";

    public static final String LOCAL_ERROR_FILENAME = "browser_tab_web_error";
    /**
     * Extensions tried for LOCAL_ERROR_FILENAME, in this order, when the error page is looked up.
     */
    public static final String[] ERROR_LOCAL_FORMATS = {"htm", "html"};
    /**
     * Prefix found in the URL of a page shown through WebView.loadData. Both this class and
     * BrowserView use it to tell whether the error page is showing.
     */
    public static final String ERROR_PAGE_STARTS_WITH = "data:text/html;";
	public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";

    /**
     * Optional; while it is null, page start and finish are not reported.
     */
    private OnPageChangeListener mOnPageChangeListener;

    private static final Log LOG = new Log(BrowserClient.class);

    private final UrlCommandService mUrlCommandService = Application.getService(UrlCommandService.class);

    private final Context mContext;

    /**
     * Progress dialog of the current load, or null once it has been dismissed.
     */
    private ProgressDialog mLoading;

    //If the previous load did not succeed, history is cleared when the next page finishes loading
    private boolean mIsPageLoadedSuccessfully;

    private SSLErrorHandler mSslErrorHandler;

    /**
     * Static, so every instance shares it. A progress dialog is created only while it is true, and
     * no code in this class sets it.
     */
    public static boolean sIsBrowserVisible;
	private Handler mErrorDelay;

    /**
     * Returning true means the implementer has taken over and resolves the handler itself.
     * Returning false falls back to the default WebViewClient handling.
     */
    interface SSLErrorHandler {
        boolean onSslErrorReceived(SslErrorHandler handler, SslError error);
    }

    public BrowserClient(Context context) {
        mContext = context;
    }

    public interface OnPageChangeListener {
        void onPageFinished();

        void onPageStarted();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();

        // Both Handled and NotHandledIsForUs stop the WebView from loading the link; only the
        // remaining results fall through to the scheme check.
        UrlCommandService.ExternalLinkHandlingResult result = mUrlCommandService.tryHandleExternalLink(uri);
        if (result == UrlCommandService.ExternalLinkHandlingResult.Handled || result == UrlCommandService.ExternalLinkHandlingResult.NotHandledIsForUs) {
            return true;
        }

        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return super.shouldOverrideUrlLoading(view, request);
        } else { // let other apps handle non-http schemes
            // Returning true here keeps the WebView on the current page while another app opens
            // the link.
            Util.openUrl(mContext, uri);
            return true;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (mSslErrorHandler != null) {
            if (mSslErrorHandler.onSslErrorReceived(handler, error)) {
                return;
            }
        }
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        CharSequence description = error.getDescription();
        String errorString = (description != null) ? description.toString() : null;

        // Only main-frame failures swap in the error page, so a failing image or script leaves the
        // page as it is. An empty description always loads the error page.
        if (request.isForMainFrame() && (TextUtils.isEmpty(errorString) || !shouldIgnorePageError(view, errorString))) {
            loadErrorPage(view);
        } else {
            LOG.warning("Ignoring error \"%s\" while loading %s", errorString, request.getUrl());
        }
    }

    /**
     * Determines whether to ignore this specific page error or not.
     * <p>
     * A cache miss error is ignored when the cache mode of the WebView is the default one.
     *
     * @param view        The WebView containing the error page to potentially ignore.
     * @param errorString The error message string describing the page loading error.
     */
    private boolean shouldIgnorePageError(WebView view, String errorString) {
        if (TextUtils.isEmpty(errorString)) {
            return false;
        }
        // Example: with the cache mode at LOAD_DEFAULT, "net::ERR_CACHE_MISS" is ignored and only
        // logged; under any other cache mode the same error loads the error page.
        return errorString.equals("net::ERR_CACHE_MISS") &&
                view != null && view.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageStarted();
        }

        // A dialog cancelled with the back key is not showing any more and is replaced.
        if (mLoading == null || !mLoading.isShowing()) {
            // When the browser is hidden, no dialog is created and mLoading keeps its old value.
            if (sIsBrowserVisible) {
                // The last two arguments make the dialog indeterminate and cancelable.
                mLoading = ProgressDialog.show(mContext, null, Util.getFontSpannableString(mContext.getString(R.string.loading)), true, true);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // Example: A fails and the error page loads; when it finishes, history is cleared and the
        // flag stays false; when the next page B finishes, history is cleared again and the flag
        // becomes true.
        if (!mIsPageLoadedSuccessfully) {
            view.clearHistory();
        }

        // Must come after the clearHistory check, which has to see the result of the previous
        // load.
        mIsPageLoadedSuccessfully = !url.contains(ERROR_PAGE_STARTS_WITH);

        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageFinished();
        }

        // An exception while dismissing is only printed, so the listener call above and the cookie
        // flush below still happen.
        try {
            if (mLoading != null && mLoading.isShowing()) {
                mLoading.dismiss();
                mLoading = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Writes the WebView's in-memory cookies to persistent storage after each page.
        CookieManager.getInstance().flush();
    }

    private void loadErrorPage(WebView webView) {
        // Stops the failing load first so it cannot keep running while the error page is loading.
        webView.stopLoading();

        // If the HTML is missing or empty, nothing is loaded, but the flag below is still set and
        // the toast is still shown. If the placeholder is present, it is replaced by the themed
        // message.
        BrowserUtil.getLocalHTML(PATH_ERROR_LOCAL, LOCAL_ERROR_FILENAME, ERROR_LOCAL_FORMATS)
                .map(html -> BrowserUtil.replaceCustomErrorMessageInHTML(html, ERROR_CUSTOM_MESSAGE, () -> Theme.getString("@login_registration_error_message")))
                .ifPresent(html -> webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64"));

        mIsPageLoadedSuccessfully = false;
        Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
    }

    public void setSslErrorHandler(SSLErrorHandler sslErrorHandler) {
        mSslErrorHandler = sslErrorHandler;
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        mOnPageChangeListener = onPageChangeListener;
    }

}
