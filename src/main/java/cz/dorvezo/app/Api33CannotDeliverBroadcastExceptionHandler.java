package cz.dorvezo.app;

import android.os.Looper;

import cz.dorvezo.ali.Log;

/** Logs and swallows Android 13's {@code CannotDeliverBroadcastException} on the main thread; passes on the rest. */
public class Api33CannotDeliverBroadcastExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Log LOG = new Log(Api33CannotDeliverBroadcastExceptionHandler.class);
	/**
	 * Matched by name because the class is hidden from the SDK.
	 */
	private static final String EXCEPTION = "android.app.RemoteServiceException$CannotDeliverBroadcastException";

	private final Thread.UncaughtExceptionHandler mNext;

	Api33CannotDeliverBroadcastExceptionHandler(Thread.UncaughtExceptionHandler next) {
		mNext = next;
	}

	public static void attachToThread() {
		Thread main = Looper.getMainLooper().getThread();
		Thread.UncaughtExceptionHandler current = main.getUncaughtExceptionHandler();
		// Skips wrapping when this handler is already installed, so repeated calls don't chain
		// handlers.
		if (!(current instanceof Api33CannotDeliverBroadcastExceptionHandler)) {
			main.setUncaughtExceptionHandler(new Api33CannotDeliverBroadcastExceptionHandler(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		if (!EXCEPTION.equals(e.getClass().getName())) {
			mNext.uncaughtException(thread, e);
			return;
		}
		LOG.warning("Ignoring %s", e);
		// The main loop ended with the exception; keep the main thread serving messages
		if (thread == Looper.getMainLooper().getThread()) {
			// Restarts the main loop; this call does not return while the loop runs.
			Looper.loop();
		}
	}
}
