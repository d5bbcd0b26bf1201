package cz.dorvezo.softphone.call;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * Outgoing native calls caught for the app (call redirection).
 */
public final class CallRedirectionServiceImp {
    private static final Log LOG = new Log(CallRedirectionServiceImp.class);

    /**
     * Static use only.
     */
    private CallRedirectionServiceImp() {
    }

    /**
     * Re-applies the call redirection settings. The app declares no call redirection service, so
     * there is no component to switch: the settings in force are logged.
     */
    public static void updatePreferences() {
        // The settings live in the GUI context. Until one exists there is nothing to report, and
        // instance() is not reached.
        if (GuiContext.peekInstance() == null) {
            LOG.info("Call redirection: no settings yet");
            return;
        }
        SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
        LOG.info("Call redirection: catch native calls %b, action %s, behavior %s",
                ctx.catchNewNativeOutgoingCall.get(), ctx.catchNewNativeOutgoingCallAction.get(), ctx.outgoingCallBehavior.get());
    }
}
