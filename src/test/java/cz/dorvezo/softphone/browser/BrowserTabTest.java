package cz.dorvezo.softphone.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cz.dorvezo.app.Application;
import cz.dorvezo.browser.BrowserView;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.qrcode.QrScannerJsInterface;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.ScreenTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.testing.TestApp;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.WebFileDownloader;
import cz.dorvezo.widget.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The browser tab, shown by the home screen. */
public class BrowserTabTest extends ScreenTest {
    /**
     * Commands are resolved against this URL: its path gets the command's path, its query is kept
     * and the command's query is appended after it.
     */
    private static final String TAB_URL = "https://tab.example.test/portal?lang=en";
    private final Context mApp = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> mHome;
    private BrowserFragment mFragment;
    private WebView mWebView;
    private ShadowWebView mShadow;

    @Before
    public void openBrowserTab() {
        TestApp.start();
        // Set before the home screen is launched, so the fragment's first load uses it.
        SoftphoneGuiContext.instance().browserTabUrl.set(TAB_URL);
        mHome = launch(HomeActivity.class, new Intent(mApp, HomeActivity.class)
                .setAction(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.TAB_ID, "browser"));
        mFragment = (BrowserFragment) mHome.get().getSupportFragmentManager().findFragmentByTag("browser");
        mWebView = mFragment.requireView().findViewById(R.id.webView);
        mShadow = shadowOf(mWebView);
        // Runs the queued work of the launch, so the first load has happened before any test reads
        // the last loaded URL.
        idle();
    }

    @After
    public void reloadTheme() {
        Theme.instance().reload();
    }

    private void command(String uri) {
        // Drains the activity starts recorded so far, so the only() check below sees just the
        // start this command causes.
        started();
        assertEquals(UrlCommandService.ExternalLinkHandlingResult.Handled,
                Application.getService(UrlCommandService.class).tryHandleExternalLink(Uri.parse(uri)));
        // as Android delivers it to the running home screen
        mHome.pause().newIntent(only(started(), HomeActivity.class)).resume();
        idle();
    }

