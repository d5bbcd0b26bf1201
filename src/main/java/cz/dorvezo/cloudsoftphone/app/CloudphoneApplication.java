/*
 * Application subclass that ties provisioning state to native code and to Android components.
 * Native methods create the context, request or apply a reset and reprovision, and the Java
 * callbacks onProvisioned and onReset switch the component aliases and set up or tear down theme,
 * telephony and call state. The app counts as provisioned when provisioning.xml exists in its
 * private data dir, except while the login activity is downloading provisioning. The
 * initialScreen.xml asset is parsed once and cached, and a pending reset is applied on library
 * load and on termination through resetIfRequested.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivityBase;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.browser.CloudphoneUrlCommandServiceImpl;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.call.CallRedirectionServiceImp;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.ThemeUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.TroubleshootingSetting;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.WebView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The application class of the cloudphone.
 */
public class CloudphoneApplication
        extends SoftphoneApplication
{
    /**
     * Null until the first getInitialScreen call; it also serves as the lock for the one-time
     * load.
     */
    private final AtomicReference<InitialScreen> mInitialScreenCache = new AtomicReference<>();

    @JNI
    private ExtProvAgent mExtProvAgent;

    @JNI
    public static CloudphoneApplication instance(){
        // Casts the application context, so it throws ClassCastException if that context is not
        // this class.
        return (CloudphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    @JNI
    public native void createContext(Xml xml);

    @JNI
    public native void requestReset();

    @JNI
    public native void resetIfRequested();

    @JNI
    public native void reprovision();

    @JNI
    public native void propagateInitialScreenStrings(InitialScreen screen);

    @JNI
    public void onReprovisioningResult(boolean success) {
        LOG.debug("reprovisioning done");
        // The theme is reloaded before any message is shown, so the Snackbar or toast already uses
        // the new theme.
        Theme.instance().reload();
        Context context = AndroidUtil.getContext();
        if (context instanceof Activity) {
            View contentView = ((Activity) context).getContentView();
            // A Snackbar is used only when the current Activity's content view is a
            // CoordinatorLayout or sits directly in one; the return below skips the toast in that
            // case.
            if (contentView != null && (contentView instanceof CoordinatorLayout
                    || contentView.getParent() instanceof CoordinatorLayout)) {
                Snackbar snackbar = Snackbar.make(contentView,
                        success ? R.string.reprovisioning_successfully_completed : R.string.reprovisioning_failed,
                        Snackbar.LENGTH_LONG);
                ViewUtil.applyFontToSnackbar(snackbar);
                snackbar.show();
                return;
            }
        }

        // Fallback when there is no Activity context or no suitable layout.
        ToastUtil.longToast(
                success ? R.string.reprovisioning_successfully_completed :
                        R.string.reprovisioning_failed);
    }

    public void onProvisioned(Xml xml, Xml defaultXml) {
        // The provisioning XML is stored and the downloaded theme zip extracted before the theme
        // reload, so the reload reads the new files; aliases and start follow, and the telephony
        // and ICM checks run last, after start.
        CloudphoneContext.setExternalProvisioning(xml);
        CloudphoneContext.setGlobalExternalProvisioning(defaultXml);
        ThemeUtil.extract(CloudphoneContext.getDownloadedThemeZip());
        Theme.instance().reload();
        setAliases(true);
        start();

        CloudphoneContext.instance().ensureTelephonyComponentsInValidState();
        CloudphoneContext.instance().ensureICMInValidState();
    }

    /**
     * Clears ringtone, quick dial and WebView session state, then the call redirection and phone
     * account settings, and finally switches the aliases back to the unprovisioned set.
     */
    public void onReset() {
        RingtoneHandler.getInstance().reset();
        QuickDialUtil.reset();
        WebView.destroySession();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // CloudphoneContext may not exist yet during a reset, so outgoing call handling is
            // only reset when it is initialized.
            if (CloudphoneContext.isInitialized()) {
                CloudphoneContext.instance().resetOutgoingCallHandling();
            }
            CallRedirectionServiceImp.updatePreferences();
        }

        // Any Throwable from the phone account change is logged so the alias switch below still
        // runs.
        try {
            getService(PhoneAccountService.class).changePhoneAccountMode(PhoneAccountService.PhoneAccountMode.None);
        }
        catch (Throwable e) {
            LOG.error(e);
        }

        setAliases(false);
    }

    @Override
    public void registerServices(ServiceManager<Application.Service> serviceManager) {
        // The defaults are registered by super first, so the UrlCommandService entry exists before
        // it is replaced.
        super.registerServices(serviceManager);

        //Replace service provider of UrlCommandService with a cloudphone specific impl
        serviceManager.unregister(UrlCommandService.class);
        serviceManager.register(UrlCommandService.class, new CloudphoneUrlCommandServiceImpl());
    }

    private void setAliases(boolean provisioned) {
        // The dial and URL command aliases follow the provisioned flag and the content alias is
        // the opposite, so the two sets are never enabled together.
        Util.enableComponent("cz.dorvezo.softphone.DialAlias", provisioned);
        Util.enableComponent("cz.dorvezo.cloudsoftphone.UrlCommandAlias", provisioned);
        Util.enableComponent(CloudSoftphoneApplication.ALIAS_CONTENT, !provisioned);
    }

    @Override
    protected void onLibraryLoaded() {
        super.onLibraryLoaded();
        // A pending reset is applied before setAliases reads isProvisioned, and it is also
        // registered to run again on termination.
        resetIfRequested();
        setAliases(isProvisioned());
        onTerminated.add(this::resetIfRequested);
    }

    /**
     * Add the theme directory to the properties before starting.
     */
    @Override
    public void onStart() {
        // put cloudtheme in data dir
        PROPERTIES.setProperty("theme_path", new File(Application.Path.data(), "cloudtheme").getAbsolutePath());
        // theme_path must be set before super.onStart so startup sees it.
        super.onStart();
    }

    @Override
    public boolean isProviderListAvailable() {
        return false;
    }

    /**
     * @return Content of the config file initialScreen.xml
     */
    public InitialScreen loadInitialScreen() {
        try {
            // Each call re-parses the asset and pushes its strings to native code again;
            // getInitialScreen is the cached path.
            Xml xml = Xml.parse(getAssets().open("initialScreen.xml"));
            if (xml == null)
                throw new RuntimeException("Failed to parse initial screen XML");
            InitialScreen initialScreen = new InitialScreen(xml);
            propagateInitialScreenStrings(initialScreen);
            return initialScreen;
        } catch (IOException e) {
            LOG.error("Failed to load initial screen XML: %s", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return Cached content of the config file initialScreen.xml
     */
    public InitialScreen getInitialScreen() {
        // Loaded once and cached afterwards
        InitialScreen cachedInitialScreen;
        // Double-checked load: the fast path reads without locking, and the second read inside the
        // lock makes concurrent first callers load once; if loading throws, the cache stays null
        // and the next call retries.
        if ((cachedInitialScreen = mInitialScreenCache.get()) == null) {
            synchronized (mInitialScreenCache) {
                if ((cachedInitialScreen = mInitialScreenCache.get()) == null) {
                    cachedInitialScreen = loadInitialScreen();
                    mInitialScreenCache.set(cachedInitialScreen);
                }
            }
        }
        return cachedInitialScreen;
    }

    @Override
    public TroubleshootingSetting getTroubleshootingSetting() {
        // May trigger the first load of the initial screen.
        return getInitialScreen().troubleshooting.toTroubleshootingSetting();
    }

    public File getProvisioningFile() {
        // getDir creates the private "data" directory if it does not exist; the file itself is
        // only checked, not created.
        return new File(getDir("data", Context.MODE_PRIVATE), "provisioning.xml");
    }

    /**
     * @return true if the file with provisioning exists
     */
    @Override
    public boolean isProvisioned() {
        Activity lastActivity = Activity.getLast();
        if (lastActivity instanceof LoginActivityBase) {
            // While provisioning is being downloaded the app reports itself unprovisioned even if
            // the file already exists.
            if (((LoginActivityBase) lastActivity).isDownloadingProvisioning()) {
                LOG.debug("We are currently downloading provisioning.");
                return false;
            }
        }

        return getProvisioningFile().exists();
    }

    @Override
    public boolean isTestProvisioning() {
        // Without preferences this is false; otherwise a provisioning code ending in "*", for
        // example "abc*", marks test provisioning.
        if (Instance.preferences != null)
            return CloudphoneContext.instance().provCode.get().endsWith("*");
        return false;
    }

    @Override
    public boolean isTestBuild() {
        // Any build whose release secret does not match is treated as a test build.
        return !CloudphoneContext.releaseSecretMatches(AndroidUtil.getReleaseSecret());
    }

    @Override
    public void onTerminated() {
        resetIfRequested();
    }

    @Override
    public boolean doResetIfNeeded(Context context) {
        // A forced reset starts only when resetOnAccountsLost is set and no accounts remain; the
        // caller learns this from the true result.
        if (CloudphoneContext.instance().resetOnAccountsLost.get()
            && Instance.Registration.getAccountCount() <= 0)
        {
            // missing account
            context.startActivity(new Intent(context, ResetActivity.class)
                .setAction(ResetActivity.FORCE_RESET_APP_ACTION));
            return true;
        }
        return false;
    }

    /**
     * Extension point Agent for external provisioning
     */
    protected static class ExtProvAgent extends Pointer
    {
        @JNI
        ExtProvAgent() {}
    }

    @Override
    public Typeface getFont(Application.FontFace fontFace) {
        // LIGHT maps to font_light, MEDIUM to font_bold and all other faces to font_regular.
        String font = "font_regular";
        if (fontFace == Application.FontFace.LIGHT) {
            font = "font_light";
        } else if (fontFace == Application.FontFace.MEDIUM) {
            font = "font_bold";
        }

        int fontId = getResources().getIdentifier(font, "font",
                getPackageName());

        // getIdentifier returns 0 when no such font resource exists, which falls back to the
        // parent's font.
        if (fontId > 0) {
            return ResourcesCompat.getFont(this, fontId);
        }

        return super.getFont(fontFace);
    }

}
