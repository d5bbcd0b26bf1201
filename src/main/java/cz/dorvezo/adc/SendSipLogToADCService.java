/*
 * Lets other apps request the current SIP log as a file. While the trafficLogging preference is
 * on, a broadcast receiver for the action <package>.SEND_SIP_LOG_TO_ADC stays registered, and each
 * broadcast writes Instance.Log into the path carried in the file_path extra. Setup waits for the
 * application context. After that, a settings listener registers or unregisters the receiver
 * whenever trafficLogging changes, and stopping the service disposes all of it.
 */
package cz.dorvezo.adc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.io.FileWriter;

public class SendSipLogToADCService extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {
    private static final String FILE_PATH_EXTRA = "file_path";

    private static final Log LOG = new Log(SendSipLogToADCService.class);
    private final DisposableHolder mDisposableHolder = new DisposableHolder();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processSipLogSendRequest(intent);
        }
    };
    /**
     * Tracks registration so that repeated starts do not register the receiver twice. It also
     * keeps stops from calling unregisterReceiver on a receiver that is not registered, which
     * Android rejects with an exception.
     */
    private boolean mIsRegistered = false;

    private final Listeners.OnSettingsChanged mOnSettingsChangedListener = () -> {
        // Other settings changes are ignored; only a change to trafficLogging re-evaluates the
        // receiver.
        if (Instance.preferences.trafficLogging.hasChanged()) {
            startOrStopSharingFromPrefKeys();
        }
    };

    @Override
    public void onServiceCreated() {

    }

    @Override
    public void onServiceStarted() {
        // Nothing is registered until the context exists. The returned disposable lets
        // onServiceStopped cancel a callback that has not fired yet.
        mDisposableHolder.add(Application.instance().registerOnContextCreatedListener(() -> {
            Application.listeners.register(mOnSettingsChangedListener);
            // The unregistration goes into the same holder, so the dispose in onServiceStopped
            // also removes the settings listener.
            mDisposableHolder.add(Disposable.fromRunnable(() -> {
                Application.listeners.unregister(mOnSettingsChangedListener);
            }));
            startOrStopSharingFromPrefKeys();
        }));
    }

    @Override
    public void onServiceStopped() {
        mDisposableHolder.dispose();
        stopServiceSharing();
    }

    private void startOrStopSharingFromPrefKeys() {
        if (Instance.preferences.trafficLogging.get()) {
            startServiceSharing();
        } else {
            stopServiceSharing();
        }
    }

    private void startServiceSharing() {
        if (mIsRegistered) return;
        // From API 33 the exported flag can be passed; RECEIVER_EXPORTED lets broadcasts sent by
        // other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(getPackageName() + ".SEND_SIP_LOG_TO_ADC"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(getPackageName() + ".SEND_SIP_LOG_TO_ADC"));
        }
        mIsRegistered = true;
    }

    private void stopServiceSharing() {
        if (!mIsRegistered) return;
        unregisterReceiver(receiver);
        mIsRegistered = false;
    }

    private void processSipLogSendRequest(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            String filePath = extras.getString(FILE_PATH_EXTRA, null);
            if (filePath == null) return;
            String sipLog = Instance.Log.get();
            if (sipLog == null) return;
            // The log is written only inside the app's external files folder, where the requester fetches it.
            File folder = getExternalFilesDir(null);
            // The canonical form resolves .. and symlinks before the prefix test, and the appended
            // separator rejects sibling folders. With folder /x/files, /x/files/../y resolves to
            // /x/y and is refused, as is /x/files2/a.
            File file = new File(filePath).getCanonicalFile();
            if (folder == null || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) return;
            if (!file.exists() && !file.createNewFile()) return;
            // FileWriter without append truncates, so an existing file is replaced by the current
            // log.
            try (FileWriter writer = new FileWriter(file)) {
                writer.append(sipLog);
            }
        } catch (Throwable e) {
            // Any failure, including I/O errors, is logged and swallowed, so the receiver callback
            // never throws.
            LOG.error(e);
        }
    }
}