    @Test
    public void loadsTheTabAndTakesUrlCommands() {
        assertTrue(mFragment.isSelected());
        assertTrue(mFragment.isContainerAvailable());
        assertEquals(TAB_URL, mShadow.getLastLoadedUrl());
        command("app://browser/sub/page?q=1#top");
        // For example, "/sub/page?q=1#top" on ".../portal?lang=en" gives
        // ".../portal/sub/page?lang=en&q=1#top": the tab's own query comes first and the fragment
        // is kept.
        assertEquals("https://tab.example.test/portal/sub/page?lang=en&q=1#top", mShadow.getLastLoadedUrl());
        // The js parameter is evaluated as script as it stands; Uri.encode keeps its quotes and
        // "=" intact in the query.
        command("app://browser?js=" + Uri.encode("document.title='x'"));
        assertEquals("document.title='x'", mShadow.getLastEvaluatedJavascript());
        assertTrue(mFragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_browser_home)));
        assertEquals(TAB_URL, mShadow.getLastLoadedUrl());

        // back goes back in the page history first
        mShadow.setCanGoBack(true);
        // When the page has history, back calls goBack once and the home screen stays open.
        mHome.get().onBackPressed();
        assertEquals(1, mShadow.getGoBackInvocations());
        assertFalse(mHome.get().isFinishing());
        mShadow.setCanGoBack(false);
        // With no page history the fragment returns false, leaving back to the activity, and
        // goBack is not called again.
        assertFalse(mFragment.onBackPressed());
        assertEquals(1, mShadow.getGoBackInvocations());
    }

    @Test
    public void talksWithThePage() {
        WebViewClient client = mShadow.getWebViewClient();
        // Each page start injects the IPC bridge, which sets up window.IPC and forwards its
        // messages to AndroidInterface.onMessage.
        client.onPageStarted(mWebView, TAB_URL, null);
        String communicator = mShadow.getLastEvaluatedJavascript();
        assertTrue(communicator.startsWith("javascript:"));
        assertTrue(communicator.contains("window.IPC = { messageChannel"));
        assertTrue(communicator.contains("AndroidInterface.onMessage"));
        // The finished page gets a hook that calls softphoneJsInterface.scanQrCode().
        client.onPageFinished(mWebView, TAB_URL);
        assertTrue(mShadow.getLastEvaluatedJavascript().contains("softphoneJsInterface.scanQrCode()"));

        BrowserView page = (BrowserView) mShadow.getJavascriptInterface("AndroidInterface");
        // Page messages are JSON with a type and an id. HELLO is answered with a BADGE QUERY, and
        // the answer arrives only after idle().
        page.onMessage("{\"type\":\"HELLO\",\"id\":\"h1\"}");
        idle();
        assertTrue(mShadow.getLastEvaluatedJavascript().contains("BADGE QUERY"));
        // A number with no matching contact is answered as "Unknown", with the request id echoed
        // back through the message channel port.
        page.onMessage("{\"type\":\"REQUEST CONTACT\",\"id\":\"r1\",\"numbers\":[\"+15550100\"]}");
        idle();
        String reply = mShadow.getLastEvaluatedJavascript();
        assertTrue(reply, reply.startsWith("window.IPC.messageChannel.port1.postMessage(JSON.parse('"));
        assertTrue(reply, reply.contains("r1") && reply.contains("+15550100") && reply.contains("Unknown"));
        // Once the view has moved to another origin, messages from the page get no reply.
        mWebView.loadUrl("https://other.example.test/");
        page.onMessage("{\"type\":\"REQUEST CONTACT\",\"id\":\"r2\",\"numbers\":[\"+15550100\"]}");
        idle();
        // assertSame proves that no script at all was evaluated after the earlier reply, not
        // merely an equal one.
        assertSame(reply, mShadow.getLastEvaluatedJavascript());
        View tabs = mHome.get().findViewById(R.id.home_tabs);
        ArrayList<View> badged = new ArrayList<>();
        tabs.findViewsWithText(badged, "Browser (", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(badged.isEmpty());
        // BADGE UPDATE sets the Browser badge count, and the tab label then shows it as "Browser
        // (7)".
        page.onMessage("{\"type\":\"BADGE UPDATE\",\"id\":\"b1\",\"unreadCount\":7}");
        idle();
        assertEquals(7, SDKServices.get(BadgeService.class).getBadgeCount(BadgeService.Channel.Browser));
        // This call appends to the same list; it held nothing before, so one match means exactly
        // one labelled tab.
        tabs.findViewsWithText(badged, "Browser (7)", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, badged.size());

        QrScannerJsInterface scanner = (QrScannerJsInterface) mShadow.getJavascriptInterface("softphoneJsInterface");
        scanner.scanQrCode();
        scanner.deliver(List.of("https://qr.example.test/a"));
        idle();
        // The scanned text reaches the page as a JSON string literal, with each "/" escaped as
        // "\/".
        assertTrue(mShadow.getLastEvaluatedJavascript().contains("onQrCode(\"https:\\/\\/qr.example.test\\/a\")"));
    }

    @Test
    public void showsErrorPageAndAsksAboutCertificates() throws Exception {
        File theme = new File(Application.PROPERTIES.getProperty("theme_path"));
        WebViewClient client = mShadow.getWebViewClient();
        // the shipped default theme's message, then a provisioned theme's
        for (String message : new String[]{"Check your connection and try again.", "The portal is unreachable"}) {
            client.onReceivedError(mWebView, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(TAB_URL); }
                // Only a main-frame failure replaces the page with the error page.
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            }, new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
            // The error page is loaded as base64 data, so it is decoded here before the text
            // check.
            String html = new String(Base64.decode(mShadow.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
            assertTrue(html, html.contains(message));
            theme.mkdirs();
            Files.write(new File(theme, "strings.xml").toPath(), ("<resources><string name=\"login_registration_error_message\">"
                    + "The portal is unreachable</string></resources>").getBytes(StandardCharsets.UTF_8));
            Theme.instance().reload();
        }
        // Besides the error page, each main-frame error also raises the error_loading_page toast.
        assertEquals(mApp.getString(R.string.error_loading_page), ShadowToast.getTextOfLatestToast());

        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        };
        // A null certificate is enough to bring up the question dialog.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://bad.example.test/");
        // Each SSL error opens its own dialog. The positive button calls proceed and the negative
        // button calls cancel, giving exactly one answer per dialog.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            client.onReceivedSslError(mWebView, handler, error);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            idle();
        }
        assertEquals(List.of("proceed", "cancel"), answers);
    }

    @Test
    public void downloadsFiles() throws Exception {
        // data: URL, built as BrowserView builds it (Robolectric's CookieManager throws on data: URLs in the view)
        List<WebFileDownloader.FileData> done = new ArrayList<>();
        // The percent-encoded form and the base64 form (with its "=" padding written as %3D) must
        // decode to the same bytes.
        for (String data : new String[]{"data:text/plain;charset=utf-8,hello%20world", "data:text/plain;base64,aGVsbG8gd29ybGQ%3D"}) {
            done.clear();
            new WebFileDownloader(done::add).download(new WebFileDownloader.DownloadRequest.Builder(Uri.parse(data), "note.txt").build());
            // The download finishes on another thread and reports back through the main looper.
            // This polls for at most 250 × 20 ms = 5 s; if it times out, get(0) below throws.
            for (int i = 0; i < 250 && done.isEmpty(); i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals("note.txt", done.get(0).getFileName());
            assertEquals("hello world", new String(Files.readAllBytes(new File(done.get(0).getUri().getPath()).toPath()), StandardCharsets.UTF_8));
        }

        CookieManager.getInstance().setCookie("https://files.example.test", "sid=abc");
        // The cookie set for the download's host is sent with the request as a Cookie header.
        mShadow.getDownloadListener().onDownloadStart("https://files.example.test/docs/report.pdf", "ua", "", "application/pdf", 100);
        ShadowDownloadManager downloads = shadowOf(mApp.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = null;
        // The enqueue id is not exposed here, so the first few ids are probed until one holds the
        // request.
        for (long id = -1; request == null && id < 5; id++) request = downloads.getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        assertEquals(Uri.parse("https://files.example.test/docs/report.pdf"), shadowRequest.getUri());
        // The destination file name is the last path segment of the URL.
        assertTrue(shadowRequest.getDestination().getPath().endsWith("/report.pdf"));
        assertTrue(shadowRequest.getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Once the download completes successfully, the completion broadcast leads to a toast that
        // names the file.
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowRequest.getId()));
        idle();
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.file_downloaded_message, "report.pdf")));

        // a site that set no cookie: the request goes without one
        mShadow.getDownloadListener().onDownloadStart("https://plain.example.test/a.pdf", "ua", "", "application/pdf", 1);
        assertEquals(2, downloads.getRequestCount());
        // A toast naming the file appears as soon as the download is enqueued.
        assertEquals(mApp.getString(R.string.downloading_file, "a.pdf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chromeClientHandlesPopupsFullScreenFilesAndPermissions() {
        WebChromeClient chrome = mShadow.getWebChromeClient();
        android.webkit.WebView.WebViewTransport transport = mWebView.new WebViewTransport();
        // A popup gets a new view of the app's own WebView class, placed in the transport; it
        // shares this chrome client.
        assertTrue(chrome.onCreateWindow(mWebView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
        assertTrue(transport.getWebView() instanceof WebView);
        assertSame(chrome, shadowOf(transport.getWebView()).getWebChromeClient());

        View video = new View(mHome.get());
        List<String> events = new ArrayList<>();
        // The full-screen view is added to the window's decor view. Hiding it detaches the view,
        // calls the callback, and runs a script on the page's first video element.
        chrome.onShowCustomView(video, () -> events.add("hidden"));
        assertSame(mHome.get().getWindow().getDecorView(), video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(List.of("hidden"), events);
        assertTrue(mShadow.getLastEvaluatedJavascript().contains("querySelectorAll(\"video\")[0]"));

        // file chooser: camera or picked file
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity home = shadowOf(mHome.get());
        // With no camera app installed, the chooser offers files only, with no initial intents.
        assertTrue(chrome.onShowFileChooser(mWebView, files -> { }, null));
        Intent filesOnly = home.getNextStartedActivityForResult().intent;
        assertTrue(Intent.ACTION_CHOOSER.equals(filesOnly.getAction()) && !filesOnly.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "org.example.camera.Capture";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(mWebView, chosen::add, null));
        Intent chooser = home.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://org.example.files/doc/1");
        // A single picked Uri reaches the page's callback as a one-element array.
        home.receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertArrayEquals(new Uri[]{picked}, chosen.get(0));

        // web permissions: granted camera, microphone refused by the user
        chrome.onPermissionRequest(webRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, events));
        chrome.onPermissionRequest(webRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, events));
        ShadowActivity.PermissionsRequest asked = home.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        mHome.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location granted, the origin is allowed but not retained.
        chrome.onGeolocationPermissionsShowPrompt("https://tab.example.test", (origin, allow, retain) -> events.add(origin + " " + allow + " " + retain));
        assertEquals(List.of("hidden", "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny",
                "https://tab.example.test true false"), events);
    }

    /**
     * Records each grant or deny in events so that the order can be checked.
     */
    private static PermissionRequest webRequest(String resource, List<String> events) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(TAB_URL); }
            public String[] getResources() { return new String[]{resource}; }
            public void grant(String[] resources) { events.add("grant " + String.join(",", resources)); }
            public void deny() { events.add("deny"); }
        };
    }
}
