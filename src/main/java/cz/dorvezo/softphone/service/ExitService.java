package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.dorvezo.app.Application;

/** Runs while the app is in use so that removing its task reaches {@link Application#onTaskRemoved()}. */
public class ExitService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not restarted after the process is killed; it only needs to be running while the task
		// exists.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Application.instance().onTaskRemoved();
		// Stops itself because its only job, forwarding the task removal, is done.
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
