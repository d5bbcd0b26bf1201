/*
 * Hosts a WebView and a progress view, and swaps between them as BrowserClient reports page start
 * and finish; this view is the client's certificate-error handler and page listener. Network
 * changes, long touches and the error page combine to ask the Listener to reload the base URL.
 * When allowIPCInCustomTab is on, pages get a JavaScript bridge whose messages cover a handshake,
 * badge counts and contact lookups, and contact lookups are answered only for the origin last
 * passed to loadUrl. setLifecycleOwner must be called before full-screen video, the chrome client,
 * the QR scanner bridge and cleanup on destroy take effect.
 */
package cz.dorvezo.browser;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.util.StringUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.qrcode.QRCodeUtils;
import cz.dorvezo.qrcode.QrScannerJsInterface;
import cz.dorvezo.util.ChromeClientHandler;
import cz.dorvezo.util.DOMPlayer;
import cz.dorvezo.util.FullScreenFragment;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.util.WebFileDownloader;
import cz.dorvezo.widget.WebView;
import cz.dorvezo.widget.WebViewLifecycle;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public class BrowserView extends LinearLayout implements
        Listeners.OnNetworkChangeDetected, BrowserClient.SSLErrorHandler, BrowserClient.OnPageChangeListener, LifecycleEventObserver {

    private static final Log LOG = new Log(BrowserView.class);

    /**
     * Package-private and only read here. While true, a touch held longer than the tap timeout
     * asks the Listener to reload the base URL.
     */
    boolean mNoInternetConnection = false;
    protected WebView mWebView;
    private View mProgressView;
    private Listener mListener;
    private long mTimeTouched;
    private BrowserClient mBrowserClient;
    private AlertDialog mDialog;
    private DOMPlayer mWebPlayer;
    /**
     * Network from the previous change callback; null until the first callback.
     */
    private Network mLastNetwork;
    /** The URL the tab last loaded; only pages of its origin are told contact names. */
    private String mLoadedUrl;

    private IPCMessageCommunicator mIpcMessageCommunicator;

    /**
     * Keeps registration order, and adding the same callback twice keeps a single entry.
     */
    private Set<Consumer<Integer>> mBadgeUpdatedListeners = new LinkedHashSet<>();

    private FullScreenFragment.FullScreenInterface mFullScreenInterface;
    private ChromeClientHandler mChromeClientHandler;
    private LifecycleOwner mLifecycleOwner;

    public BrowserView(Context context) {
        this(context, null);
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.browser_view, this);
        // Unregistered only in onStateChanged on ON_DESTROY, which runs only after
        // setLifecycleOwner has been called.
        Application.listeners.register(this);

        mWebView = findViewById(R.id.webView);
        mProgressView = findViewById(R.id.progress_view);

        mBrowserClient = new BrowserClient(context);
        mBrowserClient.setSslErrorHandler(this);
        mBrowserClient.setOnPageChangeListener(this);
        mWebView.setWebViewClient(mBrowserClient);

        // Reads the configured user agent only when preferences exist; when it is empty, the
        // WebView's default is kept.
        if (Instance.preferences != null) {
            String userAgent = GuiContext.instance().webUserAgent.get();
            if (!TextUtils.isEmpty(userAgent)) {
                mWebView.getSettings().setUserAgentString(userAgent);
            }
        }

        // Pages may open new windows from script, play media without a tap, and pinch-zoom without
        // on-screen zoom buttons.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        mWebPlayer = new DOMPlayer(mWebView);

        mWebView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTimeTouched = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_UP:

                    // A short tap is ignored; only a touch held at least the tap timeout can
                    // trigger a reload.
                    if (System.currentTimeMillis() - mTimeTouched < ViewConfiguration.getTapTimeout())
                        break;

                    if (mNoInternetConnection && mListener != null)
                        mListener.onLoadBaseURL();
                    break;
            }

            // Returning false leaves the touch to the WebView, so scrolling and links still work.
            return false;
        });


        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Before Android Q, the storage permission is requested first. If any permission is
            // denied, the download is silently dropped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Permission.fromStrings("android.permission.WRITE_EXTERNAL_STORAGE").request(aggregatePermissionResult -> {
                    if (aggregatePermissionResult.allGranted()) {
                        downloadWebFile(url, contentDisposition, mimetype);
                    }
                });
            } else {
                downloadWebFile(url, contentDisposition, mimetype);
            }
        });


        // Read once, at construction: when it is off, neither the communicator nor the
        // "AndroidInterface" bridge exists for this view.
        if (GuiContext.instance().allowIPCInCustomTab.get()) {
            mIpcMessageCommunicator = new IPCMessageCommunicator(mWebView, "IPC");

            mWebView.addJavascriptInterface(this, "AndroidInterface");
        }
    }

    public WebViewLifecycle getWebViewLifecycle() {
        return mWebView;
    }

    /**
     * Must be called with a non-null owner. It also registers this view as a lifecycle observer,
     * so pause and destroy events reach onStateChanged.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
        mLifecycleOwner.getLifecycle().addObserver(this);

        mChromeClientHandler = new ChromeClientHandler(mLifecycleOwner, new ClientHandlerCallback());
        mWebView.setWebChromeClient(mChromeClientHandler.getWebChromeClient());
        mWebView.addJavascriptInterface(new QrScannerJsInterface(mLifecycleOwner, this::onQrCodeResult),
                "softphoneJsInterface");
    }

    @JavascriptInterface
    public void onMessage(String message) {
        // Bridge calls do not arrive on the handler's thread, so all handling is posted to
        // AndroidUtil.handler. The setting is checked again when the work runs.
        AndroidUtil.handler.post(() -> {
            if (!GuiContext.instance().allowIPCInCustomTab.get())
                return;

            Json.Dict incomingMessage = Json.parse(message).asDict();
            String type = incomingMessage.get("type").asString();
            // Message types compare case-insensitively, and an unknown type is ignored. HELLO is
            // answered, then the page is asked for its badge count, and the reply to that query is
            // discarded.
            if ("HELLO".equalsIgnoreCase(type)) {
                mIpcMessageCommunicator.sendHelloResponse(incomingMessage);
                mIpcMessageCommunicator.sendNewMessage("BADGE QUERY", badgeResponse -> {});
            } else if ("REQUEST CONTACT".equalsIgnoreCase(type) && isPageOfLoadedOrigin()) {
                Json.Array numbers = incomingMessage.get("numbers").asArray();
                Json.Array contacts = new Json.Array();
                for (Json item : numbers) {
                    StreamParty party = new StreamParty(item.asString());
                    party.match(null);
                    Json.Dict contact = new Json.Dict();
                    // A number is given a name only when matching finds a contact or quick-dial
                    // record. Example: numbers ["123"] with no match reply
                    // [{"name":"Unknown","number":"123"}].
                    contact.put("name", (party.contactId != null || party.quickDialRecordId != null) ? party.displayName : "Unknown");
                    contact.put("number", item.asString());

                    contacts.add(contact);
                }

                mIpcMessageCommunicator.sendMessage(incomingMessage, response -> {
                    response.put("contacts", contacts);
                });
            } else if ("BADGE UPDATE".equalsIgnoreCase(type)) {
                // A BADGE UPDATE without an integer unreadCount reaches no listener.
                incomingMessage.getInt("unreadCount").ifPresent(unreadCount -> {
                    mBadgeUpdatedListeners.stream().forEach(badgeUpdatedListener -> badgeUpdatedListener.accept(unreadCount));
                });
            }
        });
    }

    @Override
    public void onNetworkChangeDetected(Network network) {
        // Reloads only while the error page is showing and the previously recorded network was
        // None, whatever the new network is.
        if (mWebView != null && mWebView.getUrl() != null && mWebView.getUrl().contains(BrowserClient.ERROR_PAGE_STARTS_WITH) && mLastNetwork == Network.None && mListener != null) {
            mListener.onLoadBaseURL();
        }
        // Updated on every change, so the next callback compares against this one.
        mLastNetwork = network;
    }

    @Override
    public void onPageStarted() {
        if (GuiContext.instance().allowIPCInCustomTab.get()) {
            String js = null;
            try {
                // The asset's two format slots are both filled with the channel name "IPC". The
                // script is read and injected again on every page start.
                js = String.format(StringUtil.readInputStreamToString(getContext().getAssets().open("communicator.js")), "IPC", "IPC");
            } catch (IOException e) {
                LOG.fail("Failed to read communicator JavaScript: %s", e);
            }

            if (js != null) {
                mWebView.evaluateJavascript("javascript:" + js, null);
            }
        }
        // Hides the WebView and shows the progress view until onPageFinished reverses it.
        updateViewVisibility(false);
    }

    @Override
    public void onPageFinished() {
        QRCodeUtils.injectSoftphoneScript(mWebView);

        updateViewVisibility(true);
    }

    @Override
    public boolean onSslErrorReceived(SslErrorHandler handler, SslError error) {
        // Falls back to the default handling only when a Listener reports no container. With no
        // Listener, the dialog is still shown.
        if (mListener != null && !mListener.isContainerAvailable()) {
            return false;
        } else {
            // Dismisses any earlier dialog so only one certificate prompt is visible.
            if (mDialog != null) {
                mDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setNegativeButton(R.string.certificate_invalid_abort, (dialog, which) -> {
                dialog.dismiss();
                handler.cancel();
            });

            builder.setPositiveButton(R.string.trust, (dialog, which) -> {
                dialog.dismiss();
                handler.proceed();
            });

            builder.setTitle(R.string.certificate_invalid_title);
            builder.setMessage(AndroidUtil.getResources().getString(R.string.certificate_invalid, error.getUrl()));
            mDialog = builder.create();

            ViewUtil.setDialogShowListener(mDialog);
            mDialog.show();
        }
        // True tells BrowserClient that one of the dialog buttons will call cancel or proceed.
        return true;
    }

    private void onQrCodeResult(List<String> qrCodeStringList) {
        if (qrCodeStringList == null || qrCodeStringList.isEmpty())
            return;

        // Only the first scanned code is used; a null or empty list is ignored.
        QRCodeUtils.handleUrl(mWebView, qrCodeStringList.stream().findFirst().get());
    }

    private void updateViewVisibility(boolean isLoadingOver) {
        mWebView.setVisibility(isLoadingOver ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(isLoadingOver ? View.GONE : View.VISIBLE);
    }

    public Disposable onBadgeUpdated(Consumer<Integer> callback) {
        mBadgeUpdatedListeners.add(callback);
        // Disposing removes the callback, so it gets no later badge counts.
        return Disposable.fromRunnable(() -> mBadgeUpdatedListeners.remove(callback));
    }

    public boolean handleBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Null or empty URLs are ignored. Only URLs passed here become the origin that contact
     * requests are checked against.
     */
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            mLoadedUrl = url;
            mWebView.loadUrl(url);
        }
    }

    /** Whether the page shown has the origin (scheme, host and port) of the URL the tab loaded. */
    private boolean isPageOfLoadedOrigin() {
        if (mWebView.getUrl() == null || mLoadedUrl == null) return false;
        Uri page = Uri.parse(mWebView.getUrl()), loaded = Uri.parse(mLoadedUrl);
        return Objects.equals(page.getScheme(), loaded.getScheme()) && Objects.equals(page.getHost(), loaded.getHost())
                && page.getPort() == loaded.getPort();
    }

    private String createUrl(String url) {
        // Removes the first "blob:" so the download uses the URL that follows it.
        return url.startsWith("blob:") ? url.replaceFirst("blob:", "") : url;
    }

    /**
     * contentDisposition must not be null. A part such as ` filename="a.pdf"` yields `"a.pdf"`,
     * and the final step turns it into a.pdf.
     */
    private String createFileName(String url, String contentDisposition, String mimetype) {
        String fileName = "";
        //Try to create the name of the file from contentDisposition
        for (String part : contentDisposition.split(";")) {
            if (part.trim().startsWith("filename=")) {
                String[] splitStrings = part.trim().split("=", 2);
                fileName = splitStrings[1];
                break;
            }
        }

        if (URLUtil.isDataUrl(url)) {
            //Data url can contain "fileName" parameter so let's try to use it
            if (TextUtils.isEmpty(fileName)) {
                //Try to create file name
                return FileUtil.parseFileName(getContext().getString(R.string.untitled_file_name), mimetype);
            }
            // For data URLs, the name from contentDisposition is returned before the quote
            // stripping at the end.
            return fileName;
        } else {
            if (TextUtils.isEmpty(fileName)) {
                //Try to get the name of the file from the url
                fileName = Uri.parse(url).getLastPathSegment();
            }

            if (TextUtils.isEmpty(fileName)) {
                //Try to get the name of the file from URL and contentDisposition
                fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            }
        }

        // Strips one leading and one trailing double quote, if present.
        return fileName.replaceAll("^\"|\"$", "");
    }

    private void downloadWebFile(String url, String contentDisposition, String mimetype) {
        Uri uri = Uri.parse(createUrl(url));
        String fileName = createFileName(uri.toString(), contentDisposition, mimetype);
        WebFileDownloader fileDownloader = new WebFileDownloader(downloadedFile -> {
            if (downloadedFile != null) {
                ToastUtil.longToast(R.string.file_downloaded_message, downloadedFile.getFileName());
            } else {
                ToastUtil.longToast(R.string.error_downloading_file);
                LOG.error("Cannot download file: “%s", fileName);
            }
        });
        WebFileDownloader.DownloadRequest fileDownloadRequest = new WebFileDownloader.DownloadRequest.Builder(uri, fileName)
                .setCookie(CookieManager.getInstance().getCookie(url))
                .build();
        fileDownloader.download(fileDownloadRequest);
        // Shown as soon as the request is handed over; the callback above later reports success or
        // failure.
        ToastUtil.longToast(R.string.downloading_file, fileName);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_PAUSE:
                // Pauses media playing in the page when the owner pauses.
                mWebPlayer.pauseActivePlayback();
                break;
            case ON_DESTROY:
                Application.listeners.unregister(this);
                source.getLifecycle().removeObserver(this);
                // The owner is unregistered before the WebView is destroyed, and the WebView must
                // not be used afterwards.
                onDestroy();
                break;
        }
    }

    public void onDestroy() {
        mWebView.destroy();
    }

    public void evaluateJavascript(String javaScript) {
        mWebView.evaluateJavascript(javaScript, value -> {});
    }

    /**
     * isContainerAvailable decides whether certificate prompts may be shown; onLoadBaseURL is
     * called when a reload is wanted.
     */
    public interface Listener {
        boolean isContainerAvailable();

        void onLoadBaseURL();
    }

    public class ClientHandlerCallback implements ChromeClientHandler.ClientHandlerListener {

        @Override
        public void onShowCustomView(View view) {
            // Full screen needs a lifecycle owner, so without one the custom view is never shown.
            if (mLifecycleOwner == null) {
                return;
            }

            mFullScreenInterface = FullScreenFragment.getFullScreen();
            // When full screen closes, the WebView is resumed and the DOM player is told to play
            // "video" from 0.
            mFullScreenInterface.showFullScreen(view, mLifecycleOwner, () -> {
                mWebView.onResume();
                mWebPlayer.play("video", 0);
            });
        }

        @Override
        public void onHideCustomView() {
            if (mFullScreenInterface == null) {
                return;
            }

            mFullScreenInterface.closeFullScreen();
            // Cleared so a second hide request does nothing.
            mFullScreenInterface = null;
        }
    }
}
