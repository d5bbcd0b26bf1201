/*
 * Stand-in for the Java face of the app's native SIP/media engine (libsoftphone), which is not
 * rebuilt. It keeps the provisioned accounts, calls, call history, messages, pushes and certificate
 * exceptions in memory, sends nothing over the network, and reports to the observer what the engine would.
 * What the network would bring enters through Remote.
 */
package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.NotificationManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.push.ActionRequest;
import cz.dorvezo.libsoftphone.data.push.CustomTextMessage;
import cz.dorvezo.libsoftphone.data.push.NotificationRequest;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.internal.voiceunit.AudioDriver;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.app.SoftphoneApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class Instance {
    private static final cz.dorvezo.ali.Log LOG = new cz.dorvezo.ali.Log(Instance.class);

    /** The context {@code createContext} made; null before. */
    public static Preferences preferences;
    /** The loaded native library; null until {@link #loadLibrary}. */
    public static Object library;
    private static Listeners sObserver;

    public static void loadLibrary(Application application) {
        System.loadLibrary("softphone");
        library = System.mapLibraryName("softphone");
        Log.add("library %s loaded for %s", library, application.getPackageName());
        Engine.startNetworkMonitor();
    }

    public static void setObserver(Listeners observer) {
        sObserver = observer;
    }

    /** Stops the engine and drops all its state. */
    public static void deinit() {
        Engine.stopNetworkMonitor();
        clear();
        preferences = null;
        library = null;
        sObserver = null;
        Log.add("deinit");
    }

    /** Forgets accounts, calls, events, pushes, certificate exceptions and a termination. */
    static void clear() {
        Registration.sAccounts.clear();
        Registration.sStates.clear();
        Calls.sCalls.clear();
        Calls.sVideo.clear();
        Calls.sHeld.clear();
        Calls.sRecorded.clear();
        Calls.sSendingVideo.clear();
        Calls.sJoined.clear();
        Audio.sMuted = false;
        AudioDriver.onCallsChanged(0);
        Engine.watchCellularCalls(false);
        Events.sHistory.clear();
        Events.sMessages.clear();
        Events.sLastSeen = 0;
        Notifications.Push.sReceived.clear();
        Network.Certificates.sExceptions.clear();
        State.sTerminating = false;
        State.sOnTerminated = null;
    }

    static void report(Consumer<Listeners> event) {
        if (sObserver != null)
            event.accept(sObserver);
    }

    public static final class Registration {
        static final List<Xml> sAccounts = new ArrayList<>();
        static final Map<String, RegistrationState> sStates = new HashMap<>();

        /** Takes the accounts from the provisioning's {@code <accounts>} (none when null). */
        static void load(Xml provisioning) {
            sAccounts.clear();
            sStates.clear();
            Xml accounts = provisioning != null ? provisioning.getChild("accounts") : null;
            if (accounts != null)
                sAccounts.addAll(accounts.getChildren("account"));
            Log.add("%d account(s) provisioned", sAccounts.size());
        }

        public static int getAccountCount() {
            return sAccounts.size();
        }

        public static int[] getEnabledAccountIndexes() {
            return IntStream.range(0, sAccounts.size()).filter(Registration::isAccountEnabled).toArray();
        }

        public static int[] getDisabledAccountIndexes() {
            return IntStream.range(0, sAccounts.size()).filter(i -> !isAccountEnabled(i)).toArray();
        }

        /** An account is enabled unless its {@code enabled} is "0". */
        public static boolean isAccountEnabled(int index) {
            return !"0".equals(value(index, "enabled"));
        }

        /** @return the enabled account marked {@code default}, else the first enabled one; -1 when none */
        public static int getDefaultAccountIndex() {
            int[] enabled = getEnabledAccountIndexes();
            for (int index : enabled) {
                if ("1".equals(value(index, "default")))
                    return index;
            }
            return enabled.length > 0 ? enabled[0] : -1;
        }

        public static AccountXml getAccount(int index) {
            return new AccountXml(sAccounts.get(index));
        }

        /** @return the account, null when unknown */
        public static AccountXml getAccount(String accountId) {
            int index = indexOf("id", accountId);
            return index < 0 ? null : getAccount(index);
        }

        public static String getAccountId(int index) {
            return value(index, "id");
        }

        /** @return the index of the account with the id, else with the username; -1 when none */
        public static int getAccountIndex(String accountIdOrUsername) {
            int index = indexOf("id", accountIdOrUsername);
            return index >= 0 ? index : indexOf("username", accountIdOrUsername);
        }

        public static String getDefaultAccountId() {
            int index = getDefaultAccountIndex();
            return index < 0 ? null : getAccountId(index);
        }

        public static AccountXml getDefaultAccount() {
            int index = getDefaultAccountIndex();
            return index < 0 ? null : getAccount(index);
        }

        /** @return the id of the account whose {@code selector} (as pushes name accounts) matches, null when none */
        public static String getAccountIdForSelector(String selector) {
            int index = indexOf("selector", selector);
            return index < 0 ? null : getAccountId(index);
        }

        public static RegistrationState getRegistrationState(String accountId) {
            return sStates.getOrDefault(accountId, RegistrationState.None);
        }

        public static RegistrationState getRegistrationState(int accountIndex) {
            return getRegistrationState(getAccountId(accountIndex));
        }

        /** Registers every enabled account (no SIP is sent). */
        public static void updateAll() {
            for (int index : getEnabledAccountIndexes())
                setState(getAccountId(index), RegistrationState.Registered);
        }

        /** Reloads the accounts' (locale dependent) validators. */
        public static void loadValidatorsForAllAccounts() {
            Log.add("account validators loaded for %s", Locale.getDefault());
        }

        static void setState(String accountId, RegistrationState state) {
            sStates.put(accountId, state);
            Log.add("account %s: %s", accountId, state);
            report(o -> o.onRegistrationStateChanged(accountId, state));
        }

        private static int indexOf(String key, String value) {
            return IntStream.range(0, sAccounts.size()).filter(i -> value != null && value.equals(value(i, key))).findFirst().orElse(-1);
        }

        private static String value(int index, String key) {
            return sAccounts.get(index).getChildValue(key);
        }
    }

    public static final class Calls {
        /** Every call of this run and its state, in the order they started. */
        static final Map<CallEvent, Call.State> sCalls = new LinkedHashMap<>();
        /** The calls with video. */
        static final Set<CallEvent> sVideo = new HashSet<>();
        /** The calls held on this side, recorded, sending our video. */
        static final Set<CallEvent> sHeld = new HashSet<>();
        static final Set<CallEvent> sRecorded = new HashSet<>();
        static final Set<CallEvent> sSendingVideo = new HashSet<>();
        /** The calls joined into another call's conference, with its id. */
        static final Map<CallEvent, String> sJoined = new HashMap<>();

        /** @return the call's state, null for an unknown call */
        public static Call.State getState(CallEvent call) {
            return sCalls.get(call);
        }

        public static int getNonTerminalCount() {
            return inProgress().size();
        }

        /** @return the calls in progress, oldest first */
        public static CallEvent[] list() {
            return inProgress().toArray(new CallEvent[0]);
        }

        /** @return the call, null when unknown */
        public static CallEvent getCall(long eventId) {
            return sCalls.keySet().stream().filter(c -> c.getEventId() == eventId).findFirst().orElse(null);
        }

        public static boolean offersIncomingVideo(CallEvent call) {
            return call.getDirection() == CallEvent.INCOMING && sVideo.contains(call);
        }

        public static VideoAvailability isVideoAvailable(CallEvent call) {
            return new VideoAvailability(sVideo.contains(call));
        }

        /** Nothing brings a hold from the remote side, so only this side holds calls. */
        public static boolean isHeld(CallEvent call, boolean remotely) {
            return !remotely && sHeld.contains(call);
        }

        public static void hold(CallEvent call, boolean hold) {
            mark(sHeld, call, hold, "held");
        }

        public static boolean isRecording(CallEvent call) {
            return sRecorded.contains(call);
        }

        public static void record(CallEvent call, boolean record) {
            mark(sRecorded, call, record, "recording");
        }

        public static boolean isSendingVideo(CallEvent call) {
            return sSendingVideo.contains(call);
        }

        public static void sendVideo(CallEvent call, boolean send) {
            mark(sSendingVideo, call, send, "sending video");
        }

        /** Sends the digits to the call as DTMF tones. */
        public static void sendDtmf(CallEvent call, String digits) {
            Log.add("call %d: DTMF %s", call.getEventId(), digits);
        }

        /** Stops an incoming call ringing here; it can still be answered. */
        public static void ignore(CallEvent call) {
            setState(call, Call.State.IncomingIgnored);
        }

        /** Hands the call to the number (blind transfer); an incoming call not answered yet is forwarded. */
        public static void transfer(CallEvent call, String number) {
            boolean forward = isUnanswered(call);
            Log.add("call %d %s to %s", call.getEventId(), forward ? "forwarded" : "transferred", number);
            setState(call, forward ? Call.State.IncomingForwarded : Call.State.Terminated);
        }

        /** Connects the remote parties of the two calls (attended transfer); both calls end here. */
        public static void transfer(CallEvent call, CallEvent target) {
            Log.add("call %d transferred to call %d", call.getEventId(), target.getEventId());
            setState(call, Call.State.Terminated);
            setState(target, Call.State.Terminated);
        }

        /** Calls the number from the default account; null when there is no enabled account. */
        public static CallEvent dial(String number, DialAction action) {
            String accountId = Registration.getDefaultAccountId();
            if (accountId == null) {
                Log.add("dial %s: no account", number);
                return null;
            }
            CallEvent call = start(accountId, CallEvent.OUTGOING, number, null, action == DialAction.VIDEO_CALL, Call.State.Trying);
            setState(call, Call.State.Ringing);
            return call;
        }

        public static void answer(CallEvent call, boolean withVideo) {
            if (!withVideo)
                sVideo.remove(call);
            setState(call, Call.State.IncomingAnswered);
            setState(call, Call.State.Established);
        }

        /** Ends the call; an incoming call not answered yet is rejected. */
        public static void hangup(CallEvent call) {
            setState(call, isUnanswered(call) ? Call.State.IncomingRejected : Call.State.Terminated);
        }

        public static void hangupAll() {
            for (CallEvent call : list())
                hangup(call);
        }

        static boolean isUnanswered(CallEvent call) {
            Call.State state = getState(call);
            return state == Call.State.IncomingTrying || state == Call.State.IncomingRinging || state == Call.State.IncomingIgnored;
        }

        static CallEvent start(String accountId, int direction, String uri, String name, boolean video, Call.State state) {
            AccountXml account = Registration.getAccount(accountId);
            CallEvent call = new CallEvent(accountId, account != null ? account.getString("title") : null, direction, new RemoteUser(uri, name));
            sCalls.put(call, state);
            if (video)
                sVideo.add(call);
            Log.add("call %d %s %s (%s): %s", call.getEventId(), direction == CallEvent.INCOMING ? "from" : "to", uri, accountId, state);
            AudioDriver.onCallsChanged(getNonTerminalCount());
            report(o -> o.onNewCall(call));
            report(o -> o.onCallStateChanged(call, state));
            return call;
        }

        /** Moves a call on (a finished one stays as it is); a finished call goes to the history. */
        static void setState(CallEvent call, Call.State state) {
            Call.State old = sCalls.get(call);
            if (old == null || old.isTerminal())
                return;
            sCalls.put(call, state);
            Log.add("call %d: %s", call.getEventId(), state);
            if (state.isTerminal())
                Events.sHistory.add(0, call);
            AudioDriver.onCallsChanged(getNonTerminalCount());
            report(o -> o.onCallStateChanged(call, state));
            if (state == Call.State.IncomingMissed)
                report(o -> o.onMissedCalls(new CallEvent[]{call}));
            if (state.isTerminal())
                Events.changed();
            if (getNonTerminalCount() == 0)
                Audio.sMuted = false;
            Engine.watchCellularCalls(inProgress().stream().anyMatch(c -> sCalls.get(c) == Call.State.Established));
        }

        /** A cellular call rings or is in progress: the established calls not held go on hold and the application is told. */
        static void holdForCellularCall() {
            List<CallEvent> active = inProgress().stream()
                    .filter(c -> sCalls.get(c) == Call.State.Established && !sHeld.contains(c)).collect(Collectors.toList());
            active.forEach(c -> hold(c, true));
            if (!active.isEmpty())
                SoftphoneApplication.instance().showCallOnHoldNotification();
        }

        /** Puts the call in or out of the set and reports the change as the call's state. */
        private static void mark(Set<CallEvent> calls, CallEvent call, boolean on, String what) {
            if (on ? calls.add(call) : calls.remove(call)) {
                Log.add("call %d %s: %b", call.getEventId(), what, on);
                report(o -> o.onCallStateChanged(call, getState(call)));
            }
        }

        private static List<CallEvent> inProgress() {
            return sCalls.keySet().stream().filter(c -> !sCalls.get(c).isTerminal()).collect(Collectors.toList());
        }

        public static class VideoAvailability {
            /** Whether the remote side sends video. */
            public final boolean incoming;

            VideoAvailability(boolean incoming) {
                this.incoming = incoming;
            }
        }

        /** A call not joined into another's conference is a conference of its own (id = its event id). */
        public static final class Conferences {
            public static int count() {
                return list().length;
            }

            public static String[] list() {
                return inProgress().stream().map(Conferences::get).distinct().toArray(String[]::new);
            }

            /** Joins the calls of the other conference into the conference; they are taken off hold. */
            public static void join(String conferenceId, String otherId) {
                for (CallEvent call : getCalls(otherId)) {
                    sJoined.put(call, conferenceId);
                    Log.add("call %d joined conference %s", call.getEventId(), conferenceId);
                    hold(call, false);
                }
            }

            public static CallEvent[] getCalls(String conferenceId) {
                return inProgress().stream().filter(c -> get(c).equals(conferenceId)).toArray(CallEvent[]::new);
            }

            public static String get(CallEvent call) {
                return sJoined.getOrDefault(call, String.valueOf(call.getEventId()));
            }
        }
    }

    /** The call audio: the microphone mute, and the route that the voice unit's route manager sets. */
    public static final class Audio {
        static boolean sMuted;

        public static boolean isMuted() {
            return sMuted;
        }

        public static void setMuted(boolean muted) {
            sMuted = muted;
            Log.add("microphone %s", muted ? "muted" : "on");
        }

        public static AudioRoute getRoute() {
            return AudioDriver.getRoute();
        }

        /** Asks for the route as the user's choice (Unselected hands the choice back to the system). */
        public static void setRoute(AudioRoute route) {
            AudioDriver.setRoute(route);
            Log.add("audio route %s asked", route);
        }
    }

    /** Call history and messages; each change is reported by {@code OnEventsChanged}. */
    public static final class Events {
        /** Finished calls, newest first. */
        static final List<CallEvent> sHistory = new ArrayList<>();
        /** Messages, oldest first. */
        static final List<MessageEvent> sMessages = new ArrayList<>();
        static long sLastSeen;

        public static List<CallEvent> getCallHistory() {
            return new ArrayList<>(sHistory);
        }

        /** Removes calls from the history. */
        public static void remove(long... eventIds) {
            Set<Long> ids = Arrays.stream(eventIds).boxed().collect(Collectors.toSet());
            sHistory.removeIf(e -> ids.contains(e.getEventId()));
            Log.add("calls removed: %s", ids);
            changed();
        }

        /** Clears the call history; with keepProtected, calls with a protected recording stay. */
        public static void removeAll(boolean keepProtected) {
            sHistory.removeIf(e -> !keepProtected || !e.isRecordingProtected());
            Log.add("call history cleared%s", keepProtected ? " (protected kept)" : "");
            changed();
        }

        public static List<MessageEvent> getUnreadMessages() {
            return sMessages.stream().filter(m -> !m.isRead()).collect(Collectors.toList());
        }

        public static List<MessageEvent> getMessages(String streamKey) {
            return sMessages.stream().filter(m -> m.getStreamKey().equals(streamKey)).collect(Collectors.toList());
        }

        public static void markRead(String streamKey) {
            getMessages(streamKey).forEach(m -> m.setRead(true));
            Log.add("messages of %s read", streamKey);
            changed();
        }

        public static void markAllRead() {
            sMessages.forEach(m -> m.setRead(true));
            Log.add("all messages read");
            changed();
        }

        /** Sends a message into the conversation from the default account. */
        public static MessageEvent sendMessage(String streamKey, String text) {
            MessageEvent message = new MessageEvent(Registration.getDefaultAccountId(), new RemoteUser(streamKey, null), text, false);
            add(message);
            return message;
        }

        /** @return missed calls newer than the last seen timestamp, newest first */
        public static List<CallEvent> getUnseenMissedCalls() {
            return sHistory.stream()
                    .filter(c -> Calls.getState(c) == Call.State.IncomingMissed && c.getTime() > sLastSeen)
                    .collect(Collectors.toList());
        }

        public static void markMissedCallsSeen() {
            getUnseenMissedCalls().forEach(c -> sLastSeen = Math.max(sLastSeen, c.getTime()));
            changed();
        }

        public static long getLastSeenTimestamp() {
            return sLastSeen;
        }

        public static void setLastSeenTimestamp(long timestamp) {
            sLastSeen = timestamp;
            changed();
        }

        /** Keeps a message; a new incoming one is reported. */
        static void add(MessageEvent message) {
            sMessages.add(message);
            Log.add("message %d %s %s: %s", message.getEventId(), message.isIncoming() ? "from" : "to", message.getStreamKey(), message.getText());
            if (message.isIncoming())
                report(o -> o.onMessageEvent(message));
            changed();
        }

        static void changed() {
            BadgeService badges = SDKServices.get(BadgeService.class);
            badges.setCountUnread(BadgeService.Channel.Calls, getUnseenMissedCalls().size());
            badges.setCountUnread(BadgeService.Channel.Messages, getUnreadMessages().size());
            report(Listeners::onEventsChanged);
        }
    }

    public static final class Notifications {
        /** Posts the status notification (id 1). */
        public static void update(Notification notification) {
            AndroidUtil.getApplicationContext().getSystemService(NotificationManager.class).notify(1, notification);
            Log.add("status notification posted");
        }

        public static final class Push {
            static final List<Xml> sReceived = new ArrayList<>();

            /** Takes the device's push token (the engine would send it to the server). */
            public static void setToken(String token) {
                Log.add("push token: %s", token);
            }

            /**
             * Takes a push; one with {@code type} "text" ({@code title}, {@code message}, {@code sound},
             * {@code appPath}) is reported as a {@link CustomTextMessage}.
             */
            public static void handle(Xml push, boolean repost) {
                sReceived.add(push);
                Log.add("push%s: %s", repost ? " (repost)" : "", push);
                if ("text".equals(push.getChildValue("type"))) {
                    String appPath = push.getChildValue("appPath");
                    CustomTextMessage message = new CustomTextMessage(new NotificationRequest(push.getChildValue("title"),
                            push.getChildValue("message"), push.getChildValue("sound"), appPath != null ? new ActionRequest(appPath) : null));
                    report(o -> o.onPushMessageArrived(message));
                }
            }
        }
    }

    public static final class Network {
        public static final class Certificates {
            static final Set<String> sExceptions = new HashSet<>();

            /** Trusts the certificate for the host from now on. */
            public static void addException(String fingerprint, String hostAddress) {
                sExceptions.add(fingerprint + " " + hostAddress);
                Log.add("certificate %s trusted for %s", fingerprint, hostAddress);
            }

            static boolean isException(String fingerprint, String hostAddress) {
                return sExceptions.contains(fingerprint + " " + hostAddress);
            }
        }
    }

    public static final class State {
        static boolean sTerminating;
        static Runnable sOnTerminated;

        public static boolean isTerminating() {
            return sTerminating;
        }

        /** Ends the calls and unregisters the accounts, then runs onDone on the main thread unless cancelled. */
        public static void terminate(Runnable onDone) {
            sTerminating = true;
            sOnTerminated = onDone;
            Log.add("terminating");
            Calls.hangupAll();
            for (int index : Registration.getEnabledAccountIndexes())
                Registration.setState(Registration.getAccountId(index), RegistrationState.None);
            AndroidUtil.handler.post(() -> {
                if (sOnTerminated == onDone) {
                    sOnTerminated = null;
                    onDone.run();
                }
            });
        }

        /** Stops a termination whose onDone has not run yet; the accounts register again. */
        public static void cancelTermination() {
            if (sOnTerminated == null)
                return;
            sOnTerminated = null;
            sTerminating = false;
            Log.add("termination cancelled");
            Registration.updateAll();
        }
    }

    /** The text log of what the engine did. */
    public static final class Log {
        private static final StringBuilder sText = new StringBuilder();

        public static synchronized String get() {
            return sText.toString();
        }

        public static synchronized void add(String format, Object... args) {
            String line = String.format(Locale.ROOT, format, args);
            LOG.info("%s", line);
            sText.append(line).append('\n');
        }

        static synchronized void clear() {
            sText.setLength(0);
        }
    }
}
