package cz.dorvezo.deeplink;

import android.content.Context;
import android.net.Uri;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.call.CallActivity;

/**
 * Carries out what a deep link asks for. {@link DeeplinkActivity} creates one per link, calls
 * {@link #onCreate} and then one of the {@code on…} methods.
 */
public abstract class SoftphoneDeeplinkRouter {

    private static final Log LOG = new Log(SoftphoneDeeplinkRouter.class);

    protected Context mContext;

    /**
     * Must be called before any on… method; mContext is null until then.
     */
    public void onCreate(Context context) {
        mContext = context;
    }

    /** Starts the library when the app is provisioned but not running yet. */
    protected void ensureAppRunning() {
        // An unprovisioned app is not started; the call then depends on the library being usable
        // as it is.
        if (Application.instance().isProvisioned() && !Application.isRunning()) {
            Application.start();
        }
    }

    /** Places the call and shows the call screen. */
    public void onPhoneNumber(TelecomNumber phoneNumber, DialAction action) {
        ensureAppRunning();
        // A null result means no call was placed, so the call screen is not shown.
        if (Instance.Calls.dial(phoneNumber.getNumber(), action) != null) {
            CallActivity.startCallActivity(mContext);
        } else {
            LOG.warning("Could not dial %s", phoneNumber.getNumber());
        }
    }

    public abstract void onCloudAccount(CloudAccount cloudAccount);

    public abstract void onCommand(Uri uri);
}
