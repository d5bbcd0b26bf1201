package cz.dorvezo.cloudsoftphone.content;

import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;

/** Settings of the cloud phone, provisioned from the external provisioning when handed over, else from its own. */
public class CloudphoneContext extends SoftphoneGuiContext {
    private static final Log LOG = new Log(CloudphoneContext.class);

    private static volatile Xml sExternalProvisioning;
    private static volatile Xml sGlobalExternalProvisioning;

    /** The full cloud id the app was provisioned for. */
    public final Key<String> provCode = new Key<>("provCode", "");
    public final Key<Boolean> resetOnAccountsLost = new Key<>("resetOnAccountsLost", false);
    /** The secret a release build must carry; none by default. */
    public final Key<String> releaseSecret = new Key<>("releaseSecret", "");

    /** Creates the application's context (the global external provisioning under the account's one). */
    public static CloudphoneContext create(Xml provisioning) {
        CloudphoneContext context = new CloudphoneContext();
        // The global provisioning is loaded first, under the account's one.
        context.load(sGlobalExternalProvisioning);
        // An external provisioning takes the place of the given one.
        context.load(sExternalProvisioning != null ? sExternalProvisioning : provisioning);
        // Both are consumed here, so a later create uses only the given provisioning unless they
        // are set again.
        sGlobalExternalProvisioning = sExternalProvisioning = null;
        // Published only after both loads have run.
        GuiContext.sInstance = context;
        return context;
    }

    public static CloudphoneContext instance() {
        // Throws ClassCastException when the current GuiContext is of another kind.
        return (CloudphoneContext) GuiContext.instance();
    }

    public static boolean isInitialized() {
        return peekInstance() != null;
    }

    /** The provisioning downloaded for the account. */
    public static void setExternalProvisioning(Xml provisioning) {
        sExternalProvisioning = provisioning;
    }

    /** The provider-wide provisioning downloaded with the account's one. */
    public static void setGlobalExternalProvisioning(Xml provisioning) {
        sGlobalExternalProvisioning = provisioning;
    }

    /** @return the theme zip downloaded with the provisioning, null when there is none */
    public static File getDownloadedThemeZip() {
        // The zip sits in the same directory as the provisioning file.
        File zip = new File(CloudphoneApplication.instance().getProvisioningFile().getParentFile(), "cloudtheme.zip");
        return zip.exists() ? zip : null;
    }

    public static boolean releaseSecretMatches(String secret) {
        // A null or empty secret never matches, so the default "" cannot be matched. The result is
        // also false before a context exists.
        return !TextUtils.isEmpty(secret) && isInitialized() && secret.equals(instance().releaseSecret.get());
    }

    /** @return false for actions it does not know */
    public boolean handleUrlCommand(String action) {
        switch (action) {
            case "reprovision":
                LOG.info("Reprovisioning on URL command");
                CloudphoneApplication.instance().reprovision();
                return true;
            default:
                return false;
        }
    }

    /** Incoming calls through push need push notifications; without them calls come over a kept connection. */
    public void ensureICMInValidState() {
        // For example, mode "push" with push notifications off becomes "always".
        if ("push".equals(incomingCallsMode.get()) && !pushNotificationsEnabled.get()) {
            incomingCallsMode.set("always");
        }
    }

    public void resetOutgoingCallHandling() {
        catchNewNativeOutgoingCall.reset();
        catchNewNativeOutgoingCallAction.reset();
        outgoingCallBehavior.reset();
    }
}
