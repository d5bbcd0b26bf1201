/*
 * Application base class that splits startup between the main process and named remote processes,
 * and registers the shared GUI services the rest of the app looks up through
 * Application.getService. Registration, network, account-check and preference callbacks lead to
 * updateStatusNotification, which builds a generic status notification or hands off to
 * showAccountStatusNotification for the default account. Both paths post the finished notification
 * through AndroidUtil.handler. Push alerts, push tests, voicemail counts and certificate failures
 * become notifications, toasts or a dialog. Startup and settings changes also enable or disable
 * launcher alias components.
 */
package cz.dorvezo.softphone.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.jakewharton.processphoenix.ProcessPhoenix;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.DeeplinkServiceImpl;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.push.DummyPushHandler;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.NativeCallLogProvider;
import cz.dorvezo.softphone.chime.notification.ChimeNotificationHandler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.jitsi.ConferenceWebViewManager;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.impl.CommonNotificationHandler;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl;
import cz.dorvezo.softphone.tracking.TrackingNative;
import cz.dorvezo.softphone.tracking.firebase.FirebaseTracking;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import java.util.Locale;

/**
 * Standard implementation of {@link Application} that fits most use-cases.
 * Subclass this instead of the root class when implementing a new application.
 */
public abstract class SoftphoneApplication extends Application implements
		Application.OnTerminated,
		Listeners.OnCertificateVerification,
		Listeners.OnPushTestArrived,
		Listeners.OnPushTestScheduled,
		Listeners.OnRegistrationStateChanged,
		Listeners.OnVoicemail,
		GuiContext.OnKeyChanged,
		Listeners.OnSettingsChanged,
		CameraXConfig.Provider {
	/**
	 * Name of a private SharedPreferences file keyed by account ID. It holds the last seen
	 * new-voicemail count, so onVoicemail only refreshes the notification when that count changes.
	 */
	private static final String SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT = "SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT";
	public static final String ALIAS_MEDIA = "cz.dorvezo.softphone.message.MediaAlias";
	public static final String ALIAS_LAUNCHER = "cz.dorvezo.softphone.LauncherAlias";
	/**
	 * onCreateRemote and onStartRemote compare getProcessName() against this value to choose the
	 * remote-process branch.
	 */
	public static final String REMOTE_CALL_REDIRECTION_DIALOG = ":remote.CallRedirectionDialog";
	/**
	 * Kept so a later register or unregister call removes the same listener instance from the
	 * lifecycle tracker. It is only set on Android 8.0 and newer.
	 */
	private LifecycleListeners.OnActivityResumed mExitServiceStartCb;
	/**
	 * Stops certificate dialogs from stacking. It is set when a dialog is shown and cleared by
	 * either button or by cancelling.
	 */
	private boolean mCertificateAlertShown = false;

	/**
	 * Throws ClassCastException if the application context is not a SoftphoneApplication.
	 */
	public static SoftphoneApplication instance() {
		return (SoftphoneApplication)AndroidUtil.getApplicationContext();
	}

	/**
	 * The platform creates the application class through this no-argument constructor.
	 */
	@JNI
	public SoftphoneApplication() {
	}

	@Override
	protected void onLibraryLoaded() {
		super.onLibraryLoaded();
		// Refreshes the status notification after the base class has finished its own
		// library-loaded handling.
		updateStatusNotification();
	}

	@CallSuper
	@Override
	public void onCreate() {
		// The ProcessPhoenix restart process only relaunches the app, so it skips all
		// initialization, including super.onCreate.
		if (ProcessPhoenix.isPhoenixProcess(this)) {
			return;
		}

		super.onCreate();
		// getProcessName needs API 28. On older releases every process takes the main path, remote
		// ones included.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (isRemoteProcess()) {
				// Remote processes return here before onCreateMain, so they never start
				// ExitService or register the termination callback.
				onCreateRemote(getProcessName());
				return;
			}
		}
		onCreateMain();
	}

	@CallSuper
	@Override
	public void onStart() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (isRemoteProcess()) {
				// Unlike onCreate, this branch returns before super.onStart, so the base start
				// logic runs only in the main process.
				onStartRemote(getProcessName());
				return;
			}
		}
		super.onStart();
		onStartMain();
	}

	@CallSuper
	public void onCreateMain() {
		onTerminated.add(this);
		// Below Android 8.0 a background service start is allowed, so ExitService starts at once.
		// From 8.0 on, the start is put off until an activity is resumed while the process is in
		// the foreground.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			startService(new Intent(this, ExitService.class));
		} else {
			registerExitServiceStartCallback();
		}
	}

	@CallSuper
	public void onStartMain() {
		// Runs the message handler first, then refreshes notification channel attributes and
		// registrations before rebuilding the status notification and syncing the aliases.
		Application.getService(MessageHandler.class).onApplicationStarted();
		getSoftphoneNotificationHandler().updateNotificationAttributes();
		Instance.Registration.updateAll();
		updateStatusNotification();
		ensureAliasesInValidState();
	}

	@Override
	public void initBaseUI(Activity activity) {
		Intent intent;
		// Sends the user home once the welcome wizard is done, otherwise back to the wizard.
		// FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing instance of the target,
		// and only the home route suppresses the animation.
		if (WelcomeWizardActivity.isWizardDone())
			intent = new Intent(activity, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		else
			intent = new Intent(activity, WelcomeWizardActivity.class);
		activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void onCreateRemote(final String processName) {
		// Only the call redirection dialog process is recognized. Any other process name does
		// nothing.
		switch (processName) {
			case REMOTE_CALL_REDIRECTION_DIALOG:
				LOG.info("remote process app of call redirection dialog created");
				break;
		}
	}

	public void onStartRemote(final String processName) {
		switch (processName) {
			case REMOTE_CALL_REDIRECTION_DIALOG:
				LOG.info("remote process app of call redirection dialog started");
				break;
		}
	}

	@Override
	public void onTerminated() {
	}

	/****************************************************************
	 * CameraX
	 ****************************************************************/
	@NonNull
	@Override
	public CameraXConfig getCameraXConfig() {
		return Camera2Config.defaultConfig();
	}

	/****************************************************************
	 * Push
	 ****************************************************************/
	@Override
	public PushHandler createPushHandler() {
		// The Firebase handler is used only when push is enabled and at least one FirebaseApp has
		// been initialized.
		if (GuiContext.instance().pushNotificationsEnabled.get()) {
			if (!FirebaseApp.getApps(this).isEmpty()) {
				LOG.info("Using FCM for push");
				return new FirebasePushHandler();
			} else {
				LOG.info("PN enabled but FCM not available, disabling PN");
				// Persists false, so later calls go straight to the dummy handler until the
				// preference is turned on again.
				GuiContext.instance().pushNotificationsEnabled.set(false);
			}
		}
		LOG.info("Push disabled");
		return new DummyPushHandler();
	}

	@Override
	protected void processPushAlert(final String alert, RemoteMessage message) {
		// A malformed alert is logged and reported to Firebase tracking instead of throwing out of
		// the push path.
		try {
			getSoftphoneNotificationHandler().tryShowNotificationForPushAlert(PushAlert.Companion.parse(alert,message));
		} catch (Exception alertParseException) {
			String errorMessage = String.format(Locale.ROOT, "Exception during parsing push alert : \"%s\" due to %s", alert, alertParseException.getMessage());
			LOG.error(errorMessage);
			new FirebaseTracking().recordException(new Throwable(errorMessage));
			// We definitely do not want to crash when push is malformed.
			/* no-op */
		}
	}

	/*****************************************************************
	 * Push test
	 ******************************************************************/
	@Override
	public void onPushTestScheduled(String accountId, PushTestScheduleResult scheduleResult) {
		// Any result other than Success shows the failure toast, with the result passed as its
		// format argument.
		if(scheduleResult == PushTestScheduleResult.Success)
			ToastUtil.longToast(R.string.push_test_scheduled);
		else
			ToastUtil.longToast(R.string.push_test_failed, scheduleResult);
	}

	@Override
	public void onPushTestArrived(String accountId) {
		getSoftphoneNotificationHandler().showPushCallNotification(getString(R.string.push_test_arrived));
		ToastUtil.longToast(R.string.push_test_working);
	}
	protected SoftphoneNotificationHandler getSoftphoneNotificationHandler(){
		return Application.getService(SoftphoneNotificationHandler.class);
	}
	/****************************************************************
	 * Voicemail
	 ****************************************************************/
	@Override
	public void onVoicemail(String accountId, @Nullable Voicemail.Record voicemailState) {
		// Example: the stored count is 2 and the record reports 2, so the method returns. A null
		// record counts as 0 new messages, so going from 3 to none still updates the notification,
		// passing the null state.
		final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCE_NEW_VOICEMAIL_COUNT, Context.MODE_PRIVATE);
		int oldNewMessageCnt = preferences.getInt(accountId, 0);

		int newMessages = (voicemailState != null)?voicemailState.newMessages:0;
		// The count comparison runs before the null checks for the account ID and the account.
		if (oldNewMessageCnt == newMessages)
			return; // The same number of new voicemails -> nothing to do

		if (accountId == null)
			return;
		AccountXml account = Instance.Registration.getAccount(accountId);
		if (account == null)
			return;

		getSoftphoneNotificationHandler().updateVoicemailNotification(account, voicemailState);

		// The count is stored only after the notification update. If the account lookup fails, the
		// old count stays and the next callback tries again.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(accountId, newMessages);
		editor.apply();
	}

	public void cancelAllNotifications() {
		getSoftphoneNotificationHandler().cancelAllNotifications();
	}
	/****************************************************************
	 * RegistrationStateChanged
	 ****************************************************************/
	@Override
	public void onRegistrationStateChanged(String accountId, RegistrationState state) {
		updateStatusNotification();
	}

	@CallSuper
	@Override
	public void onNetworkChangeDetected(Network network) {
		super.onNetworkChangeDetected(network);
		updateStatusNotification();
	}

	/**
	 * For RegistrationState.None the title is left empty, so only the state label is shown.
	 * Example: title "Work" and label "Registered" are combined through R.string.status_format.
	 */
	public void showAccountStatusNotification(String accountId, RegistrationState accountState) {
		AccountXml account = Instance.Registration.getAccount(accountId);
		if (account == null)
			return;
		String accountTitle = "";
		if (accountState != RegistrationState.None)
			accountTitle = account.getString("title");
		String rsLabel = Utils.getRegistrationStateLabel(account, accountState);
		String accountStatus = rsLabel;
		if (!TextUtils.isEmpty(accountTitle))
			accountStatus = AndroidUtil.getResources().getString(R.string.status_format, accountTitle, rsLabel);
		int iconId = Utils.getRegistrationStateIcon(accountState);
		// This path is the only one that passes the keep-awake flag. The generic status
		// notification always passes false.
		boolean isKeepAwake = AccountUtil.isAnyAccountKeepAwake();
		Notification notification = getSoftphoneNotificationHandler().createStatusNotification(this, accountStatus, iconId, NotificationCompat.PRIORITY_LOW, isKeepAwake);
		// The update is posted to AndroidUtil.handler rather than called directly, so it runs on
		// that handler's thread.
		AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
	}

	public void showCallOnHoldNotification(){
		AndroidUtil.handler.post(()->{
			getSoftphoneNotificationHandler().showCallOnHoldNotification();
		});
	}

	/****************************************************************
	 * OnRegister
	 ****************************************************************/
	@Override
	public void checkAccounts() {
		updateStatusNotification();
	}

	/****************************************************************
	 * OnCertificateVerification
	 ****************************************************************/
	@Override
	public void onCertificateVerificationFailed(final String fingerprint, final String hostAddress) {
		Context context = AndroidUtil.getContext();
		// AlertDialog needs an Activity context. A failure that arrives with no activity is
		// dropped and no exception is stored.
		if (mCertificateAlertShown || !(context instanceof Activity)) {
			// The dialog is already shown or there is no activity to show it in
			return;
		}
		mCertificateAlertShown = true;

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.certificate_invalid_title)
				.setMessage(AndroidUtil.getResources().getString(R.string.certificate_invalid, fingerprint))
				.setNegativeButton(R.string.certificate_invalid_abort, (dlg, which) -> {
					// Both buttons and cancelling clear the flag so a later failure can show the dialog again.
					// Only the positive button stores an exception for this fingerprint and host.
					mCertificateAlertShown = false;
				})
				.setPositiveButton(R.string.trust, (dlg, which) -> {
					// The exception is stored for this exact fingerprint and host pair.
					Instance.Network.Certificates.addException(fingerprint, hostAddress);
					mCertificateAlertShown = false;
				})
				.setOnCancelListener(dlg -> mCertificateAlertShown = false)
				.create();

		// The show listener is attached before show() so that it sees the dialog appear.
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app-selected locale, because a configuration change can reset it. Account
		// validators are reloaded only while Instance.preferences is non-null.
		LocaleUtil.apply(LocaleUtil.get());
		if (Instance.preferences != null) {
			Instance.Registration.loadValidatorsForAllAccounts();
		}
	}

	@Override
	public void onKeyChanged(Preferences.Key<?> key) {
		// Only keys registered in onContextCreated arrive here. The outgoing-call keys are
		// registered only on Android Q and newer, which matches the version check below.
		SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
		SoftphoneNotificationHandler nh = getSoftphoneNotificationHandler();

		// Re-running onRegistrationStateChanged for the default account rebuilds the status
		// notification. Nothing happens if there is no default account.
		if (key.equals(ctx.usePersistentNotification) || key.equals(ctx.incomingCallsMode)){
			String accountId = Instance.Registration.getDefaultAccountId();
			if (accountId != null)
				onRegistrationStateChanged(accountId, Instance.Registration.getRegistrationState(accountId));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (
				key.equals(ctx.catchNewNativeOutgoingCall) ||
				key.equals(ctx.catchNewNativeOutgoingCallAction) ||
				key.equals(ctx.outgoingCallBehavior))
		) {
			SoftphoneGuiContext.instance().ensureOutgoingCallHandlingInValidState();
		} else if (key.equals(ctx.callIntegrationMode) ||
				key.equals(ctx.callIntegrationUserConfirmed) ||
				key.equals(ctx.writeToNativeHistory)) {
			SoftphoneGuiContext.instance().ensureTelephonyComponentsInValidState();
		} else if (key.equals(ctx.notificationTone)) {
			nh.updateNotificationAttributes();
		} else if (key.equals(ctx.rebootStart)) {
			// Copies the value into the separate BOOT_RECEIVER_PREFERENCES file under the key
			// "rebootStart".
			savePreference("BOOT_RECEIVER_PREFERENCES", "rebootStart", ctx.rebootStart.get());
		}
	}

	@Override
	public void onSettingsChanged() {
		ensureAliasesInValidState();
	}

	@Override
	protected void onContextCreated() {
		SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
		// These keys are registered on every release. The three outgoing-call keys are added only
		// on Q and newer.
		ctx.register(this,
				ctx.usePersistentNotification,
				ctx.incomingCallsMode,
				ctx.notificationTone,
				ctx.callIntegrationMode,
				ctx.callIntegrationUserConfirmed,
				ctx.writeToNativeHistory,
				ctx.rebootStart);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ctx.register(this,
					ctx.catchNewNativeOutgoingCall,
					ctx.catchNewNativeOutgoingCallAction,
					ctx.outgoingCallBehavior);
		}

		ctx.register(this);
	}

	/**
	 * Checks in order: no preferences, then terminating, then no accounts, then the incoming-calls
	 * rule. Only the default-account case delegates to showAccountStatusNotification.
	 */
	public void updateStatusNotification() {
		// Check states of accounts
		String title;
		int icon = R.drawable.account_status_none;
		if (Instance.preferences == null)
			title = AndroidUtil.getResources().getString(R.string.app_ready);
		else if (Instance.State.isTerminating())
			title = AndroidUtil.getResources().getString(R.string.exiting);
		else {
			// Remember number of accounts
			int count = Instance.Registration.getAccountCount();
			// Remember indexes of accounts that are enabled
			int[] accountIndexes = Instance.Registration.getEnabledAccountIndexes();

			if (count == 0) {
				// If there is no account configured, show the no-account status
				title = AndroidUtil.getResources().getString(R.string.registration_state_no_account);
			} else if (AccountUtil.isIncomingCallsEnabled() || accountIndexes.length <= 0) {
				if (accountIndexes.length == 0)
					title = AndroidUtil.getResources().getString(R.string.app_ready);
				else {
					String accountId = Instance.Registration.getDefaultAccountId();
					if (accountId == null) {
						// Returns without posting any notification, so the previous status stays
						// visible.
						LOG.fail("No default account?");
						return;
					}

					int accountIndex = Instance.Registration.getAccountIndex(accountId);
					RegistrationState accountState = Instance.Registration.getRegistrationState(accountIndex);
					showAccountStatusNotification(accountId, accountState);
					return;
				}
			} else {
				// Incoming calls are disabled, show the ready status
				title = AndroidUtil.getResources().getString(R.string.app_ready);
			}
		}

		// The generic notification always uses the none icon, low priority and no keep-awake flag.
		Notification notification = getSoftphoneNotificationHandler().createStatusNotification(this, title, icon, NotificationCompat.PRIORITY_LOW, false);
		AndroidUtil.handler.post(() -> Instance.Notifications.update(notification));
	}

	/**
	 * ExitService required by Android 8.0+ is not able to be started while the application is hidden.
	 * Hence it is attempted to be started from an activity life cycle callback.
	 * {@code onActivityResumed} is called once any activity is resumed.
	 * This may be subject to false positives because every resumed activity is listened.
	 */
	private void registerExitServiceStartCallback() {
		// Unregistering first leaves at most one listener installed, however often this is called.
		unregisterExitServiceStartCallback();
		mExitServiceStartCb = new LifecycleListeners.OnActivityResumed() {
			boolean tryingToStart;

			@Override
			public void onActivityResumed(android.app.Activity activity) {
				// While an attempt is pending, further resumes are ignored. The flag is cleared
				// after the 100 ms attempt whether or not it succeeded.
				if (tryingToStart) {
					return;
				}
				// In some cases the service may be starting too quick,
				// so a short delay is introduced.
				AndroidUtil.handler.postDelayed(() -> {
					if (maybeStartExitService()) {
						// The listener is removed only after a successful start. Otherwise the
						// next resumed activity tries again.
						unregisterExitServiceStartCallback();
					}
					tryingToStart = false;
				}, 100);
				tryingToStart = true;
			}
		};
		// Registration waits until the tracker's eventual instance delivers a value.
		LifecycleTracker.getEventualInstance().onValue(tracker -> {
			tracker.registerLifecycleListener(mExitServiceStartCb);
		});
	}

	private boolean maybeStartExitService() {
		ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(appProcessInfo);
		// getMyMemoryState fills in this process's importance. Only IMPORTANCE_FOREGROUND allows
		// startService under the Android 8.0 background start limits.
		if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			startService(new Intent(this, ExitService.class));
			return true;
		}
		return false;
	}

	private void unregisterExitServiceStartCallback() {
		if (mExitServiceStartCb != null) {
			LifecycleTracker.getEventualInstance().onValue(tracker -> {
				tracker.unregisterLifecycleListener(mExitServiceStartCb);
			});
		}
	}

	@Override
	public void updateNotificationChannel() {
		getSoftphoneNotificationHandler().updateNotificationAttributes();
	}

	/*****************************************************************
	 * Helpers
	 ******************************************************************/
	private void savePreference(String preferenceName, String key, boolean value) {
		// apply() writes to disk asynchronously and does not report failure.
		getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}

	private void ensureAliasesInValidState() {
		// The media alias follows media messaging support. The dial alias is enabled only while at
		// least one account is enabled.
		Util.enableComponent(ALIAS_MEDIA, MessageUtil.isMediaMessagingSupported());
		Util.enableComponent("cz.dorvezo.softphone.DialAlias", Instance.Registration.getEnabledAccountIndexes().length > 0);
	}

	@Override
	public void migrateQuickDial() { /* no-op */ }

	@Override
	public boolean isZrtpEnabled() {
		return true;
	}

	@CallSuper
	@Override
	public void registerServices(ServiceManager<Application.Service> sm) {
		// The base services are registered before these.
		super.registerServices(sm);
		// One CommonNotificationHandler instance is registered under two interfaces, so both
		// lookups share its state.
		CommonNotificationHandler notificationHandler = new CommonNotificationHandler();
		sm.register(SoftphoneNotificationHandler.class, notificationHandler);
		sm.register(ChimeNotificationHandler.class, notificationHandler);
		sm.register(GuiCallHandler.class, new GuiCallHandler());
		sm.register(MessageHandler.class, new MessageHandler());
		sm.register(InCallOverlayManager.class, new InCallOverlayManager());
		sm.register(RecordingPlayer.class, new RecordingPlayer());
		sm.register(ConferenceWebViewManager.class, new ConferenceWebViewManager());
		sm.register(DeeplinkService.class, new DeeplinkServiceImpl());
		sm.register(PhoneAccountService.class, new PhoneAccountServiceImpl());
		sm.register(TrackingNative.class, new TrackingNative());
		// The native call log provider is registered only when it reports that it is available.
		if (NativeCallLogProvider.Companion.isAvailable())
			sm.register(NativeCallLogProvider.class, new NativeCallLogProvider());
	}
}
