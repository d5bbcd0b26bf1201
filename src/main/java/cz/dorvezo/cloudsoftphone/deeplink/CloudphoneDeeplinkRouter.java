/*
 * Routes incoming deep links for the cloud softphone. Phone numbers and commands are ignored until
 * the app is provisioned, and commands the URL command service reports as external open in another
 * app. A cloud account link starts the first provisioning when unprovisioned; otherwise it is
 * compared with the current provisioning code and stored account, any mismatch or unreadable state
 * leads to a reset followed by provisioning, and a match opens the home screen. onCreate must run
 * first because it obtains the URL command service, context interface and initial screen that the
 * handlers use.
 */
package cz.dorvezo.cloudsoftphone.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.cloudsoftphone.registration.WebRegistrationActivity;
import cz.dorvezo.deeplink.SoftphoneDeeplinkRouter;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.util.Util;

public class CloudphoneDeeplinkRouter extends SoftphoneDeeplinkRouter
{
    public static final Log LOG = new Log(CloudphoneDeeplinkRouter.class);

    protected CloudphoneContextInterface mContextInterface;
    protected InitialScreen mInitialScreen;

    protected UrlCommandService mUrlCommandService;

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        mUrlCommandService = Application.getService(UrlCommandService.class);
        //noinspection ConstantConditions
        mInitialScreen = (mContextInterface = new CloudphoneContextInterface()).getInitialScreen();
    }

    @Override
    public void onPhoneNumber(TelecomNumber phoneNumber, DialAction action) {
        if (!isProvisioned()) {
            return;
        }

        super.onPhoneNumber(phoneNumber, action);
    }

    @Override
    public void onCloudAccount(CloudAccount cloudAccount) {
        if (!isProvisioned()) {
            startInitialProvisioning(cloudAccount);
            return;
        }

        // Unlike first provisioning, every path below runs after ensureAppRunning.
        ensureAppRunning();

        String expectedProviderCode = mContextInterface.getProvisioningCode();
        if(TextUtils.isEmpty(expectedProviderCode)) {
            LOG.warning("App is provisioned but there is no provider code, resetting app");
            startResetAndProvisioning(cloudAccount);
            return;
        }

        // The full cloud id is compared ignoring case, so "ABC" matches a stored "abc".
        if(!cloudAccount.getFullCloudId().equalsIgnoreCase(expectedProviderCode)) {
            startResetAndProvisioning(cloudAccount);
            return;
        }

        AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
        if(defaultAccount == null) {
            LOG.warning("Failed to load account xml, resetting app");
            startResetAndProvisioning(cloudAccount);
            return;
        }


        CloudAccount currentCloudAccount;
        try {
            Xml accountXml = defaultAccount.getXml();
            // The current account is rebuilt from the stored code, username and password so that
            // equals below compares the whole account, not only the provider.
            currentCloudAccount = new CloudAccount(
                    expectedProviderCode,
                    accountXml.getChildValue("cloud_username"),
                    accountXml.getChildValue("cloud_password")
            );
        } catch (IllegalArgumentException e) {
            // The current account can't be represented as a cloud account, reset the app in this case
            startResetAndProvisioning(cloudAccount);
            return;
        }

        if (!currentCloudAccount.equals(cloudAccount)) {
            startResetAndProvisioning(cloudAccount);
            return;
        }

        start();
    }

    @Override
    public void onCommand(Uri uri) {
        if (!isProvisioned())
            return;

        ensureAppRunning();
        // Only NotHandledIsExternal opens the URI in another app; every other result is left to
        // the service.
        UrlCommandService.ExternalLinkHandlingResult result = mUrlCommandService.tryHandleExternalLink(uri);
        if (result == UrlCommandService.ExternalLinkHandlingResult.NotHandledIsExternal) {
            Util.openUrl(mContext, uri);
        }
    }

    /**
     * Starts the initial provisioning with the supplied cloud account, either in the login
     * screen or in the web registration when a web registration URL is configured.
     */
    protected void startInitialProvisioning(CloudAccount cloudAccount) {
        // A null or empty web registration URL sends the account to the login screen; otherwise to
        // web registration, both under the same action and extra key.
        if (TextUtils.isEmpty(mInitialScreen.webRegistrationUrl)) {
            LOG.info("Provisioning as " + cloudAccount.getAuthority());

            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.setAction("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT");
            intent.putExtra("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT", cloudAccount);

            mContext.startActivity(intent);
        } else {
            // Web registration is enabled, provisioning continues on the web
            LOG.info("Web provisioning as " + cloudAccount.getAuthority());

            Intent intent = new Intent(mContext, WebRegistrationActivity.class);
            intent.setAction("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT");
            intent.putExtra("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT", cloudAccount);
            mContext.startActivity(intent);
        }
    }

    protected void startResetAndProvisioning(CloudAccount cloudAccount) {
        LOG.info("Re-provisioning as " + cloudAccount.getAuthority());

        // The account travels to ResetActivity under the same action and extra key used for first
        // provisioning.
        Intent intent = new Intent(mContext, ResetActivity.class);
        intent.setAction("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT");
        intent.putExtra("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT", cloudAccount);

        mContext.startActivity(intent);
    }

    protected void start() {
        mContext.startActivity(new Intent(mContext, HomeActivity.class));
    }

    protected boolean isProvisioned() {
        // Delegates to the application's check, so a download in progress also counts as
        // unprovisioned here.
        return Application.instance().isProvisioned();
    }
}
