/*
 * Turns call, missed-call, message, voicemail, push and meeting-chat events into Android
 * notifications. NotificationFactory builds each one with channels from a ChannelManager, and
 * every notification goes out through one NotificationEmitter. onServiceCreated must run before
 * onServiceStarted: the first creates the emitter, the channel manager and the silent sound URI,
 * and the second clears leftovers, registers channels on Android O+, hooks push messages and
 * creates the image loader. Call, missed-call and message notifications are posted from the image
 * loader's avatar callback, with a generated bitmap as fallback. Per-conversation notification
 * types are kept in two maps so later cancel calls can find them, and onServiceStopped undoes the
 * push hook and drops listeners.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.filestorage.RecordingsMigrationWorker;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.data.push.ActionRequest;
import cz.dorvezo.libsoftphone.data.push.CustomTextMessage;
import cz.dorvezo.libsoftphone.data.push.NotificationRequest;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.chime.MeetingActivity;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.notification.ChimeNotificationHandler;
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelFactory;
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelIntent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.channel.ChannelInfo;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelFactory;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;
import cz.dorvezo.softphone.notification.impl.NotificationFactory.GroupParams;
import cz.dorvezo.softphone.notification.impl.NotificationIntentFactory.Intents;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Implements both the meeting-chat and the softphone handler interfaces, so a single instance owns
 * every notification shown through mEmitter and every channel defined through mChannelManager.
 */
