package cz.dorvezo.util;

import org.json.JSONObject;

import cz.dorvezo.widget.WebView;

/** Controls the media elements of the page in a web view through JavaScript. */
public class DOMPlayer {

    private final WebView mWebView;

    public DOMPlayer(WebView webView) {
        mWebView = webView;
    }

    /** Pauses every audio and video element of the page. */
    public void pauseActivePlayback() {
        // Must run on the web view's UI thread; the null callback means the result is not
        // reported.
        mWebView.evaluateJavascript("document.querySelectorAll('audio,video').forEach(function(m){m.pause();});", null);
    }

    /** Plays the {@code index}-th element matching the CSS {@code selector}, if the page has it. */
    public void play(String selector, int index) {
        // quote turns the selector into a JavaScript string literal, so its quotes cannot end the
        // script. The index counts from 0; an out-of-range index plays nothing.
        mWebView.evaluateJavascript("(function(){var m=document.querySelectorAll(" + JSONObject.quote(selector)
                + ")[" + index + "];if(m)m.play();})();", null);
    }
}
