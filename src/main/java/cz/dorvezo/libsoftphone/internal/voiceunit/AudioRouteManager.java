package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioManager;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

/**
 * Android-specific implementation of the native C++ AudioRouteManager interface in the softphone library.
 * Performs:
 * 1) Selection of the correct audio route in response to external route requests that are coming from
 * the C++ part. 
 * 2) Listening for audio-route related system notifications and sending them back into the C++
 * part as needed.
 *
 * In this implementation, only the Android-API-version-dependent logic is
 * encapsulated in a subclass and the common logic is implemented here. Some of the common logic
 * is implemented as a native C++ callback.
 *
 */
public class AudioRouteManager extends VoiceUnitManager
        implements AudioRouteManagerApiBase.ApiListener {

    /**
     * Chosen once per initialize() by createApi(); every route query and command is forwarded to
     * it, so it must be set before any other JNI method here runs.
     */
    private AudioRouteManagerApiBase mApi;

    /** TRUE if the app is currently listening for route changes and other system broadcasts that can
        influence the routing. */
    private boolean mListenersRegistered = false;

    private final AudioManager mAudioManager = AndroidUtil.getSystemService(AudioManager.class);

    @JNI
    public AudioRouteManager()
    {
    }

    @JNI
    @Override
    protected boolean needsInitialization()
    {
        return true;
    }

    @JNI
    @Override
    protected void reinitialize() {
        // Re-creating the implementation is needed only when presence of the ConnectionService and
        // the kind of the current implementation disagree; otherwise nothing is torn down.
        final boolean connectionServiceInterested = ConnectionService.hasInstance();
        final boolean connectionServiceImpl = mApi instanceof AudioRouteManagerApiConnectionServiceImpl;
        //If the user has enabled integrated call management, but the actual manager uses a different audio route api impl,
        //the manager must be reinitialized, as the ConnectionService might/might-not be there.
        if (connectionServiceInterested != connectionServiceImpl) {
            // Order matters: deinitialize() unregisters listeners from the old implementation
            // before initialize() builds the new one, so no callbacks from the old one stay
            // registered.
            deinitialize();
            initialize();
        }

    }

    @JNI
    @Override
    protected void initialize()
    {
        mApi = createApi();
        LOG.info("Using %s", mApi.getClass().getSimpleName());
        registerListeners();
    }

    @JNI
    @Override
    protected void deinitialize()
    {
        unregisterListeners();
        mApi.tearDown();
    }

    private AudioRouteManagerApiBase createApi()
    {
        // The ConnectionService-driven mode needs API 28 (P); below that, selection falls through
        // to the plain implementations, chosen by SDK level.
        if (ConnectionService.hasInstance()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return new AudioRouteManagerApiConnectionServiceImpl(mAudioManager, this);
            } else {
                LOG.error("Could not set audio route manager to connection service driven mode, because API was too low!");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new AudioRouteManagerApi31Impl(mAudioManager, this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new AudioRouteManagerApi23Impl(mAudioManager, this);
        } else {
            return new AudioRouteManagerApi21Impl(mAudioManager, this);
        }
    }

    @JNI
    protected AudioRoute getRoute() {
        return mApi.getRoute();
    }


    @JNI
    protected void setRoute(AudioRoute route, boolean isExplicitRequestFromUser) {
        mApi.setRoute(route, isExplicitRequestFromUser);
        LOG.info("setRoute %s", route);
    }

    @JNI
    protected AudioRoute[] getAvailableRoutes() {
        return mApi.getAvailableRoutes();
    }

    @JNI
    public void onCallRepositoryChanged() {
        // Listeners are attached only while at least one non-terminal call exists, so no system
        // route events are handled when no call is present.
        if (Instance.Calls.getNonTerminalCount() == 0) {
            //Audio routing listeners may not have a reason to exist at this point.
            unregisterListeners();
        } else {
            //Calling register listeners here is really not ideal, as the method can potentially be called many times
            //based on timing. We need some calls to exist in the repository for this app to start to listen; There is no other obvious context where we
            //could possibly detect this, other than checking the call repository on every C++ call list change.
            registerListeners();
        }

    }

    private void unregisterListeners() {
        // The mListenersRegistered flag keeps mApi from getting unbalanced register or unregister
        // calls.
        if (!mListenersRegistered) return;

        mApi.unregisterListeners();
        mListenersRegistered = false;
    }

    private void registerListeners() {
        if (mListenersRegistered) return;

        mApi.registerListeners();
        mListenersRegistered = true;
    }

    // Native callbacks

    @Override
    @JNI
    public native void onAvailableRoutesChanged();

    @Override
    @JNI
    public native void onRouteChanged();

    /**
     * The result is logged before it is returned, so the native side gets the same value that
     * appears in the log.
     */
    @JNI
    protected boolean hasOnlyBluetoothWatch() {
        final boolean hasOnlyBluetoothWatch = mApi.hasOnlyBluetoothWatch();
        LOG.info("Has only bluetooth watch %b", hasOnlyBluetoothWatch);
        return hasOnlyBluetoothWatch;
    }
}