public class CommonNotificationHandler extends ServiceManager.RuntimeService<Application.Service>
		implements ChimeNotificationHandler, SoftphoneNotificationHandler {

	/**
	 * Assigned in onServiceStarted, not onServiceCreated; the call, missed-call and message
	 * methods dereference it, so they need the service to have been started first.
	 */
	private ImageLoader mImageLoader;
	/**
	 * Pixel size of the generated fallback avatar bitmaps, read from the stream-icon dimension
	 * when the service starts.
	 */
	private int mNotificationIconSize;

	@Retention(RetentionPolicy.SOURCE)
	public @interface ActionType {}

	private static final Log LOG = new Log(CommonNotificationHandler.class);
	/**
	 * Maps a meeting-chat sender account id to the dynamic type of that sender's grouped
	 * notification. It is rebuilt on each chat notification on Android N+ and read by
	 * cancelAllChimeMessageNotifications.
	 */
	private final HashMap<String, NotificationEmitter.Type> mChimeMessageNotificationGroupsTypes = new HashMap<>();
	/**
	 * Maps a conversation stream key to the dynamic type of its per-conversation notification.
	 * showMessageEventNotification clears and refills it on Android N+, and the message cancel
	 * methods read it.
	 */
	private final HashMap<String, NotificationEmitter.Type> mMessageNotificationGroupsTypes = new HashMap<>();

	/**
	 * Each listener here is told about every notification the default emitter reports through
	 * onEmitted. Being a HashSet, adding the same listener twice keeps a single entry, and the
	 * call order between listeners is unspecified.
	 */
	private final Set<NotificationListener> mListeners = new HashSet<>();
	private NotificationEmitter mEmitter;
	private ChannelManager mChannelManager;
	private UrlCommandService mUrlCommandService;
	/**
	 * URI of the bundled empty.wav, built in onServiceCreated. It is used where a notification
	 * should carry a silent sound rather than none, as for push requests without their own sound
	 * and for the on-hold notice.
	 */
	private Uri mDummySound;

	/**
	 * Collects the context-created registration and the later push unregistration, so
	 * onServiceStopped undoes both with one dispose call.
	 */
	private final DisposableHolder mDisposableHolder = new DisposableHolder();
	/**
	 * Only CustomTextMessage pushes lead to a notification here; every other push type passes
	 * through this listener without effect.
	 */
	private final Listeners.OnPushMessageArrived mOnPushMessageArrived = push -> {
		if (push instanceof CustomTextMessage) {
			processNotificationRequest(((CustomTextMessage) push).getNotification());
		}
	};

	/**
	 * Uses the injected supplier when one was set. Otherwise it builds the default emitter, whose
	 * callback maps numeric ids back to NotificationType and passes each emitted notification to
	 * every registered listener.
	 */
	private NotificationEmitter createNotificationEmitter() {
		if (mEmitterFactory != null) {
			return mEmitterFactory.get();
		}
		return NotificationEmitter.create(this, new NotificationEmitter.Callback() {
			@Nullable
			@Override
			public NotificationEmitter.Type resolveType(int notificationObjectId) {
				return NotificationType.createFromId(notificationObjectId);
			}

			@Override
			public void onEmitted(NotificationEmitter.Type type, Notification notification) {
				mListeners.stream()
						.forEach(s -> s.onShown(type, notification));
			}
		});
	}
	/**
	 * Same pattern as the emitter: an injected supplier wins, otherwise the default manager is
	 * created for this service.
	 */
	private ChannelManager createChannelManager() {
		if (mChannelManagerFactory != null) {
			return mChannelManagerFactory.get();
		}
		return ChannelManager.create(this);
	}
	/**
	 * Unlike the other two factories, this one is called from onServiceStarted, so its supplier
	 * can still be set after creation up to start.
	 */
	private ImageLoader createImageLoader() {
		if (mImageLoaderFactory != null) {
			return mImageLoaderFactory.get();
		}
		return ImageLoader.create(this);
	}

	/**
	 * For custom notification emitter.
	 */
	public void setNotificationEmitterFactory(Supplier<NotificationEmitter> factory) {
		// Read only in onServiceCreated, so the supplier has to be set before that call to replace
		// the default emitter.
		mEmitterFactory =  factory;
	}
	/**
	 * For custom channel manager.
	 */
	public void setChannelManagerFactory(Supplier<ChannelManager> factory) {
		// Also read only in onServiceCreated; setting it later leaves the already created channel
		// manager in place.
		mChannelManagerFactory =  factory;
	}
	/**
	 * For custom image loader.
	 */
	public void setImageLoaderFactory(Supplier<ImageLoader> factory) {
		// Read in onServiceStarted when the image loader is created.
		mImageLoaderFactory =  factory;
	}

	/**
	 * Each supplier stays null unless its setter was called, and null selects the default
	 * create(this) path.
	 */
	private Supplier<NotificationEmitter> mEmitterFactory;
	private Supplier<ChannelManager> mChannelManagerFactory;
	private Supplier<ImageLoader> mImageLoaderFactory;

	/**
	 * Order matters: the emitter and channel manager built here are used right away by
	 * onServiceStarted for hideAll and for channel registration.
	 */
	@Override public void onServiceCreated() {
		mUrlCommandService = getService(UrlCommandService.class);
		mEmitter = createNotificationEmitter();
		mChannelManager = createChannelManager();
		mDummySound = Uri.parse(String.format(Locale.ROOT, "android.resource://%s/empty.wav", getPackageName()));
	}

	@Override public void onServiceStarted() {
		// Remove all notifications that may be left from previous application instances
		mEmitter.hideAll();
		// Notification channels exist only from Android O (API 26). The two persistent channel ids
		// are handed to the manager before the app's own channels are defined.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mChannelManager.addPersistentChannel("SDKForegroundServiceRepository");
			mChannelManager.addPersistentChannel(RecordingsMigrationWorker.NOTIFICATION_CHANNEL_ID);
			registerNotificationChannels();
		}

		// Listen to push messages once the context is created; unregister when disposed.
		mDisposableHolder.add(Application.instance().registerOnContextCreatedListener(() -> {
			Application.listeners.register(mOnPushMessageArrived);
			mDisposableHolder.add(Disposable.fromRunnable(() -> Application.listeners.unregister(mOnPushMessageArrived)));
		}));

		mImageLoader = createImageLoader();
		// Both values must be ready before any call, message or missed-call notification is
		// requested, because those paths read them inside their avatar callbacks.
		mNotificationIconSize = AndroidUtil.getDimension(R.dimen.dimen_stream_icon);
	}

	@Override public void addListener(@NonNull NotificationListener listener) {
		mListeners.add(listener);
	}

	@Override public void removeListener(@NonNull NotificationListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Builds a high-priority message notification from a push request. The action's app path is
	 * parsed into a URL command and turned into the content intent, a missing title or message
	 * stays null, and a missing sound falls back to the silent dummy sound.
	 */
	private void processNotificationRequest(NotificationRequest request) {
		if (request == null) {
			return;
		}
		// Optional.map turns a null result at any step into an empty Optional, so a request with
		// no action, or a path that yields no intent, leaves mainAction null.
		final Intent mainAction = request.getAction()
				.map(ActionRequest::getAppPath)
				.map(Uri::parse)
				.map(UrlCommandService.URLCommand::fromUri)
				.map(mUrlCommandService::createIntentForCommand)
				.orElse(null);

		final Notification notification = NotificationFactory.buildNotificationFromArgumentList(
				mChannelManager,
				new Intents(mainAction, null, null),
				request.getTitle().orElse(null),
				request.getMessage().orElse(null),
				null,
				null,
				null,
				0,
				request.getSound().map(Uri::parse).orElse(mDummySound),
				null,
				R.drawable.ic_notification_message,
				false,
				true,
				NotificationCompat.PRIORITY_HIGH,
				null,
				SoftphoneChannelIntent.Message,
				NotificationFactory.NO_COUNT,
				null,
				null
		);
		// Every push request is shown under the single MessageGeneral type rather than under a
		// type of its own.
		showNotificationType(NotificationType.MessageGeneral, notification);
	}

	/**
	 * Maps a call state to a notification. Ending states clear the call notifications and then
	 * show either the answered-elsewhere notice or a notice for another live call; Trying,
	 * Established and IncomingRinging build the ongoing or incoming notification; any other state
	 * shows nothing.
	 */
	@Override public void showNotificationForCallEvent(final CallEvent call, final Call.State callState) {
		final Context context = AndroidUtil.getContext();
		String text = context.getString(R.string.app_name);
		int smallIcon = R.drawable.ic_notification_call;
		NotificationType notificationType = NotificationType.CallInProgress;
		final StreamParty remote = call.getRemoteUser().toStreamParty();
		String remoteTransportUri = remote.getCurrentTransportUri();
		String bigText = "";
		ArrayList<NotificationCompat.Action> actions = null;
		final boolean autoCancel;
		int priority = NotificationCompat.PRIORITY_DEFAULT;
		boolean showNotification = false;
		Bundle extras = new Bundle();
		ChannelIntent channelIntent = SoftphoneChannelIntent.CallInProgress;
		PendingIntent fullscreenIntent = null;

		// When the Diversion header is present, it is appended to the big text with a bullet in
		// place of the account name.
		String phone = call.getAttribute("Diversion");
		String category = null;
		switch (callState) {
			// After the three call types are cancelled, the inner switch picks the follow-up. For
			// example, IncomingMissed ends in tryNotifyOtherCall, which may call this method again
			// for a call that is still live.
			case IncomingAnsweredElsewhere, IncomingMissed, IncomingRejected, Terminated, Error, Busy, Unauthorized, IncomingForwarded -> {
				cancelNotificationType(NotificationType.CallIncomingAnsweredElsewhere);
				cancelNotificationType(NotificationType.CallInProgress);
				cancelNotificationType(NotificationType.CallIncoming);
				switch (callState) {
					case IncomingAnsweredElsewhere -> showCallAnsweredElseWhereNotification(call);
					default -> tryNotifyOtherCall();
				}
				return;
			}
			// Outgoing calls are not auto-cancelled, and the Diversion value is shown here only
			// when the account-level diversion header setting is on. Established and ringing calls
			// show any non-empty Diversion value.
			case Trying -> {
				autoCancel = false;
				bigText = context.getString(R.string.notification_call_outgoing);
				if (!TextUtils.isEmpty(phone) && AccountUtil.isAccountLevelDiversionHeaderEnabled(call.getAccountId())) {
					bigText = AndroidUtil.getResources().getString(R.string.notification_bullet, bigText, phone);
				} else if (Utils.showAccountTitle()) {
					bigText = AndroidUtil.getResources().getString(R.string.notification_bullet, bigText, call.getAccountName());
				}
				text = NotificationIntentFactory.getCallNotificationTitle(call);
				actions = new ArrayList<>();
				actions.add(NotificationActionFactory.createHangupAction(context, call.getEventId()));
				showNotification = true;
			}
			// Establishing the call also cancels the CallIncoming type, because the ringing notice
			// is succeeded by the CallInProgress one.
			case Established -> {
				autoCancel = true;
				bigText = context.getString(R.string.notification_call_progress);
				if (!TextUtils.isEmpty(phone)) {
					bigText = AndroidUtil.getResources().getString(R.string.notification_bullet, bigText, phone);
				}
				else if(Utils.showAccountTitle()) {
					bigText = AndroidUtil.getResources().getString(R.string.notification_bullet, bigText, call.getAccountName());
				}
				text = NotificationIntentFactory.getCallNotificationTitle(call);
				actions = new ArrayList<>();
				actions.add(NotificationActionFactory.createHangupAction(context, call.getEventId()));
				cancelNotificationType(NotificationType.CallIncoming);
				showNotification = true;
			}
			// Ringing switches the type to CallIncoming and puts the call's event id into the
			// content intent's extras, which lets CallActivity tell which call was tapped.
			case IncomingRinging -> {
				autoCancel = true;
				int notificationStringRes = Instance.Calls.offersIncomingVideo(call) ? R.string.notification_call_incoming_video :
						R.string.notification_call_incoming;
				bigText = AndroidUtil.getResources().getString(notificationStringRes);
				if (!TextUtils.isEmpty(phone)) {
					bigText = AndroidUtil.getResources().getString(R.string.notification_bullet, bigText, phone);
				}
				else if(Utils.showAccountTitle()) {
					bigText = AndroidUtil.getResources().getString(R.string.notification_bullet, bigText, call.getAccountName());
				}
				text = NotificationIntentFactory.getCallNotificationTitle(call);
				notificationType = NotificationType.CallIncoming;
				actions = new ArrayList<>();
				final long eventId = call.getEventId();
				extras.putLong("eventId", eventId);
				// A video offer gets two answer actions, with and without video; otherwise there
				// is one answer action. Dismiss is added in both cases.
				if(Instance.Calls.offersIncomingVideo(call)) {
					actions.add(NotificationActionFactory.createAnswerVideoAction(context, eventId));
					actions.add(NotificationActionFactory.createAnswerNoVideoAction(context, eventId));
				} else {
					actions.add(NotificationActionFactory.createAnswerAction(context, eventId));
				}
				actions.add(NotificationActionFactory.createDismissAction(context, eventId));
				// High priority with the call category marks the incoming-call notification. Both are
				// passed through to NotificationFactory.
				priority = NotificationCompat.PRIORITY_HIGH;
				category = NotificationCompat.CATEGORY_CALL;
				// The full-screen intent and the CallIncoming channel are used only when
				// shouldShowNotificationForIncomingCall agrees. Otherwise the ringing notice stays
				// on the CallInProgress channel with no full-screen intent.
				if (shouldShowNotificationForIncomingCall()) {
					// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent
					// for the same call-activity intent. FLAG_IMMUTABLE gives the explicit
					// mutability that Android 12 targets require.
					fullscreenIntent = PendingIntent.getActivity(
							context,
							0,
							CallActivity.getCallActivityIntent(context),
							PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
					);

					channelIntent = SoftphoneChannelIntent.CallIncoming;
				}
				showNotification = true;
			}
			// Any state not listed above, such as an early or transitional state, produces no
			// notification and leaves existing ones as they are.
			default -> {
				showNotification = false;
				autoCancel = false;
			}
		}

		if(!showNotification) {
			return;
		}

		// The content intent opens CallActivity with ACTION_MAIN. Its extras hold the event id for
		// a ringing call and are empty for the other states.
		final Intents intents = new Intents(
			NotificationIntentFactory.getIntentForActivity(
					context,
					CallActivity.class,
					Intent.ACTION_MAIN
			).putExtras(extras),
			fullscreenIntent, null
		);

		// Effectively final copies, so the avatar callback lambda can capture the values that the
		// switch picked.
		final String finalText = text;
		final String finalBigText = bigText;
		final NotificationType finalNotificationType = notificationType;
		final ChannelIntent finalChannelIntent = channelIntent;
		final ArrayList<NotificationCompat.Action> finalActions = actions;
		final int finalPriority = priority;
		final String finalCategory = category;
		// The notification is posted from inside the loader callback, so it appears only once the
		// loader calls back with a bitmap or null.
		mImageLoader.loadNotificationAvatar(remote, false,
			notificationIcon -> {
				Bitmap notifBitmap;
				if (notificationIcon == null) {
					// When no avatar is found, a generated bitmap of mNotificationIconSize is made
					// from the transport URI captured earlier and the party's current one.
					notifBitmap = AvatarDrawable.getDefaultNotificationBitmap(remoteTransportUri, remote.getCurrentTransportUri(), mNotificationIconSize);
				} else {
					notifBitmap = notificationIcon;
				}
				// The call notification is ongoing and has no sound of its own.
				final boolean showOngoing = true;
				final Uri sound = null;

				// Only address-book contacts yield a lookup URI for NotificationFactory; parties
				// from other sources, or with no contact id, pass null.
				final String lookupUri = remote.contactId != null && remote.contactId.source == ContactSource.ADDRESS_BOOK
					? ContactsUtil.getLookupUri(remote.contactId.id)
					: null;

				showNotificationType(finalNotificationType,
						NotificationFactory.buildNotificationFromArgumentList(
								mChannelManager,
								intents,
								finalText,
								finalBigText,
								finalBigText,
								null,
								finalActions,
								0,
								sound,
								notifBitmap,
								smallIcon,
								showOngoing,
								autoCancel,
								finalPriority,
								finalCategory,
								finalChannelIntent,
								NotificationFactory.NO_COUNT,
								null,
								lookupUri
						));
			});
	}

	/**
	 * Decides whether the incoming-call notice gets a full-screen intent. It answers false on
	 * Android 9 (API 28) and older, when the app is in the foreground, in managed integration mode
	 * with a system-managed phone account present, or when CallUtil says the call screen should be
	 * shown.
	 */
	private boolean shouldShowNotificationForIncomingCall() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			// Not shown on Android 9 and older.
			return false;
		}

		if (!Utils.isAppInBackground()) {
			// Activity is in foreground, no need to show a notification.
			return false;
		}

		// Do not show if the system-managed dialer is responsible for handling call notification.
		final String callIntegrationMode = SoftphoneGuiContext.instance().callIntegrationMode.get();

		// Both conditions are needed: managed mode without a system-managed phone account still
		// falls through to the call-screen check below.
		if ("managed".equals(callIntegrationMode) &&
				TelecomUtil.findSystemManagedPhoneAccountHandle(this).isPresent()) {
			return false;
		}

		return !CallUtil.shouldShowCallScreen();
	}

	/**
	 * After a call ends, picks remaining calls to notify about by scanning the first member of
	 * each conference. Ringing calls are notified as they are found, and afterwards a Trying call
	 * is preferred over an Established one, keeping the last of each seen. Example: conferences
	 * [Established A, Trying B] show B as Trying; [Established A] alone shows A as Established.
	 */
	private void tryNotifyOtherCall() {
		if (Instance.Calls.getNonTerminalCount() > 0) {
			String[] conferenceIds = Instance.Calls.Conferences.list();
			CallEvent activeCall = null;
			CallEvent onHoldCall = null;
			for (String conferenceId : conferenceIds) {
				// Conferences with no members are skipped, and a conference's state is taken from
				// its first member only.
				CallEvent[] members = Instance.Calls.Conferences.getCalls(conferenceId);
				if (members.length == 0)
					continue;

				final Call.State state = Instance.Calls.getState(members[0]);
				// A conference whose call is already terminal is skipped; the scan goes on to the
				// live calls after it.
				if (state.isTerminal()) {
					continue;
				}
				if (state == Call.State.IncomingRinging) {
					showNotificationForCallEvent(members[0], state);
				} else if (state == Call.State.Established) {
					onHoldCall = members[0];
				} else if (state == Call.State.Trying) {
					activeCall = members[0];
				}
			}
			if (activeCall != null) {
				showNotificationForCallEvent(activeCall, Call.State.Trying);
			} else if (onHoldCall != null) {
				showNotificationForCallEvent(onHoldCall, Call.State.Established);
			}
		}
	}

	/**
	 * Posts a summary under MissedCall and, on Android N+, one grouped child per call. Below N the
	 * summary carries a count text from the badge service and no children are posted. An empty
	 * list posts nothing at all.
	 */
	@Override
	public void showMissedCallsNotification(@NonNull Context context, @NonNull List<CallEvent> calls) {
		if (calls.isEmpty()) {
			return;
		}

		NotificationType notificationType = NotificationType.MissedCall;
		Intents intents = new Intents(
				NotificationIntentFactory.getIntentForActivity(context, HomeActivity.class,
						"cz.dorvezo.softphone.MISSED_CALL"),
				null,
				NotificationActionFactory.createReadMissedCallIntent(context, notificationType)
		);

		String message = null;
		ChannelIntent channelIntent = SoftphoneChannelIntent.CallMissed;
		// The summary passes no second value and true; each child below passes its timestamp
		// string and false under the same group name.
		GroupParams groupParams = new GroupParams(MISSED_CALLS_GROUP_NAME, null,true);
		NotificationCompat.InboxStyle messageStyle = new NotificationCompat.InboxStyle();
		// InboxStyle grouping of children is used from Android N (API 24).
		final boolean useInboxStyleGrouping = 	Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

		if (!useInboxStyleGrouping) {
			// The count comes from the Calls badge rather than from the list size; for example, a
			// badge of 3 picks the plural form for three missed calls.
			int unreadCount = SDKServices.get(BadgeService.class).getBadgeCount(BadgeService.Channel.Calls);
			message = context.getResources().getQuantityString(R.plurals.lbl_missed_calls, unreadCount, unreadCount);
		}

		Notification notification = NotificationFactory.buildNotificationFromArgumentList(mChannelManager, intents,
				context.getString(R.string.app_name),
				message,
				context.getString(R.string.app_name),
				messageStyle,
				null,
				NotificationCompat.DEFAULT_ALL,
				null, null, R.drawable.ic_notification_call_missed, false, true,
				NotificationCompat.PRIORITY_DEFAULT,
				null,
				channelIntent,
				NotificationFactory.NO_COUNT,
				groupParams,
				null);
		showNotificationType(NotificationType.MissedCall, notification);

		if (!useInboxStyleGrouping) {
			return;
		}

		// Each child gets a dynamic type keyed by its call's event id, and its read intent and
		// both actions carry that same type.
		calls.stream().forEach((call) -> {
			String title = MessageUtil.getEventAddress(call);
			// requireNonNull throws NullPointerException for a call without a remote user or
			// transport URI, which ends the forEach before the remaining calls are posted.
			String transportUri = Objects.requireNonNull(Objects.requireNonNull(call.getRemoteUser()).getTransportUri());
			StreamParty remote = call.getRemoteUser().toStreamParty();
			NotificationEmitter.Type type = NotificationType.createDynamic(String.valueOf(call.getEventId()));
			Intents callIntents = new Intents(
					NotificationIntentFactory.getIntentForActivity(context, HomeActivity.class,
							"cz.dorvezo.softphone.MISSED_CALL"),
					null,
					NotificationActionFactory.createReadMissedCallIntent(context, type)
			);
			GroupParams callGroupParams = new GroupParams(MISSED_CALLS_GROUP_NAME, String.valueOf(call.getTimestamp().value), false);
			ArrayList<NotificationCompat.Action> callActions = new ArrayList<>();
			// Call back wraps an intent for the party's transport URI, and Send message wraps the
			// conversation intent for the single stream with this party; both go through the
			// dispatcher activity with the child's type.
			callActions.add(NotificationActionFactory.createReadMissedCallAction(context, context.getString(R.string.call_back), type,
					new NotificationActionsDispatcherActivity.ActionIntent.ActivityIntent(NotificationIntentFactory.getCallBackIntent(context, transportUri))));
			callActions.add(NotificationActionFactory.createReadMissedCallAction(context, context.getString(R.string.send_message), type,
					new NotificationActionsDispatcherActivity.ActionIntent.ActivityIntent(NotificationIntentFactory.getConversationIntent(context, EventStream.getSingle(remote, true).key))));

			String callText = context.getString(R.string.missed_call);
			String callTicker = context.getString(R.string.app_name);
			mImageLoader.loadNotificationAvatar(remote, false, (notificationIcon) -> {
						Bitmap notifBitmap;
						if (notificationIcon == null) {
							notifBitmap = AvatarDrawable.getDefaultNotificationBitmap(transportUri, transportUri, mNotificationIconSize);
						} else {
							notifBitmap = notificationIcon;
						}

						Notification callNotification = NotificationFactory.buildNotificationFromArgumentList(mChannelManager, callIntents,
								title,
								callText,
								callTicker,
								null,
								callActions,
								NotificationCompat.DEFAULT_ALL,
								null, notifBitmap, R.drawable.ic_notification_call_missed, false, true,
								NotificationCompat.PRIORITY_DEFAULT,
								null,
								channelIntent,
								NotificationFactory.NO_COUNT,
								callGroupParams,
								null);
						showNotificationType(type, callNotification);
					}
			);
		});
	}

	/**
	 * Skips streams whose notify attribute is false; a missing attribute counts as true. It builds
	 * one summary inbox over all unread messages and, on Android N+, one notification per stream
	 * key. With a single unread conversation on N+, only the per-conversation notification is
	 * posted; otherwise the summary follows under the given type.
	 */
	@Override public void showMessageEventNotification(MessageEvent event, UnreadMessagesInfo messagesInfo, NotificationEmitter.Type type) {
		if (!Types.toBool(event.getStream().getAttribute("notify"), true)) {
			return;
		}

		final Context context = AndroidUtil.getContext();
		String accountId = event.getAccountId();
		final NotificationCompat.InboxStyle messageStyleWithSenders = new NotificationCompat.InboxStyle();
		final StreamParty remoteSingle = event.getRemoteUser(0).toStreamParty();
		String transportUri = remoteSingle.getCurrentTransportUri();
		// More than one conversation selects summary mode, with the app name as title; for
		// example, 5 unread messages across 2 conversations format lbl_msg_conversation with 5 and
		// 2.
		boolean isSummaryText = messagesInfo.getConversationCount() > 1;
		String title;
		String text;

		final int unreadMessagesCount = messagesInfo.getUnreadMessageList().size();
		if (!isSummaryText) {
			title = MessageUtil.getChatName(event.getStream());
			// On Android 6 (API 23) and older, even a single conversation is titled with the app
			// name and handled in summary mode.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				title = AndroidUtil.getResources().getString(R.string.app_name);
				isSummaryText = true;
			}

			text = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, unreadMessagesCount, unreadMessagesCount);
		} else {
			title = AndroidUtil.getResources().getString(R.string.app_name);
			text = AndroidUtil.getResources().getString(R.string.lbl_msg_conversation, unreadMessagesCount, messagesInfo.getConversationCount());
		}

		final Intent conversationIntent = NotificationIntentFactory.getConversationIntent(context, messagesInfo.isOnlyOneConversationUnread());
		final ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

		// MessageAutoHide notifications get no actions and no default sound. The others get
		// mark-read over every unread stream key, plus reply for a single conversation, with the
		// stream key put on the intent, or view for several.
		final boolean canBeUpdated = type != NotificationType.MessageAutoHide;
		if (canBeUpdated) {
			ArrayList<String> streamKeys = new ArrayList<>();
			for (MessageEvent messageEvent : messagesInfo.getUnreadMessageList()) {
				streamKeys.add(messageEvent.getStreamKey());
			}
			actions.add(NotificationActionFactory.createMarkReadAction(context, streamKeys, type));
			if (messagesInfo.isOnlyOneConversationUnread()) {
				conversationIntent.putExtra("streamKey", event.getStreamKey());
				actions.add(NotificationActionFactory.createReplyAction(context, conversationIntent, event.getStreamKey(), type));
			} else {
				actions.add(NotificationActionFactory.createMessageViewAction(conversationIntent));
			}
		}
		final int defaults = canBeUpdated ? NotificationCompat.DEFAULT_SOUND : 0;
		final boolean useVibration = Types.toBool(event.getStream().getAttribute("vibrate"), true);
		// Build per-conversation inbox groups and the summary inbox lines
		Map<String, NotificationGroup> uniqueSenders = new LinkedHashMap<>();
		// For each unread message, its attachments are collected first. On N+, a group per stream
		// key is created at the first message seen, using that message's content as group text,
		// and later messages raise its count. Every message adds lines both to its group style and
		// to the summary style.
		final List<MessageEvent> sortedEvents = messagesInfo.getUnreadMessageList();
		int styleDetailCount = sortedEvents.size();
		for (MessageEvent sortedEvent : sortedEvents) {
			List<EventAttachment> attachmentImageList = null;
			boolean hasAttachments = sortedEvent.getAttachmentCount() > 0;

			if (hasAttachments) {
				int count = sortedEvent.getAttachmentCount();
				attachmentImageList = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					attachmentImageList.add(sortedEvent.getAttachmentAt(i));
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				NotificationCompat.InboxStyle style;
				String message = MessageUtil.getAbbreviatedMessage(sortedEvent, false);
				String streamKey = sortedEvent.getStreamKey();
				String chatName = MessageUtil.getChatName(sortedEvent.getStream());
				if (!uniqueSenders.containsKey(streamKey)) {
					StreamParty groupRemoteSingle = sortedEvent.getRemoteUser(0).toStreamParty();
					style = new NotificationCompat.InboxStyle();
					// The first line of the built content is kept as the group's short text.
					String groupText = NotificationFactory.buildContentStringForMessage(message, attachmentImageList, true).get(0);
					uniqueSenders.put(streamKey, new NotificationGroup(style, chatName, groupText, streamKey, groupRemoteSingle));
				} else {
					NotificationGroup group = uniqueSenders.get(streamKey);
					group.incrementCount();
					style = group.getStyle();
				}
				// The detail flag is true whenever more than one unread message exists overall,
				// not per conversation.
				List<String> styleContentString = NotificationFactory.buildContentStringForMessage(message, attachmentImageList, styleDetailCount > 1);
				for (String line : styleContentString) {
					style.addLine(line);
				}
			}
			// Summary lines are abbreviated according to isSummaryText, so they can differ from
			// the group lines built above for the same message.
			String message = MessageUtil.getAbbreviatedMessage(sortedEvent, isSummaryText);
			List<String> styleContentString = NotificationFactory.buildContentStringForMessage(message, attachmentImageList, styleDetailCount > 1);
			for (String line : styleContentString) {
				messageStyleWithSenders.addLine(line);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Because the map is reset here, it afterwards holds only the conversations in the
			// current unread list; earlier keys that are no longer unread drop out of
			// cancelMessageNotification's reach.
			mMessageNotificationGroupsTypes.clear();
			for (Map.Entry<String, NotificationGroup> entry : uniqueSenders.entrySet()) {
				NotificationGroup group = entry.getValue();
				NotificationEmitter.Type groupedNotificationType = NotificationType.createDynamic(group.getStreamKey());
				mMessageNotificationGroupsTypes.put(group.getStreamKey(), groupedNotificationType);
				String groupTitle = group.getTitle();
				String groupText = group.getText();
				String groupTicker = group.getText();
				NotificationCompat.InboxStyle style = group.getStyle();
				ArrayList<NotificationCompat.Action> groupActions = new ArrayList<>();
				Intents intents = new Intents(
						NotificationIntentFactory.getConversationIntent(context, group.getStreamKey()),
						null, null);
				ArrayList<String> streamKeys = new ArrayList<>();
				streamKeys.add(group.getStreamKey());
				groupActions.add(NotificationActionFactory.createMarkReadAction(context, streamKeys, groupedNotificationType));
				// Reply uses this group's own conversation intent and type, so replying from a
				// grouped notice targets that conversation alone.
				groupActions.add(NotificationActionFactory.createReplyAction(context, intents.contentIntent, group.getStreamKey(), groupedNotificationType));
				GroupParams groupParam = new GroupParams(MESSAGE_GROUP_NAME, null, false);
				// The lookup URI comes from this group's party, so each conversation links its own contact.
				final StreamParty groupParty = group.getStreamParty();
				final String lookupUri = groupParty.contactId != null && groupParty.contactId.source == ContactSource.ADDRESS_BOOK
					? ContactsUtil.getLookupUri(groupParty.contactId.id)
					: null;
				mImageLoader.loadNotificationAvatar(group.getStreamParty(), false,
					notificationIcon -> {
						Bitmap notifBitmap;
						if (notificationIcon == null) {
							notifBitmap = AvatarDrawable.getDefaultNotificationBitmap(group.getStreamParty().displayName, group.getStreamParty().getCurrentTransportUri(), mNotificationIconSize);
						} else {
							notifBitmap = notificationIcon;
						}
						// Per-conversation notices go through showMessageNotification, so the
						// account's preview mode applies to them too; they use low priority and no
						// explicit sound URI.
						showMessageNotification(accountId, intents, groupTitle, groupText, groupTicker, style,
								groupActions, NotificationCompat.PRIORITY_LOW, null, groupedNotificationType,
								notifBitmap, R.drawable.ic_notification_message, false,
								true, defaults, null, NotificationCompat.CATEGORY_MESSAGE,
								SoftphoneChannelIntent.Message, NotificationFactory.NO_COUNT, groupParam, lookupUri);
					}
				);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && messagesInfo.isOnlyOneConversationUnread()) {
			//If we are inserting conversations values for this particular stream, we don't want
			// a summary because we have inserted the content as an inbox
			return;
		}
		// From here the summary is built for several conversations, or for any count below Android
		// N.
		messageStyleWithSenders.setSummaryText(text);
		final String soundResource = Types.toString(event.getStream().getAttribute("notification"));
		// A per-stream sound is applied only below Android O; from O onwards the sound comes from
		// the notification channel, so null is passed.
		final Uri defaultSound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || soundResource == null ? null : Uri.parse(soundResource);

		final Intents intents = new Intents(conversationIntent, null, null);
		final String finalTitle = title;

		int priority = NotificationCompat.PRIORITY_LOW;

		// The summary's count is the total number of unread messages, not the number of
		// conversations.
		int number = messagesInfo.getUnreadMessageList().size();
		// True marks this as the group summary over the per-conversation notices posted above.
		GroupParams groupParam = new GroupParams(MESSAGE_GROUP_NAME, null, true);
		final String lookupUri = remoteSingle.contactId != null && remoteSingle.contactId.source == ContactSource.ADDRESS_BOOK
			? ContactsUtil.getLookupUri(remoteSingle.contactId.id)
			: null;
		mImageLoader.loadNotificationAvatar(remoteSingle, false,
				notificationIcon -> {
					Bitmap notifBitmap;
					if (notificationIcon == null) {
						notifBitmap = AvatarDrawable.getDefaultNotificationBitmap(transportUri, remoteSingle.getCurrentTransportUri(), mNotificationIconSize);
					} else {
						notifBitmap = notificationIcon;
					}
					showMessageNotification(accountId, intents, finalTitle, text, text, messageStyleWithSenders,
							actions, priority, defaultSound, type, notifBitmap, R.drawable.ic_notification_message, false,
							true, defaults, null, NotificationCompat.CATEGORY_MESSAGE,
							SoftphoneChannelIntent.Message, number, groupParam, lookupUri);
				});
	}

	@Override public void showPushCallNotification(@NonNull String message) {
		showPushCallNotificationWithStyle(message, null);
	}

	/**
	 * Push call notices use the Push type and the CallPush channel, open the home activity with no
	 * action, and may carry a style.
	 */
	@Override public void showPushCallNotificationWithStyle(@NonNull String message, @Nullable NotificationCompat.Style style) {
		showNotificationPointingToHomeActivity(
				message,
				NotificationType.Push,
				SoftphoneChannelIntent.CallPush,
				null,
				style
		);
	}

	/**
	 * A selector that maps to no account drops the alert. Answered-elsewhere alerts need the
	 * account's setting; missed-call alerts are handed to the library as XML; any other type is
	 * shown as a push call notice with big text.
	 */
	@Override public void tryShowNotificationForPushAlert(@NonNull PushAlert pushAlert) {
		String accountId = null;
		final String selector = pushAlert.getSelector();
		if (selector != null) {
			accountId = Instance.Registration.getAccountIdForSelector(selector);
			if (accountId == null) {
				LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");
				return;
			}
		}

		switch (pushAlert.getType()) {
			case CALL_ANSWERED_ELSEWHERE:
				// Without a selector, accountId stays null, so an answered-elsewhere alert is
				// never shown in that case.
				final boolean isAccountNotifyCallAnsweredElse = accountId != null && AccountUtil.isNotifyCallAnsweredElsewhereEnabled(accountId);
				if (isAccountNotifyCallAnsweredElse) {
					showNotificationPointingToHomeActivity(
							pushAlert.getMessage(),
							NotificationType.CallIncomingAnsweredElsewhere,
							SoftphoneChannelIntent.CallIncoming,
							"cz.dorvezo.softphone.MISSED_CALL",
							new NotificationCompat.BigTextStyle().bigText(pushAlert.getMessage())
					);
				}
				break;
			case CALL_MISSED:
				// A high-priority missed-call push is handled with the repost option.
				final boolean repost = pushAlert.getPriority() == RemoteMessage.PRIORITY_HIGH;
				Instance.Notifications.Push.handle(Xml.toXml("pushMessage", pushAlert.getData()), repost);
				break;
			default:
				showPushCallNotificationWithStyle(pushAlert.getMessage(), new NotificationCompat.BigTextStyle().bigText(pushAlert.getMessage()));
				break;
		}
	}

	/**
	 * Bypasses showNotificationType but reaches the same emitter.
	 */
	@Override public void showSimpleNotificationWithText(@NonNull Context context, @NonNull NotificationEmitter.Type type, @NonNull String message, @DrawableRes int appIcon) {
		Notification notification = NotificationFactory.buildNotificationPointingToHomeActivity(context, mChannelManager, message, appIcon);
		mEmitter.show(type, notification);
	}

	/**
	 * Reads the setting with a null account id rather than the call's account. Known contacts are
	 * named by display name, others by their transport URI.
	 */
	private void showCallAnsweredElseWhereNotification(final CallEvent event) {
		if (AccountUtil.isNotifyCallAnsweredElsewhereEnabled(null)) {
			String text;
			StreamParty remote = event.getRemoteUser().toStreamParty();
			final String identity;
			if (remote.contactId != null) {
				identity = remote.displayName;
			} else {
				identity = remote.getCurrentTransportUri();
			}

			text = AndroidUtil.getResources().getString(R.string.incoming_call_answered_elsewhere, identity);

			showNotificationPointingToHomeActivity(
					text,
					NotificationType.CallIncomingAnsweredElsewhere,
					SoftphoneChannelIntent.CallIncoming,
					"cz.dorvezo.softphone.MISSED_CALL",
					new NotificationCompat.BigTextStyle().bigText(text)
			);
		}
	}

	/**
	 * Shared builder for app-level notices: it opens the home activity with the optional action,
	 * uses the app name as title and the app icon as both large and small icon, sets DEFAULT_ALL
	 * and does not auto-cancel.
	 */
	private void showNotificationPointingToHomeActivity(
			@NonNull String message,
			@NonNull NotificationEmitter.Type type,
			@NonNull ChannelIntent channelIntent,
			@Nullable String action,
			@Nullable NotificationCompat.Style style
	) {
		Intents intents = new Intents(
				NotificationIntentFactory.getIntentForActivity(
						AndroidUtil.getContext(),
						HomeActivity.class, action
				),
				null, null);
		final String title = AndroidUtil.getResources().getString(R.string.app_name);
		int pushServiceIcon = R.drawable.icon_notification;
		final Bitmap windowIcon = AndroidUtil.getBitmap(pushServiceIcon);
		final Uri sound = null;

		showNotificationType(
				type,
				NotificationFactory.buildNotificationFromArgumentList(
						mChannelManager,
						intents,
						title,
						message,
						message,
						style,
						null,
						NotificationCompat.DEFAULT_ALL,
						sound,
						windowIcon,
						pushServiceIcon,
						false,
						false,
						NotificationCompat.PRIORITY_DEFAULT,
						null,
						channelIntent,
						NotificationFactory.NO_COUNT,
						null,
						null
				)
		);
	}

	/**
	 * A null record or zero new messages cancels the voicemail notice; otherwise it is rebuilt
	 * with the new-message count as its number, for example 2 new and 5 old giving a count of 2.
	 */
	@Override public void updateVoicemailNotification(@NonNull AccountXml account, @Nullable Voicemail.Record record) {
		if (record == null || record.newMessages == 0) {
			// No record or no new voicemails
			cancelNotificationType(NotificationType.Voicemail);
			return;
		}

		Intents intents = new Intents(
				NotificationIntentFactory.getIntentForActivity(
						AndroidUtil.getContext(),
						HomeActivity.class, null
				),
				null, null);
		final String title = AndroidUtil.getResources().getString(R.string.app_name);
		final String text = AndroidUtil.getResources().getString(
				R.string.voice_mail_notification,
				account.getString("title"),
				record.newMessages,
				record.oldMessages
		);
		final Uri sound = null;

		Notification notification = NotificationFactory.buildNotificationFromArgumentList(
				mChannelManager,
				intents,
				title,
				text,
				text,
				new NotificationCompat.BigTextStyle().bigText(text),
				null,
				0,
				sound,
				null,
				R.drawable.ic_voicemail_black_36dp,
				false,
				true,
				NotificationCompat.PRIORITY_DEFAULT,
				null,
				SoftphoneChannelIntent.VoiceMail,
				record.newMessages,
				null,
				null
		);
		showNotificationType(NotificationType.Voicemail, notification);
	}

	/**
	 * Shows a high-priority notice that the call was put on hold. It carries the silent dummy
	 * sound, is not auto-cancelled and opens CallActivity.
	 */
	@Override public void showCallOnHoldNotification() {
		Intents intents = new Intents(
				NotificationIntentFactory.getIntentForActivity(
						AndroidUtil.getContext(),
						CallActivity.class,
						Intent.ACTION_MAIN
				),
				null, null);

		final String windowTitle = AndroidUtil.getResources().getString(R.string.app_name);
		Bitmap windowIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
		final String windowText = AndroidUtil.getResources().getString(R.string.on_hold_automatically);
		final Uri sound = mDummySound;

		Notification notification = NotificationFactory.buildNotificationFromArgumentList(
				mChannelManager,
				intents,
				windowTitle,
				windowText,
				windowText,
				null,
				null,
				0,
				sound,
				windowIcon,
				R.drawable.ic_notification_call,
				false,
				false,
				NotificationCompat.PRIORITY_HIGH,
				null,
				SoftphoneChannelIntent.CallInProgress,
				NotificationFactory.NO_COUNT,
				null,
				null
		);
		showNotificationType(NotificationType.CallPutOnHold, notification);
	}

	/**
	 * Applies the account's preview mode before building. "none" hides title and avatar, switches
	 * to MessageGeneral and then falls through to "sender". "sender" swaps text and style for a
	 * generic messages-received line and keeps only mark-read and view; "full" or any other value
	 * leaves everything as passed.
	 */
	private void showMessageNotification(String accountId,
			Intents intents,
			String windowTitle,
			String windowText,
			String windowTickerText,
			NotificationCompat.Style style,
			ArrayList<NotificationCompat.Action> actions,
			int priority,
			Uri defaultSound,
			NotificationEmitter.Type type,
			Bitmap avatar,
			int icon,
			boolean ongoing,
			boolean autoCancel,
			int defaults,
			PendingIntent fullscreenIntent,
			String category,
			ChannelIntent channelIntent,
			int number,
			GroupParams groupParams,
			String lookupUri
	) {
		String messagePreview = AccountUtil.getMessagePreviewMode(accountId);
		switch (messagePreview) {
			case "none":
				type = NotificationType.MessageGeneral;
				windowTitle = null;
				windowText = AndroidUtil.getResources().getString(R.string.messages_received);
				avatar = null;
				// Fall through
			case "sender":
				windowText = AndroidUtil.getResources().getString(R.string.messages_received);
				style = new NotificationCompat.InboxStyle().addLine(AndroidUtil.getResources().getString(R.string.messages_received));
				NotificationCompat.Action view = null;
				NotificationCompat.Action markRead = null;
				// Actions are recognized by the ACTION_TYPE_EXTRA string in their extras. Any
				// action that is neither view nor mark-read, or has no type, is dropped.
				if (actions != null) {
					for (NotificationCompat.Action action : actions) {
						String actionType = action.getExtras().getString(NotificationActionFactory.ACTION_TYPE_EXTRA);
						if (actionType == null) {
							continue;
						}
						switch (actionType) {
							case NotificationActionFactory.ACTION_VIEW:
								view = action;
							break;
							case NotificationActionFactory.ACTION_MARK_READ:
								markRead = action;
							break;
						}
					}
					// The caller's list is cleared and refilled in place, so that same list object
					// holds the reduced set afterwards.
					actions.clear();
					if (markRead != null) {
						actions.add(markRead);
					}
					if (view == null) {
						// When no view action was passed, one is made from the content intent;
						// requireNonNull throws if intents is null at this point.
						actions.add(NotificationActionFactory.createMessageViewAction(Objects.requireNonNull(intents).contentIntent));
					} else {
						actions.add(view);
					}
				}
			break;
			case "full":
			default:
		}

		showNotificationType(type, NotificationFactory.buildNotificationFromArgumentList(
				mChannelManager,
				intents,
				windowTitle,
				windowText,
				windowTickerText,
				style,
				actions,
				defaults,
				defaultSound,
				avatar,
				icon,
				ongoing,
				autoCancel,
				priority,
				category,
				channelIntent,
				number,
				groupParams,
				lookupUri
		));
	}

	/**
	 * Cancels one conversation's notice by stream key, and when the last tracked conversation
	 * goes, the general and auto-hide notices go too. Unknown keys do nothing.
	 */
	@Override public void cancelMessageNotification(@NonNull String key) {
		NotificationEmitter.Type notificationType = mMessageNotificationGroupsTypes.get(key);
		if (notificationType != null) {
			mMessageNotificationGroupsTypes.remove(key);
			cancelNotificationType(notificationType);
			if (mMessageNotificationGroupsTypes.isEmpty()) {
				cancelNotificationType(NotificationType.MessageGeneral);
				cancelNotificationType(NotificationType.MessageAutoHide);
			}
		}
	}

	/**
	 * The map is not cleared here, so its entries stay until the next message notification resets
	 * it or cancelMessageNotification removes them.
	 */
	@Override public void cancelAllMessageNotifications() {
		for (NotificationEmitter.Type type : mMessageNotificationGroupsTypes.values()) {
			cancelNotificationType(type);
		}
		cancelNotificationType(NotificationType.MessageGeneral);
		cancelNotificationType(NotificationType.MessageAutoHide);
	}

	/**
	 * Disposing first removes the push listener before listeners are cleared and the running call
	 * notice is hidden.
	 */
	@Override public void onServiceStopped() {
		mDisposableHolder.dispose();
		mListeners.clear();
		cancelRunningNotifications();
	}

	/** Cancel the call-in-progress notification left running by the application */
	private void cancelRunningNotifications() {
		// Only the CallInProgress type is hidden; a notice shown as CallIncoming is left as it is.
		mEmitter.hide(NotificationType.CallInProgress);
	}

	@Override
	public Notification createStatusNotification(@NonNull Context context,
								   @Nullable String text,
								   @DrawableRes int iconResId,
								   int priority,
								   boolean addExitAction) {
		return NotificationFactory.createStatusNotification(context, text, iconResId, priority, addExitAction);
	}

	/**
	 * Groups meeting-chat messages by sender account id and, on Android N+, posts one notice per
	 * sender. With a single sender on N+ it stops there; otherwise a summary follows under the
	 * given type with the total count.
	 */
	@Override public void showChimeChatMessageNotification(List<ChimeChatMessage> chimeChatMessageList, String title, NotificationEmitter.Type type) {
		final Context context = AndroidUtil.getContext();
		NotificationCompat.InboxStyle messageStyleWithSenders = new NotificationCompat.InboxStyle();
		Intents intents = new Intents(
				NotificationIntentFactory.getIntentForActivity(
						context,
						MeetingActivity.class,
						"cz.dorvezo.softphone.CHIME_MESSAGE"
				),
				null, null);

		Map<String, NotificationGroup> uniqueSenders = new LinkedHashMap<>();
		for (ChimeChatMessage chimeChatMessage : chimeChatMessageList) {
			String accountId = chimeChatMessage.getSenderAccountId();
			String displayName = chimeChatMessage.getDisplayName();
			final String abbreviatedMessage = MessageUtil.getAbbreviatedMessage(displayName, chimeChatMessage.getContent());
			NotificationCompat.InboxStyle style;
			if (!uniqueSenders.containsKey(accountId)) {
				style = new NotificationCompat.InboxStyle();
				uniqueSenders.put(accountId, new NotificationGroup(style, displayName, abbreviatedMessage, accountId, null));
			} else {
				NotificationGroup group = uniqueSenders.get(accountId);
				group.incrementCount();
				style = group.getStyle();
			}
			style.addLine(abbreviatedMessage);
			messageStyleWithSenders.addLine(abbreviatedMessage);
		}
		int numberOfMessage = chimeChatMessageList.size();
		String text;
		if (uniqueSenders.size() > 1) {
			text = AndroidUtil.getResources().getString(R.string.chime_meeting_msg_conversation, numberOfMessage, uniqueSenders.size());
		} else {
			// An empty list also reaches this branch, since it has zero senders, and get(0) then
			// throws IndexOutOfBoundsException.
			title = chimeChatMessageList.get(0).getDisplayName();
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				title = AndroidUtil.getResources().getString(R.string.app_name);
			}
			// With one sender, the title becomes that sender's name, except on Android 6 and
			// older, where it is the app name; for example, 3 messages pick the plural form for
			// three.
			text = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, numberOfMessage, numberOfMessage);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mChimeMessageNotificationGroupsTypes.clear();
			for (Map.Entry<String, NotificationGroup> entry : uniqueSenders.entrySet()) {
				NotificationGroup group = entry.getValue();
				NotificationEmitter.Type groupedNotificationType = NotificationType.createDynamic(group.getStreamKey());
				mChimeMessageNotificationGroupsTypes.put(group.getStreamKey(), groupedNotificationType);
				ArrayList<NotificationCompat.Action> groupActions = new ArrayList<>();
				// The avatar here is always a generated bitmap from the sender name and account
				// id; the image loader is not used.
				Bitmap notifBitmap = AvatarDrawable.getDefaultNotificationBitmap(group.getTitle(), group.getStreamKey(), mNotificationIconSize);
				GroupParams groupParam = new GroupParams(ChimeNotificationHandler.Companion.getCHIME_MESSAGE_GROUP_NAME(), null, false);
				showNotificationType(groupedNotificationType, NotificationFactory.buildNotificationFromArgumentList(
						mChannelManager,
						intents,
						group.getTitle(),
						group.getText(),
						group.getText(),
						group.getStyle(),
						groupActions,
						NotificationCompat.DEFAULT_ALL,
						null,
						notifBitmap,
						R.drawable.ic_notification_message,
						false,
						true,
						NotificationCompat.PRIORITY_DEFAULT,
						NotificationCompat.CATEGORY_MESSAGE,
						ChimeChannelIntent.Message,
						NotificationFactory.NO_COUNT,
						groupParam,
						null)
				);

			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uniqueSenders.size() == 1) {
			//If we are inserting conversations values for this particular chat message, we don't want
			//a summary because we have inserted the content as an inbox
			return;
		}
		messageStyleWithSenders.setSummaryText(text);
		int number = chimeChatMessageList.size();
		GroupParams groupParam = new GroupParams(ChimeNotificationHandler.Companion.getCHIME_MESSAGE_GROUP_NAME(), null,true);
		showNotificationType(type, NotificationFactory.buildNotificationFromArgumentList(
				mChannelManager,
				intents,
				title,
				text,
				text,
				messageStyleWithSenders,
				null,
				NotificationCompat.DEFAULT_ALL,
				null,
				null,
				R.drawable.ic_notification_message,
				false,
				true,
				NotificationCompat.PRIORITY_DEFAULT,
				NotificationCompat.CATEGORY_MESSAGE,
				ChimeChannelIntent.Message,
				number,
				groupParam,
				null)
		);
	}

	@Override public void cancelAllChimeMessageNotifications() {
		// Like the message variant, this leaves the map filled until the next chat notification
		// clears it.
		for (NotificationEmitter.Type type : mChimeMessageNotificationGroupsTypes.values()) {
			cancelNotificationType(type);
		}
		cancelNotificationType(NotificationType.Chime);
	}

	/**
	 * Single funnel to the emitter for notifications built in this class.
	 */
	private void showNotificationType(NotificationEmitter.Type type, Notification notification) {
		mEmitter.show(type, notification);
	}

	/**
	 * Cancels notification shown as given {@code type}.
	 */
	@Override
	public void cancelNotificationType(NotificationEmitter.Type type) {
		mEmitter.hide(type);
	}

	@Override
	public void cancelAllNotifications() {
		mEmitter.hideAll();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Notification Channels                                                                   //
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override public void updateNotificationAttributes() {
		// Below Android O there are no channels to update. From O on, the Message channel is
		// rewritten using the default account's text tone.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		mChannelManager.edit(editor -> editor.updateChannel(SoftphoneChannelIntent.Message, getMessageChannelInfo()));
	}
	
	/**
	 * Maps the default account's text tone to channel info. A null tone or "default" uses the
	 * system default notification sound, "silent" gives a silent channel, and any other resource
	 * is parsed as a sound URI.
	 */
	private static ChannelInfo getMessageChannelInfo() {
		String accountId = Instance.Registration.getDefaultAccountId();
		RingtoneItem currentTone = RingtoneHandler.getInstance().getCurrentTextTone(accountId);
		if (currentTone == null || currentTone.getResource().equals("default")) {
			return SoftphoneChannelFactory.message(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		else if (currentTone.getResource().equals("silent")) {
			return SoftphoneChannelFactory.silentMessage();
		}
		else {
			return SoftphoneChannelFactory.message(Uri.parse(currentTone.getResource().toString()));
		}
	}
	
	/**
	 * Defines eight channels in one edit. The Message channel starts with a null sound here, and
	 * updateNotificationAttributes replaces it with the tone-based version.
	 */
	private void registerNotificationChannels() {
		mChannelManager.edit(editor -> {
			editor.updateChannel(SoftphoneChannelIntent.Message, SoftphoneChannelFactory.message(null));
			editor.updateChannel(SoftphoneChannelIntent.Info, SoftphoneChannelFactory.info());
			editor.updateChannel(SoftphoneChannelIntent.CallIncoming, SoftphoneChannelFactory.callIncoming());
			editor.updateChannel(SoftphoneChannelIntent.CallInProgress, SoftphoneChannelFactory.callInProgress());
			editor.updateChannel(SoftphoneChannelIntent.CallMissed, SoftphoneChannelFactory.callMissed());
			editor.updateChannel(SoftphoneChannelIntent.CallPush, SoftphoneChannelFactory.callPush());
			editor.updateChannel(SoftphoneChannelIntent.VoiceMail, SoftphoneChannelFactory.voiceMail());
			editor.updateChannel(ChimeChannelIntent.Message, ChimeChannelFactory.chimeMessage());
		});
	}
}
