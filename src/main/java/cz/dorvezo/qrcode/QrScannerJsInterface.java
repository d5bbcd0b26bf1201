package cz.dorvezo.qrcode;

import android.webkit.JavascriptInterface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.List;
import java.util.function.Consumer;

/**
 * The {@code softphoneJsInterface} object of the page. The camera scanner is a device part that is
 * not included; whatever scans hands its result to {@link #deliver}.
 */
public class QrScannerJsInterface {

    private static final Log LOG = new Log(QrScannerJsInterface.class);

    private final LifecycleOwner mOwner;
    private final Consumer<List<String>> mCallback;
    private volatile boolean mScanRequested;

    public QrScannerJsInterface(LifecycleOwner owner, Consumer<List<String>> callback) {
        mOwner = owner;
        mCallback = callback;
    }

    /**
     * WebView calls this on a background thread, so the flag is volatile.
     */
    @JavascriptInterface
    public void scanQrCode() {
        LOG.info("The page asks for a QR code scan");
        mScanRequested = true;
    }

    /**
     * Passes scanned texts to the callback (main thread) when the page asked for a scan and the
     * owner still lives.
     */
    public void deliver(List<String> texts) {
        // The check runs on the main thread. It drops results nobody asked for and results whose
        // owner is destroyed.
        AndroidUtil.handler.post(() -> {
            if (!mScanRequested || !mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                return;
            }
            // Cleared before delivering, so one request gets one delivery. Later scans are dropped
            // until the page asks again.
            mScanRequested = false;
            mCallback.accept(texts);
        });
    }
}
