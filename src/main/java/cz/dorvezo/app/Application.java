/*
 * Base Android application that binds itself as the shared context, registers app services, and
 * drives the startup of the native library and the GUI context. Startup runs start, then
 * startInstance, then loadLibrary and onStart. onStart reads provisioning XML from the theme, the
 * assets or the data directory, calls the subclass's createContext, hooks the static listeners,
 * marks the app running and then drains queued pushes. Static sets of weakly held listeners
 * receive flush-cache, task-removed and terminate events. Termination goes through Termination,
 * which either exits the process or relaunches it with ProcessPhoenix. Subclasses supply push
 * handling, context creation and the base UI through the abstract methods.
 */
package cz.dorvezo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import androidx.annotation.CallSuper;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;
import com.jakewharton.processphoenix.ProcessPhoenix;

import cz.dorvezo.adc.SendSipLogToADCService;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.browser.GuiUrlCommandServiceImpl;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.internal.util.StandbyBucketUtil;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.CallRingingTones;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.res.ResourcesProvider;
import cz.dorvezo.util.CampaignUtil;
import cz.dorvezo.util.TroubleshootingSetting;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Application base which initializes and launches the library.
 *
 */
@SuppressWarnings("unused")
public abstract class Application extends android.app.Application implements Listeners.OnNetworkChangeDetected {

