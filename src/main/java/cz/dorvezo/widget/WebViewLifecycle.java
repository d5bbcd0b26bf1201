package cz.dorvezo.widget;

/** Pauses and resumes a web view together with the screen that shows it. */
public interface WebViewLifecycle {
    /**
     * android.webkit.WebView's own onResume and onPause implement this for the app's WebView.
     */
    void onResume();

    void onPause();
}
