/*
 * Shows a long toast from a string resource on the main thread, whichever thread calls it.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;

public final class ToastUtil {

    private ToastUtil() {
    }

    /** Shows a long toast of the formatted string, on the main thread. */
    public static void longToast(int stringRes, Object... formatArgs) {
        Runnable show = () -> {
            Context context = AndroidUtil.getApplicationContext();
            // Without format arguments the plain getString is used, so a text containing a literal
            // % is never run through the formatter.
            String text = formatArgs.length == 0 ? context.getString(stringRes) : context.getString(stringRes, formatArgs);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else AndroidUtil.handler.post(show);
    }
}
