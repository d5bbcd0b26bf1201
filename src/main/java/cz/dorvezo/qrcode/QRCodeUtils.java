package cz.dorvezo.qrcode;

import org.json.JSONObject;

import cz.dorvezo.widget.WebView;

/**
 * The page side of QR scanning. A page calls {@code window.softphone.scanQrCode(callback)}; the
 * scanned text comes back through {@link #handleUrl}.
 */
public final class QRCodeUtils {

    /**
     * A second injection returns early and keeps any pending callback. Without a callback, only
     * http and https texts are navigated to.
     */
    private static final String SCRIPT = "(function(){if(window.softphone&&window.softphone.scanQrCode)return;"
            + "var s=window.softphone=window.softphone||{};"
            + "s.scanQrCode=function(callback){s.qrCallback=callback;softphoneJsInterface.scanQrCode();};"
            + "s.onQrCode=function(text){var c=s.qrCallback;s.qrCallback=null;"
            + "if(c)c(text);else if(/^https?:\\/\\//i.test(text))window.location.href=text;};})();";

    private QRCodeUtils() {
    }

    public static void injectSoftphoneScript(WebView webView) {
        webView.evaluateJavascript(SCRIPT, null);
    }

    /**
     * Hands a scanned text to the page: to the callback of its scan request, else a web address is
     * opened.
     */
    public static void handleUrl(WebView webView, String text) {
        // JSONObject.quote turns the text into a JavaScript string literal, so quotes in it cannot
        // break the call. The guard skips pages that lack the script.
        webView.evaluateJavascript("window.softphone&&window.softphone.onQrCode(" + JSONObject.quote(text) + ");", null);
    }
}
