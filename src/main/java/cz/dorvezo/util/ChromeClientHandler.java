/*
 * Bridges a WebView to the hosting activity or fragment: the inner WebChromeClient handles pop-up
 * windows, full-screen custom views, file chooser uploads and page requests for camera, microphone
 * and location. Full-screen views go to ClientHandlerListener. File choosing runs through an
 * ActivityResultLauncher registered when the lifecycle owner is created, so uploads need an owner
 * that is a ComponentActivity or Fragment. A chooser call stores a one-Uri callback in
 * mFileUriCallback and a camera target in mPhotoUri, and the launcher result reads both to answer
 * the page.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChromeClientHandler {
    /**
     * Camera plus storage access, all of which must be granted before the file chooser opens.
     */
    private static final Permission PERMISSIONS = Permission.fromStrings(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );
    private final ClientHandlerListener mClientHandlerListener;
    private final ChromeClient mChromeClient;
    /**
     * Pending answer to the page's file chooser, wrapping the Uri[] callback so a single Uri, or
     * null for none, can be passed; at most one is held, and it is cleared once answered.
     */
    private ValueCallback<Uri> mFileUriCallback;
    /**
     * Where the camera app is told to write its photo; read back in onFileChooserResult when the
     * result carries no data string.
     */
    private Uri mPhotoUri;

    public WebChromeClient getWebChromeClient() {
        return mChromeClient;
    }

    public interface ClientHandlerListener {
        default void onShowCustomView(View view) {
        }

        default void onHideCustomView() {
        }
    }

    /**
     * Also a lifecycle observer, because the lifecycle-aware register call must happen before the
     * owner reaches STARTED, so it is done in onCreate.
     */
    private class ChromeClient extends WebChromeClient implements DefaultLifecycleObserver {
        private CustomViewCallback mCustomViewCallback;
        private ActivityResultLauncher<Intent> mFileChooserLauncher;

        public ChromeClient(LifecycleOwner owner) {
            // If the owner is already past CREATED, the lifecycle dispatches onCreate to this new
            // observer right away.
            owner.getLifecycle().addObserver(this);
        }

        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            ActivityResultRegistry registry;
            if (owner instanceof ComponentActivity) {
                registry = ((ComponentActivity) owner).getActivityResultRegistry();
            } else if (owner instanceof Fragment) {
                registry = ((Fragment) owner).requireActivity().getActivityResultRegistry();
            } else {
                return;
            }

            // The instance's string form is the registry key; each result is routed to
            // onFileChooserResult with its code and data. Any other owner type leaves the launcher
            // unset.
            mFileChooserLauncher = registry.register(this.toString(), owner, new ActivityResultContracts.StartActivityForResult(),
                    result -> ChromeClient.this.onFileChooserResult(result.getResultCode(), result.getData()));

        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // The pop-up gets its own view with scripts and multiple windows enabled and shares
            // this client, so its own pop-ups, custom views and choosers are handled the same way.
            cz.dorvezo.widget.WebView newWebview = new cz.dorvezo.widget.WebView(view.getContext());
            newWebview.getSettings().setJavaScriptEnabled(true);
            newWebview.getSettings().setSupportMultipleWindows(true);
            newWebview.setWebChromeClient(this);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebview);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show while one is active hides the current one and ignores the new view, so
            // only one custom view is out at a time.
            if (mCustomViewCallback != null) {
                onHideCustomView();
                return;
            }
            mCustomViewCallback = callback;
            mClientHandlerListener.onShowCustomView(view);

        }

        @Override
        public void onHideCustomView() {
            // The callback is told first and then dropped, so a repeated hide does not notify
            // WebView twice; the listener is still called every time.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
            mClientHandlerListener.onHideCustomView();

        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            // An earlier unanswered chooser is closed with null before a new one replaces it,
            // since WebView expects each callback it passed to be answered.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }
            mFileUriCallback = uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});

            // The chooser is built only inside the permission result; if not all three permissions
            // are granted, nothing launches and the stored callback waits for a later chooser or
            // result.
            PERMISSIONS.request(result -> {
                if (result.allGranted()) {
                    Context context = AndroidUtil.getContext();
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Intent fileBrowser = new Intent(Intent.ACTION_GET_CONTENT);
                    fileBrowser.addCategory(Intent.CATEGORY_OPENABLE);
                    fileBrowser.setType("*/*");
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, fileBrowser);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
                    // With no camera app installed, the chooser offers files only.
                    if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                        // A cache file with a timestamped name is created up front and its Uri
                        // handed to the camera, which writes the photo there.
                        mPhotoUri = FileStorageManager.getInstance().getUri(FileStorageManager.getInstance().createCacheFile(createPhotoFileName()));
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                        Intent[] extraIntents = {takePictureIntent};
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                    }
                    mFileChooserLauncher.launch(chooserIntent);
                }
            });

            // True tells WebView this client will answer filePathCallback, which happens later
            // through mFileUriCallback.
            return true;
        }

        /**
         * A cancelled or failed result yields null. On success, a missing or empty data string is
         * taken as the camera path and the photo is saved under a freshly stamped name; otherwise
         * the data string is the picked file's Uri.
         */
        public void onFileChooserResult(int resultCode, Intent data) {
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data == null || TextUtils.isEmpty(data.getDataString())) {
                    // Camera
                    if (mPhotoUri != null) {
                        result = FileStorageManager.getInstance().save(mPhotoUri, createPhotoFileName(), 0, 0);
                    }
                } else {
                    // File Picker
                    result = Uri.parse(data.getDataString());
                }
            }

            // Answers the page once and clears the callback, so a late or repeated result is
            // ignored.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(result);
                mFileUriCallback = null;
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Instance.preferences == null || !GuiContext.instance().allowWebViewPermissions.get()) {
                super.onPermissionRequest(request);
                return;
            }
            List<String> required = new ArrayList<>();
            // Only video and audio capture map to Android permissions; other resources add nothing
            // here but are still passed back when the request is granted.
            for (String permission : request.getResources()) {
                switch (permission) {
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        required.add(Manifest.permission.CAMERA);
                        break;
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        required.add(Manifest.permission.RECORD_AUDIO);
                        break;
                }
            }
            Permission permission = Permission.fromStrings(required);
            permission.request(new OnPermissionResult() {
                // Guards against the listener firing more than once; the first deny, or the first
                // grant with the group confirmed, is final.
                boolean requestProcessed = false;

                @Override
                public void onPermission(AggregatePermissionResult allResult) {
                    if (requestProcessed) return;
                    if (allResult.allGranted()) {
                        if (permission.isGranted()) {
                            request.grant(request.getResources());
                            requestProcessed = true;
                        }
                    } else {
                        request.deny();
                        requestProcessed = true;
                    }

                }
            });
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Instance.preferences == null || !GuiContext.instance().allowWebViewPermissions.get()) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                return;
            }
            // The page gets the combined answer for fine and coarse location; false as the last
            // argument keeps WebView from remembering it.
            Permissions.LOCATION.request(allResult -> {
                callback.invoke(origin, allResult.allGranted(), false);
            });
        }

        /**
         * Names look like JPEG_<yyyyMMdd>_<HHmmss>_.jpg with US digits, so locale cannot change
         * the format; calls within the same second return the same name.
         */
        private String createPhotoFileName() {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            return String.format("JPEG_%s_.jpg", timeStamp);
        }
    }

    /**
     * The listener is set before the client is built, because building it adds the lifecycle
     * observer, which may run onCreate at once.
     */
    public ChromeClientHandler(LifecycleOwner owner, ClientHandlerListener clientHandlerListener) {
        this.mClientHandlerListener = clientHandlerListener;
        mChromeClient = new ChromeClient(owner);
    }
}
