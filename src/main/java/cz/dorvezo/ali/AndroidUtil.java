package cz.dorvezo.ali;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import cz.dorvezo.content.GuiContext;

/** Binds the app to its current Android context and gives access to what hangs on it. */
public final class AndroidUtil {

    /** Handler of the main thread. */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** Optional source of replacement strings by resource entry name; null means none. */
    public static Function<String, String> stringsLoader;

    /**
     * Volatile so that readers on other threads see the context most recently set by the
     * activities.
     */
    private static volatile Context sContext;

    private AndroidUtil() {
    }

    /** Sets the current context: the resumed activity, else the application. */
    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean hasContext() {
        return sContext != null;
    }

    /**
     * Throws NullPointerException until setContext has run. Every helper below goes through here,
     * so call hasContext first when that is not certain.
     */
    public static Context getApplicationContext() {
        return sContext.getApplicationContext();
    }

    public static Resources getResources() {
        return getApplicationContext().getResources();
    }

    public static <T> T getSystemService(Class<T> type) {
        return getApplicationContext().getSystemService(type);
    }

    public static String getApplicationId() {
        return getApplicationContext().getPackageName();
    }

    public static boolean checkPermission(String permission) {
        return getApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** @return true when this process is the foreground one */
    public static boolean areWeInForeground(Context context) {
        // getRunningAppProcesses may return null. A process missing from the list counts as not in
        // the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = context.getSystemService(ActivityManager.class).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** @return the drawable drawn into a bitmap */
    public static Bitmap getBitmap(int drawableRes) {
        Drawable drawable = getApplicationContext().getDrawable(drawableRes);
        // A BitmapDrawable's own bitmap is returned, not redrawn.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Drawables without an intrinsic size report -1, so each side is clamped to at least 1
        // pixel, because createBitmap rejects sizes of 0 or less.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static int getColor(int colorRes) {
        return getApplicationContext().getColor(colorRes);
    }

    public static int getDimension(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    /** This app ships no release secret. */
    public static String getReleaseSecret() {
        return null;
    }

    /** @return true when calls are integrated as system-managed ("managed" call integration mode) */
    public static boolean isSystemManagedCallIntegrationEnabled() {
        GuiContext context = GuiContext.peekInstance();
        // False until a GuiContext exists.
        return context != null && "managed".equals(context.callIntegrationMode.get());
    }

    /** Runs the task on the main thread and returns when it has run. */
    public static void rendezvous(Runnable task) {
        // On the main thread the task runs inline, because posting it and then waiting would block
        // the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt this returns without waiting, so the task may still run afterwards. The
            // interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
