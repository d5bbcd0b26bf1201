package cz.dorvezo.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.webkit.CookieManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

import java.util.List;

public final class Util {

    private static final Log LOG = new Log(Util.class);

    private Util() {
    }

    /** @return true when a WebView implementation can be loaded (the WebView package may be missing or disabled) */
    public static boolean isWebViewAvailable() {
        try {
            // Getting the cookie manager loads the WebView provider. Throwable is caught because
            // that failure can be an Error.
            CookieManager.getInstance();
            return true;
        } catch (Throwable t) {
            LOG.warning("WebView not available: %s", t);
            return false;
        }
    }

    /** Opens the URL in another app, never in this one (its links would come back here); logs when no other app takes it. */
    public static void openUrl(Context context, Uri uri) {
        // A new task because the context need not be an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = context.getPackageManager();
        // This app's own activities that would take the URL; they are excluded from the chooser.
        List<ResolveInfo> own = pm.queryIntentActivities(new Intent(intent).setPackage(context.getPackageName()), PackageManager.MATCH_DEFAULT_ONLY);
        ComponentName[] exclude = new ComponentName[own.size()];
        for (int i = 0; i < exclude.length; i++)
            exclude[i] = new ComponentName(own.get(i).activityInfo.packageName, own.get(i).activityInfo.name);
        try {
            // If none of ours takes it, start directly; Android picks the app or shows its own
            // chooser.
            if (own.isEmpty())
                context.startActivity(intent);
            else if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > own.size())
                context.startActivity(Intent.createChooser(intent, null).putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclude)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else
                throw new ActivityNotFoundException();
        } catch (ActivityNotFoundException e) {
            LOG.warning("No other app opens %s", uri);
        }
    }

    /** @return the text in the app's default font */
    public static CharSequence getFontSpannableString(String text) {
        SpannableString spannable = new SpannableString(text);
        // The span covers the whole text; with exclusive flags, text inserted at either end does
        // not get the font.
        spannable.setSpan(new TypefaceSpan(Application.instance().getDefaultFont()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** Enables or disables a manifest component (e.g. an activity alias) of this app. */
    public static void enableComponent(String componentClassName, boolean enabled) {
        Context context = AndroidUtil.getApplicationContext();
        // DONT_KILL_APP applies the change without stopping the running app.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, componentClassName),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** Opens the system settings screen of this app. */
    public static void showAppSettings() {
        Context context = AndroidUtil.getContext();
        // A new task because the context need not be an activity.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
