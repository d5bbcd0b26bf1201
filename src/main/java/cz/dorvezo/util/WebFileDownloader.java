/*
 * Fetches files a web page offers for download and reports each one through OnDownloadCallback as
 * a FileData with name and Uri, or null on failure. http and https URIs are queued with the system
 * DownloadManager, and this object, registered as a broadcast receiver while downloads are
 * pending, matches completion broadcasts against mPendingDownloadIds. data URIs are decoded on a
 * background thread, saved through FileStorageManager and reported on the main handler. The
 * receiver is registered when the first http download is queued and unregistered by tearDown once
 * no pending ids remain.
 */
package cz.dorvezo.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.webkit.URLUtil;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class WebFileDownloader extends BroadcastReceiver {
    private final OnDownloadCallback mCallback;
    /**
     * Maps DownloadManager ids to the file names to report; whether it is empty decides when the
     * receiver is registered and unregistered.
     */
    private final Map<Long, String> mPendingDownloadIds = new HashMap<>();

    public WebFileDownloader(OnDownloadCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Any other scheme is reported as a failure with null immediately, on the caller's thread.
     */
    public void download(DownloadRequest request) {
        if (isHttpUri(request.getUri())) {
            downloadHttp(request);
        } else if (isDataUri(request.getUri())) {
            downloadData(request);
        } else {
            mCallback.onDownloadComplete(null);
        }
    }

    private void downloadHttp(DownloadRequest request) {
        if (!isHttpUri(request.getUri())) {
            throw new IllegalArgumentException("Error: wrong url format.");
        }

        // The file is written straight into the storage directory for the content type and for the
        // media type guessed from the file name.
        Uri targetUri = createTargetUri(request.getFileName(), request.getContentType());
        Context context = AndroidUtil.getApplicationContext();

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Registered with the first pending download; it stays registered while any remains.
        if (mPendingDownloadIds.isEmpty()) {
            // The emptiness check must run before the id is stored below, since afterwards the map
            // is never empty.
            context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        DownloadManager.Request dmRequest = new DownloadManager.Request(request.getUri());
        dmRequest.setDestinationUri(targetUri);
        dmRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The page's cookie is forwarded with the download request; the builder turns a null
        // cookie into an empty string, so it is never null here.
        if (!request.getCookie().isEmpty()) {
            dmRequest.addRequestHeader("Cookie", request.getCookie());
        }

        long downloadId = downloadManager.enqueue(dmRequest);

        // Stored only after enqueue, because that call returns the id.
        mPendingDownloadIds.put(downloadId, request.getFileName());
    }

    private void downloadData(DownloadRequest request) {
        if (!isDataUri(request.getUri())) {
            throw new IllegalArgumentException("Error: wrong url format.");
        }

        // Keeps everything after the first comma: for data:text/plain;charset=UTF-8;base64,X this
        // is X. With no comma the whole URI string remains, and a URI ending in a comma gives
        // empty, which fails at once.
        String data = Arrays.stream(request.getUri().toString().split(",", 2))
                .reduce((a, b) -> b)
                .orElse("");
        if (data.isEmpty()) {
            mCallback.onDownloadComplete(null);
            return;
        }

        Charset encoding;
        try {
            Map<String, String> schemeParams = getSchemeParams(request.getUri());
            encoding = schemeParams.containsKey("charset") ? Charset.forName(schemeParams.get("charset")) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException | IllegalStateException e) {
            // An unknown charset name or a repeated parameter fails the download.
            mCallback.onDownloadComplete(null);
            return;
        }
        // data:[<media type>][;parameters];base64,<data> carries its content base64 encoded.
        boolean isBase64 = request.getUri().getSchemeSpecificPart().split(",", 2)[0].endsWith(";base64");

        // A new single thread per data download keeps decoding off the caller; the callback is
        // posted back to the main handler. The thread ends once the download is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Percent escapes are decoded first, then base64 if flagged, and the bytes are saved
            // under the requested name and content type.
            byte[] content = URLUtil.decode(data.getBytes(encoding));
            if (isBase64) {
                content = Base64.decode(content, Base64.DEFAULT);
            }
            Uri uri = FileStorageManager.getInstance().save(content, request.getFileName(), request.getContentType(), 0);

            AndroidUtil.handler.post(() -> mCallback.onDownloadComplete(uri != null ? new FileData(request.getFileName(), uri) : null));

        });
        executor.shutdown();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to -1 when the extra is missing, which matches no queued id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (mPendingDownloadIds.containsKey(downloadId)) {
            // DownloadManager gives no Uri for a download that did not succeed, and that case is
            // reported as null.
            Uri fileUri = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                    .getUriForDownloadedFile(downloadId);
            if (fileUri != null) {
                String fileName = mPendingDownloadIds.get(downloadId);
                mCallback.onDownloadComplete(new FileData(fileName, fileUri));
            } else {
                mCallback.onDownloadComplete(null);
            }
            mPendingDownloadIds.remove(downloadId);
        }

        // Once the last pending id is reported and removed, the receiver tears itself down.
        if (mPendingDownloadIds.isEmpty()) {
            tearDown(context);
        }
    }

    private Uri createTargetUri(String fileName, int contentType) {
        MediaType mediaType = FileUtil.getMediaType(fileName);
        String directoryPath = FileStorageManager.getInstance().getStorageDirectory(contentType, mediaType, 0);
        File targetFile = new File(directoryPath, fileName);
        return Uri.fromFile(targetFile);
    }

    /**
     * Clears every pending id, so later completion broadcasts for them are not reported, then
     * unregisters the receiver.
     */
    public void tearDown(Context context) {
        // unregister Broadcast listener and erase all download ids
        mPendingDownloadIds.clear();
        context.unregisterReceiver(this);
    }

    private boolean isHttpUri(Uri uri) {
        return URLUtil.isHttpsUrl(uri.toString()) || URLUtil.isHttpUrl(uri.toString());
    }

    private boolean isDataUri(Uri uri) {
        return URLUtil.isDataUrl(uri.toString());
    }

    /**
     * Only key=value pieces of the header are kept: for text/plain;charset=UTF-8;base64 the map is
     * {charset=UTF-8}, while text/plain, base64 and any piece with two equals signs are dropped.
     */
    private Map<String, String> getSchemeParams(Uri uri) {
        // Split into scheme specific part, parameters and content
        // data:[<media type>][;parameters][;base64],<data>

        return Arrays.stream(Arrays.stream(uri.getSchemeSpecificPart().split(",", 2))
                        .findFirst()
                        .orElse("")
                        .split(";"))
                .filter(it -> it.split("=").length == 2)
                .collect(Collectors.toMap(it -> it.split("=")[0], it -> it.split("=")[1]));
    }

    public static class FileData {
        private final String fileName;
        private final Uri uri;

        /**
         * Private, so only this class creates results.
         */
        private FileData(String name, Uri fileUri) {
            this.fileName = name;
            this.uri = fileUri;
        }

        public String getFileName() {
            return fileName;
        }

        public Uri getUri() {
            return uri;
        }
    }

    @FunctionalInterface
    public interface OnDownloadCallback {
        void onDownloadComplete(FileData fileData);
    }

    public static class DownloadRequest {
        private final Uri mUri;
        private final String mFileName;
        private final String mCookie;
        private final int mContentType;

        /**
         * Copies the builder's values; the private constructor means requests come only from
         * Builder.
         */
        private DownloadRequest(Builder builder) {
            this.mUri = builder.mUri;
            this.mFileName = builder.mFileName;
            this.mCookie = builder.mCookie;
            this.mContentType = builder.mContentType;
        }

        public Uri getUri() {
            return mUri;
        }

        public String getCookie() {
            return mCookie;
        }

        public String getFileName() {
            return mFileName;
        }

        public int getContentType() {
            return mContentType;
        }

        public static class Builder {
            private final Uri mUri;
            private final String mFileName;
            /**
             * Empty by default, so downloadHttp can test it without a null check.
             */
            private String mCookie = "";
            /**
             * Content type handed to FileStorageManager when setContentType is not called.
             */
            private int mContentType = 4;

            public Builder(Uri uri, String fileName) {
                this.mUri = uri;
                this.mFileName = fileName;
            }

            public DownloadRequest build() {
                return new DownloadRequest(this);
            }

            public Builder setCookie(String cookie) {
                mCookie = cookie != null ? cookie : "";
                return this;
            }

            public Builder setContentType(int contentType) {
                mContentType = contentType;
                return this;
            }
        }
    }
}