	/**
	 * Shared observer that is registered and installed on the library in onStart; it overrides
	 * ringtone lookup and passes permission requests to the default handling only when the last
	 * activity allows the SDK to ask.
	 */
	public final static Listeners listeners = new Listeners() {
        // Here this is the anonymous listener object itself, not the Application.
        private final CallRingingTones callRingingTones = new CallRingingTones(this);

        @Override
        public Object getRingtone(CallEvent event) {
            final RingtoneItem r = callRingingTones.findRingtone(event);
            // Returns null when no ringtone matches the call event.
            return r != null ? r.getResource() : null;
        }

        @Override
        public void onPermissionRequested(String permission, PermissionCallback callback) {
            if (Activity.getLast().shouldAskPermissionFromSdk()) {
                super.onPermissionRequested(permission, callback);
            }
        }
    };
    public static final Log LOG = new Log(Application.class);
    public static final Properties PROPERTIES = new Properties();
	/**
	 * Holds pushes until the library has started; appended in handlePush and emptied by
	 * handlePushes.
	 */
	private static final List<RemoteMessage> sPushes = new LinkedList<>();
	/**
	 * Fragment of the process name that isRemoteProcess looks for.
	 */
	public static final String REMOTE_PROCESS = ":remote.";
	/**
	 * Listeners
	 */
	public final static Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<OnFlushCache, Boolean>());
	/**
	 * These sets are backed by WeakHashMap, so a listener stays registered only while something
	 * else holds a strong reference to it.
	 */
	public final static Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<OnTerminated, Boolean>());
	public final static Set<OnTaskRemoved> onTaskRemoved = Collections.newSetFromMap(new WeakHashMap<OnTaskRemoved, Boolean>());
	/**
	 * A registry of app services
	 */
	private final ServiceManager<Service> mServiceManager = new ServiceManager<>();
	/**
	 * Volatile so that a config set on one thread is seen by readers on other threads.
	 */
	private volatile CallActionSheetConfig mCurrentActionSheetConfig;
	/**
	 * Weakly held as well, so a runnable passed here stays registered only while its caller keeps
	 * a reference to it.
	 */
	public final Set<Runnable> mOnContextCreatedListeners = Collections.newSetFromMap(new WeakHashMap<>());
	private boolean mTablet;
	/**
	 * Built on the first getResources call from the base context's resources, so it must not be
	 * read before attachBaseContext has run.
	 */
	private final Lazy<Resources> mResources = Lazy.of(() -> ResourcesProvider.create(getBaseContext().getResources(), AndroidUtil.stringsLoader));
	private boolean mIsStandbyBucketLoggingEnabled = false;
	/**
	 * Set to true at the end of the setup in onStart and back to false only by a restart
	 * termination; onStart refuses to run while it is true.
	 */
	private boolean mRunning = false;
	/**
	 * Filled once by getPushHandler; the atomic reference also serves as the lock for the slow
	 * path.
	 */
	private final AtomicReference<PushHandler> mPushHandlerCached = new AtomicReference<>();
	private final AtomicReference<Bundle> mMetaDataCached = new AtomicReference<>();

	@JNI
	protected Application() {

	}

	/**
	 * Throws IllegalStateException through instance() when no context is bound yet.
	 */
	public static <T extends Service> T getService(Class<T> type) throws RuntimeException {
		return instance().getServiceManager().get(type);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Binding here, before onCreate, lets instance() work during early framework callbacks;
		// onCreate binds it again.
		AndroidUtil.setContext(this);
	}

	@Override
	public Resources getResources() {
		return mResources.get();
	}

	@Override
	public AssetManager getAssets() {
		return getResources().getAssets();
	}

	public CallActionSheetConfig getCurrentActionSheetConfig(){return mCurrentActionSheetConfig;}

	/**
	 * The fast path only reads the atomic reference; on a miss, the lock and a second read make
	 * sure createPushHandler runs at most once, even with concurrent callers.
	 */
	public PushHandler getPushHandler() {
		PushHandler pushHandler = mPushHandlerCached.get();
		if (pushHandler == null) {
			synchronized (mPushHandlerCached) {
				if ((pushHandler = mPushHandlerCached.get()) == null) {
					pushHandler = createPushHandler();
					mPushHandlerCached.set(pushHandler);
				}
			}
		}
		return pushHandler;
	}

	/**
	 * Uses the same double-checked pattern as getPushHandler; the base loadMetaData never returns
	 * null, so the cache is filled after the first call.
	 */
	public Bundle getMetaData() {
		Bundle metaData = mMetaDataCached.get();
		if (metaData == null) {
			synchronized (mMetaDataCached) {
				if ((metaData = mMetaDataCached.get()) == null) {
					metaData = loadMetaData();
					mMetaDataCached.set(metaData);
				}
			}
		}
		return metaData;
	}

	public void setCurrentActionSheetConfig(CallActionSheetConfig config){
		mCurrentActionSheetConfig = config;
	}

    /**
     * Get a Android context-shared application (when available)
     *
     * @return the shared application object
     * @throws IllegalStateException if the android context has not been set by {@link AndroidUtil#setContext(Context)}
     */
    public static Application instance() {
        if (!AndroidUtil.hasContext()) {
            throw new IllegalStateException("AndroidUtil context not bound.");
        }
        return (Application) AndroidUtil.getApplicationContext();
    }

    /**
     * @see android.app.Application#onCreate()
     */
    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
		startPeriodicStandbyBucketLogger();
		LOG.info("Creating...");
		Api33CannotDeliverBroadcastExceptionHandler.attachToThread();
		AndroidUtil.setContext(this);
		// Services must be registered before concludeRegistrationAndStart, so subclass overrides
		// of registerServices run first.
		registerServices(mServiceManager);
		mServiceManager.concludeRegistrationAndStart(this);
		if (Util.isWebViewAvailable()) {
			setWebViewDataDirSuffix();
		}
	}

	/**
	 * When the app already runs, the runnable fires at once and is still stored, so it also runs
	 * on every later emitOnContextCreated.
	 */
	public Disposable registerOnContextCreatedListener(Runnable runnable) {
		if (mRunning) {
			runnable.run();
		}
		mOnContextCreatedListeners.add(runnable);
		// Disposing only removes the runnable from the set; it does not undo a run that already
		// happened.
		return Disposable.fromRunnable(() -> mOnContextCreatedListeners.remove(runnable));
	}

	private void emitOnContextCreated() {
		for (Runnable runnable : mOnContextCreatedListeners) {
			runnable.run();
		}
	}

	protected void onStart() {
		if (isRunning()) {
			throw new IllegalStateException("The application has already started");
		}

		Xml provisioning = null;
		// Sources are tried in order: the theme resource, then assets/provisioning.xml, then
		// provisioning.xml in the native data directory. The first one that opens is used.
		InputStream provisioningAsset = Theme.instance().open(null, "provisioning", "xml");
		if(provisioningAsset == null)
		{
			try
			{
				provisioningAsset = getAssets().open("provisioning.xml");
			}
			catch(FileNotFoundException e)
			{
				//Nothing to do here
			}
			catch(IOException e)
			{
				LOG.fail("Failed to read provisioning.xml from assets: %s", e);
			}
		}
		if(provisioningAsset == null)
		{
			try
			{
				provisioningAsset = new FileInputStream(new File(Path.data(), "provisioning.xml"));
			}
			catch(FileNotFoundException ignored)
			{
				//Fall through
			}
		}
		// When no source opened, provisioning stays null and createContext receives null.
		if (provisioningAsset != null)
		{
			provisioning = Xml.parse(provisioningAsset);

			if (provisioning == null)
				LOG.fail("Failed to parse provisioning XML");
		}

		// The context is created before the listeners are registered and before mRunning is set,
		// so createContext still sees isRunning() as false.
		createContext(provisioning);
		listeners.register(this);
		Instance.setObserver(listeners);
		// Set before onContextCreated, so the subclass code and the context listeners see
		// isRunning() as true.
		mRunning = true;
		onContextCreated();
		GuiContext.instance().onInitialized();
		// The push handler registers only after the GUI context has been initialized.
		getPushHandler().register();
		Instance.Registration.updateAll();

		if (Util.isWebViewAvailable()) {
			WebView.setWebContentsDebuggingEnabled(GuiContext.instance().remoteDebugWebview.get());
		}
		// Runs last, after WebView debugging has been set from the GUI context setting.
		emitOnContextCreated();
	}

    /**
     * Start the library
     */
    public static void start() {
        // The ProcessPhoenix helper process never starts the library.
        if (ProcessPhoenix.isPhoenixProcess(AndroidUtil.getApplicationContext())) {
        	return;
		}

        LifecycleTracker.init(instance());
        // Each step in startInstance checks its own state, so repeated start calls are cheap.
        instance().startInstance();
    }


	public static void terminate(TerminationIntent intent) {
    	Termination
				.fromIntent(intent)
    			.execute();
	}

	private void startInstance() {
		// Without provisioning nothing starts, and queued pushes stay in sPushes.
		if (!isProvisioned()) {
			LOG.warning("Cannot start application without provisioning!");
			return;
		}

		// On P+ a remote process is started before the library is loaded
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isRemoteProcess() && !isRunning())
			onStart();

		// loadLibrary returns at once when Instance.library is already set, so onLibraryLoaded
		// runs only on the actual load.
		loadLibrary();

		// The isRunning check keeps onStart from throwing when the Pie remote-process branch above
		// already ran it.
		if (!isRunning())
			onStart();

		// Runs on every start, so pushes queued before the library was ready are handled here.
		handlePushes();
	}



    /**
     * Initializes application and start base UI
     *
     * @param activity activity that is starting core of application
     */
	public static void startBaseUI(Activity activity) {
		// When the app is not running yet, start runs first, so initBaseUI sees a created context.
		if (!isRunning())
			start();
		instance().initBaseUI(activity);
	}

    /**
     * Trim memory
     *
     * @param level the memory-related event that was raised.
     */
	@Override
	@CallSuper
	public void onTrimMemory(int level) {
		// Only these four levels flush caches; lighter levels such as TRIM_MEMORY_UI_HIDDEN or
		// TRIM_MEMORY_RUNNING_MODERATE only reach the framework call.
		if (
				level == TRIM_MEMORY_MODERATE
						|| level == TRIM_MEMORY_RUNNING_LOW
						|| level == TRIM_MEMORY_RUNNING_CRITICAL
						|| level == TRIM_MEMORY_COMPLETE
						) {
			trimMemory();
			Glide.get(this).onTrimMemory(level);
		}

		super.onTrimMemory(level);
	}

	public void trimMemory() {
		flushCaches();
	}

	private void flushCaches() {
		LOG.info("Flushing caches");

		for (OnFlushCache listener : onFlushCache)
			listener.onFlushCache();
	}

	public static boolean isRunning() {
		// Goes through instance(), so it throws IllegalStateException when no context is bound.
		return instance().mRunning;
	}

    public static void loadLibrary() {
        // A non-null Instance.library marks the library as already loaded.
        if (Instance.library != null) {
            return;
        }

        Application application = Application.instance();
        Instance.loadLibrary(application);
		application.onLibraryLoaded();
    }

	/**
	 * Called after the library native bindings are initialized.
	 */
	@CallSuper
	protected void onLibraryLoaded() {
		CampaignUtil.fetchReferrerInfo();
    }

	/**
	 * Falls back to an empty Bundle when the package lookup fails or the manifest has no
	 * meta-data.
	 */
	protected Bundle loadMetaData() {
		try {
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo.metaData != null) {
				return applicationInfo.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
			LOG.fail(new Location().up(), e);
		}
		return new Bundle();
	}

	/**
	 * @return <code>true</code> if currently running in a remote process, <code>false</code> otherwise
	 */
	protected boolean isRemoteProcess() {
		// Application.getProcessName exists from API 28; inside this class it is called only
		// behind a Pie check.
		return getProcessName().contains(REMOTE_PROCESS);
	}

	/**
	 * Queues a push notification. Push handling is deferred until the library is started in the
	 * {@link Application#startInstance()} method.
	 *
	 * @param push push notification from push supplier
	 */
	public static void handlePush(final RemoteMessage push) {
		AndroidUtil.rendezvous(() -> {

			// Protect the static queue
			if (!isRunning() && !instance().isProvisioned()) {
				LOG.warning("Ignoring push notification, application is not provisioned!");
				return;
			}

			LOG.info("Push notification %H queued for handling", push.getData());
			sPushes.add(push);
			// start drains the queue through startInstance, so the push is handled right away when
			// startup can proceed.
			start();
		});
	}

	protected abstract void processPushAlert(String alert, RemoteMessage push);

	protected void handlePushes() {
		// Each push is handled on its own: a throw is logged and the loop goes on. The queue is
		// cleared afterwards, so a push that failed is not retried.
		for (final RemoteMessage push : sPushes) {
			try {
				Map<String, String> data = push.getData();
				LOG.info("Handling push notification %H", data);
				// A push with an "alert" key goes to the subclass; any other push is passed to the
				// library as XML under "pushData".
				String alert = push.getData().get("alert");
				if (alert != null) {
					processPushAlert(alert, push);
				} else {
					// The high-priority flag is true only for PRIORITY_HIGH messages.
					Instance.Notifications.Push.handle(Xml.toXml("pushData", push.getData()), push.getPriority() == RemoteMessage.PRIORITY_HIGH);
				}
			} catch (Throwable e) {
				LOG.warning("Push handling failed: %s", e);
			}
		}

		sPushes.clear();
	}

	@Override
	public void onNetworkChangeDetected(Network network) {
		// Every change to a network other than None registers the push handler again.
		if(network != Network.None) {
			getPushHandler().register();
		}
	}

	@CallSuper
	public void onTaskRemoved() {
		// Listeners are notified before activities are finished and before caches and Glide memory
		// are cleared.
		for (OnTaskRemoved l : onTaskRemoved) {
			l.onTaskRemoved();
		}

		Activity.finishAll();
		flushCaches();
		Glide.get(this).clearMemory();
	}

	public Typeface getDefaultFont() {
		return getFont(FontFace.REGULAR);
	}

	@SuppressWarnings("unused")
	public Typeface getLightFont() {
		return getFont(FontFace.LIGHT);
	}

	public Typeface getMediumFont() {
		return getFont(FontFace.REGULAR);
	}

	@SuppressLint("WrongConstant")
	public Typeface getFont(FontFace face) {
		switch (face){
			case LIGHT:
				return Typeface.create("sans-serif-light", Typeface.NORMAL);
			case MEDIUM:
				return Typeface.create("sans-serif-medium", Typeface.NORMAL);
			case REGULAR:
			default:
				return Typeface.create("sans-serif", Typeface.NORMAL);
		}
	}

	public ServiceManager<Service> getServiceManager() {
		return mServiceManager;
	}

	/**
	 * Subclasses that override this and call super get these two services as well.
	 */
	public void registerServices(ServiceManager<Service> registrar) {
		registrar.register(UrlCommandService.class, new GuiUrlCommandServiceImpl());
		registrar.register(SendSipLogToADCService.class, new SendSipLogToADCService());
	}

	public abstract void checkAccounts();
	protected abstract void onContextCreated();

	protected abstract PushHandler createPushHandler();

	public abstract void createContext(Xml provisioning);
	public abstract void initBaseUI(Activity activity);
	public void updateNotificationChannel() {}

	/**
	 * Restart may carry a custom launcher intent; with none, the default relaunch is used.
	 */
	public interface TerminationIntent {
		final class Restart implements TerminationIntent {
			public final Intent mCustomLauncher;

			public Restart(Intent customLauncher) {
				mCustomLauncher = customLauncher;
			}
		}
		final class Exit implements TerminationIntent {}
	}

	public boolean isTestBuild() {
		return false;
	}

	public boolean isTestProvisioning()
	{
		return false;
	}

	public boolean isProviderListAvailable() {
		return true;
	}

	/**
	 * @return <code>true</code> if the application has the provisioning data needed to start
	 */
	public boolean isProvisioned() {
		return true;
	}

	public boolean isZrtpEnabled() {
		return false;
	}

	public TroubleshootingSetting getTroubleshootingSetting() {
		return null;
	}

	public void migrateQuickDial() { }

    public enum FontFace {
        LIGHT, REGULAR, MEDIUM
    }

    public static class Path {

        @JNI
        public static native File cache();

        @JNI
        public static native File data();

        @JNI
        public static native File temp();

    }

    public interface Service extends ServiceManager.Service {

	}

	public interface OnTerminated {

		void onTerminated();
	}

	public interface OnTaskRemoved {

		void onTaskRemoved();
	}

	/**
	 * Flush caches
	 */
	public interface OnFlushCache {

		void onFlushCache();
	}

    public boolean doResetIfNeeded(Context context) {
        return false;
    }

	private void startPeriodicStandbyBucketLogger() {
		// The flag turns repeated calls into no-ops, so only one self-reposting chain exists.
		if (mIsStandbyBucketLoggingEnabled) {
			return;
		}

		mIsStandbyBucketLoggingEnabled = true;

		// The no-argument Handler binds to the calling thread's looper, which is the main thread
		// when called from onCreate.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				StandbyBucketUtil.logLast10Minutes(Application.this);
				// Reposts itself every 600000 ms (10 minutes) for the life of the process.
				handler.postDelayed(this, 10 * 60 * 1000);
			}
		});
	}

    private static abstract class Termination extends TerminateTask {

        static Termination fromIntent(TerminationIntent intent) {
            if (intent instanceof TerminationIntent.Exit) {
                return new Exit();
            }

            if (intent instanceof TerminationIntent.Restart) {
                return new Restart((TerminationIntent.Restart) intent);
            }

            // Any intent type other than Exit or Restart, including null, ends here.
            throw new IllegalArgumentException("Unknown termination intent");
        }

        @Override
        public void execute() {
            // When the app never started, the TerminateTask flow is skipped and onTerminated runs
            // directly.
            if (Application.isRunning()) {
                super.execute();
            }
            else {
                onTerminated();
            }
        }

        @Override
        public void cancel() {
            if (Application.isRunning()) {
                super.cancel();
            }
        }

        @Override
        protected void onTerminated() {
            // Terminate listeners run first; terminate is passed as a callback to finishAll and
            // runs through it once activities are finished.
            Application.onTerminated.stream().forEach(OnTerminated::onTerminated);
            Activity.finishAll(this::terminate);
        }

        abstract void terminate();

        static class Restart extends Termination {

            private final TerminationIntent.Restart mIntent;

            Restart(TerminationIntent.Restart intent) {
                mIntent = intent;
            }

            @Override
            void terminate() {
                // Restart tears down static state in order: listeners, listener sets, the running
                // flag, then the library, and only then relaunches the process.
                Application.listeners.unregister(Application.instance());
                Application.onFlushCache.clear();
                Application.onTerminated.clear();
                Application.onTaskRemoved.clear();
                Application.instance().mRunning = false;
                Instance.deinit();
                if (mIntent.mCustomLauncher != null) {
                    ProcessPhoenix.triggerRebirth(instance().getApplicationContext(), mIntent.mCustomLauncher);
                } else {
                    ProcessPhoenix.triggerRebirth(instance().getApplicationContext());
                }
            }
        }

        static class Exit extends Termination {
            @Override
            public void execute() {
                // Finishes and removes every activity task before the shared termination flow
                // runs.
                Activity.forEach(android.app.Activity::finishAndRemoveTask);
                super.execute();
            }

            @Override
            void terminate() {
                // Ends the process with exit status 0.
                System.exit(0);
            }
        }
    }

    private void setWebViewDataDirSuffix() {
		// WebView.setDataDirectorySuffix exists only from API 28.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			// the WebView data dir suffix can be configured only since Pie
			return;
		}

		String processName = getProcessName();
		// The main process, whose name equals the package name, keeps the default directory.
		// Others get a suffix, e.g. "pkg:remote.x" gives "pkg-remote.x".
		if (!this.getPackageName().equals(processName)) {
			WebView.setDataDirectorySuffix(processName.replace(":", "-"));
		}
	}
}
