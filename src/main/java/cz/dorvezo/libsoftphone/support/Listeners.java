/*
 * Keeps a thread-safe set of registered objects and forwards each engine event to those that
 * implement the matching nested On… interface. One object can take several kinds of event by
 * implementing several interfaces. Each dispatch walks a snapshot, so registering or unregistering
 * during an event affects only later events. Permission requests from the engine go through
 * Permission rather than to listeners, and getRingtone returns null here.
 */
package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.data.push.PushMessage;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/** The engine's observer: each event goes to the registered objects implementing its {@code On…} interface. */
public class Listeners {

    /**
     * Registering the same object twice keeps one entry, so it is notified once per event.
     * Iteration follows registration order.
     */
    private final Set<Object> mListeners = new CopyOnWriteArraySet<>();

    public void register(Object listener) {
        mListeners.add(listener);
    }

    public void unregister(Object listener) {
        mListeners.remove(listener);
    }

    /** @return the ringtone for the call, null for the default one */
    public Object getRingtone(CallEvent event) {
        // Returns null in every case, so each call gets the default ringtone unless a subclass
        // overrides this.
        return null;
    }

    public void onPermissionRequested(String permission, PermissionCallback callback) {
        // Wraps the one name in a group and passes on only whether it was granted. Without an
        // activity the callback gets the current state at once.
        Permission.fromStrings(permission).request(result -> callback.onResult(result.allGranted()));
    }

    private <L> void dispatch(Class<L> type, Consumer<L> event) {
        for (Object listener : mListeners) {
            // Listeners that implement none of the interfaces are skipped. An exception thrown by
            // one listener ends the rest of this dispatch.
            if (type.isInstance(listener)) event.accept(type.cast(listener));
        }
    }

    public void onNetworkChangeDetected(Network network) {
        // For example, a listener implementing OnNetworkChangeDetected and OnSettingsChanged gets
        // this call and the settings one, while others get neither.
        dispatch(OnNetworkChangeDetected.class, l -> l.onNetworkChangeDetected(network));
    }

    public void onSettingsChanged() {
        dispatch(OnSettingsChanged.class, l -> l.onSettingsChanged());
    }

    public void onCertificateVerificationFailed(String fingerprint, String hostAddress) {
        dispatch(OnCertificateVerification.class, l -> l.onCertificateVerificationFailed(fingerprint, hostAddress));
    }

    public void onPushTestArrived(String accountId) {
        dispatch(OnPushTestArrived.class, l -> l.onPushTestArrived(accountId));
    }

    public void onPushTestScheduled(String accountId, PushTestScheduleResult result) {
        dispatch(OnPushTestScheduled.class, l -> l.onPushTestScheduled(accountId, result));
    }

    public void onRegistrationStateChanged(String accountId, RegistrationState state) {
        dispatch(OnRegistrationStateChanged.class, l -> l.onRegistrationStateChanged(accountId, state));
    }

    public void onVoicemail(String accountId, Voicemail.Record record) {
        // record may be null, so implementations must handle an account without voicemail state.
        dispatch(OnVoicemail.class, l -> l.onVoicemail(accountId, record));
    }

    public void onPushMessageArrived(PushMessage push) {
        dispatch(OnPushMessageArrived.class, l -> l.onPushMessageArrived(push));
    }

    public void onNewCall(CallEvent event) {
        dispatch(OnNewCall.class, l -> l.onNewCall(event));
    }

    public void onCallStateChanged(CallEvent event, Call.State state) {
        dispatch(OnCallStateChanged.class, l -> l.onCallStateChanged(event, state));
    }

    public void onMissedCalls(CallEvent[] events) {
        // Every matching listener gets the same array object in one call, not one event at a time.
        dispatch(OnMissedCalls.class, l -> l.onMissedCalls(events));
    }

    public void onMessageEvent(MessageEvent event) {
        dispatch(OnMessageEvent.class, l -> l.onMessageEvent(event));
    }

    public void onEventsChanged() {
        dispatch(OnEventsChanged.class, l -> l.onEventsChanged());
    }

    /**
     * The nested interfaces are the dispatch keys: implement one and pass the object to register
     * to receive that event.
     */
    public interface OnNetworkChangeDetected {
        void onNetworkChangeDetected(Network network);
    }

    public interface OnSettingsChanged {
        void onSettingsChanged();
    }

    public interface OnCertificateVerification {
        void onCertificateVerificationFailed(String fingerprint, String hostAddress);
    }

    public interface OnPushTestArrived {
        void onPushTestArrived(String accountId);
    }

    public interface OnPushTestScheduled {
        void onPushTestScheduled(String accountId, PushTestScheduleResult result);
    }

    public interface OnRegistrationStateChanged {
        void onRegistrationStateChanged(String accountId, RegistrationState state);
    }

    public interface OnVoicemail {
        /** @param record null when the account has no voicemail state */
        void onVoicemail(String accountId, Voicemail.Record record);
    }

    public interface OnPushMessageArrived {
        void onPushMessageArrived(PushMessage push);
    }

    public interface OnNewCall {
        void onNewCall(CallEvent event);
    }

    public interface OnCallStateChanged {
        void onCallStateChanged(CallEvent event, Call.State state);
    }

    public interface OnMissedCalls {
        void onMissedCalls(CallEvent[] events);
    }

    /** A new incoming message. */
    public interface OnMessageEvent {
        void onMessageEvent(MessageEvent event);
    }

    /** The stored history or messages changed (new, deleted, marked read). */
    public interface OnEventsChanged {
        void onEventsChanged();
    }
}
