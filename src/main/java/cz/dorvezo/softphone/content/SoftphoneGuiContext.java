package cz.dorvezo.softphone.content;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.softphone.call.CallRedirectionServiceImp;
import cz.dorvezo.telecom.PhoneAccountService;

/** Settings of the softphone GUI. */
public class SoftphoneGuiContext extends GuiContext {

    public final Key<Boolean> recordingDisabled = new Key<>("recordingDisabled", false);
    public final Key<Boolean> adhocForwarding = new Key<>("adhocForwarding", false);
    /**
     * The tab URL keys all default to an empty string.
     */
    public final Key<String> quickdialTabUrl = new Key<>("quickdialTabUrl", "");
    public final Key<String> historyTabUrl = new Key<>("historyTabUrl", "");
    public final Key<String> contactsTabUrl = new Key<>("contactsTabUrl", "");
    /** Comma-separated tab tags in display order. */
    public final Key<String> tabOrder = new Key<>("tabOrder", "keypad,quick_dial,history,contacts,messages,conferencing,browser");
    public final Key<String> browserTabUrl = new Key<>("browserTabUrl", "");
    public final Key<Boolean> rebootStart = new Key<>("rebootStart", false);
    public final Key<Boolean> usePersistentNotification = new Key<>("usePersistentNotification", true);
    /** How incoming calls reach the app: "push", "always" (kept connected) or "off". */
    public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode", "push");
    /** Notification sound URI, "" for the default one. */
    public final Key<String> notificationTone = new Key<>("notificationTone", "");
    public final Key<Boolean> callIntegrationUserConfirmed = new Key<>("callIntegrationUserConfirmed", false);
    public final Key<Boolean> writeToNativeHistory = new Key<>("writeToNativeHistory", false);
    public final Key<Boolean> catchNewNativeOutgoingCall = new Key<>("catchNewNativeOutgoingCall", false);
    /** What to do with a caught call: "ask", "app" or "native". */
    public final Key<String> catchNewNativeOutgoingCallAction = new Key<>("catchNewNativeOutgoingCallAction", "ask");
    /** How the app's own outgoing calls are placed: "ask", "app" or "native". */
    public final Key<String> outgoingCallBehavior = new Key<>("outgoingCallBehavior", "app");

    public static SoftphoneGuiContext instance() {
        // The cast holds only if the application installed a SoftphoneGuiContext as the GuiContext
        // instance; otherwise it throws ClassCastException.
        return (SoftphoneGuiContext) GuiContext.instance();
    }

    /** Hands the outgoing-call settings to the call redirection service. */
    public void ensureOutgoingCallHandlingInValidState() {
        // Call this after changing catchNewNativeOutgoingCall, its action or outgoingCallBehavior,
        // so the redirection service works from the new values.
        CallRedirectionServiceImp.updatePreferences();
    }

    /** Brings the phone account in line with the call integration settings. */
    public void ensureTelephonyComponentsInValidState() {
        // Call this after changing a call integration setting, so the phone account follows it.
        Application.getService(PhoneAccountService.class).trySync();
    }
}
