/*
 * Helpers for Robolectric notification tests that read what the app posted through the shadow
 * NotificationManager. They expose a notification's title, text, action labels, channel name and
 * group-summary flag. An action can be fired by handing its saved PendingIntent intent straight to
 * NotificationBroadcastReceiver, with an optional RemoteInput reply. Both posted and fire idle the
 * main looper, so work queued on the main thread runs before the test reads the result. started
 * drains the activities launched so far, and setForeground sets the process importance that the
 * shadow ActivityManager reports.
 */
package cz.dorvezo.softphone.notification;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads posted notifications and fires their actions (notification tests). */
final class NotifyTestSupport {
	/**
	 * Private constructor: the class holds only static helpers.
	 */
	private NotifyTestSupport() {
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs every task queued on the paused main looper, so work posted through a Handler has
		// happened before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static NotificationManager nm() {
		return app().getSystemService(NotificationManager.class);
	}

	/** @return the notification posted under the type, null when none */
	static Notification posted(NotificationEmitter.Type type) {
		// Idling first lets a notification queued on the main thread be posted before the lookup.
		idle();
		// Looks up by the type's id alone; null when nothing is posted under it.
		return shadowOf(nm()).getNotification(type.getId());
	}

	static String title(Notification n) {
		// String.valueOf turns a missing title into the text "null" instead of throwing, so
		// assertions can compare against "null".
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static List<String> actions(Notification n) {
		List<String> titles = new ArrayList<>();
		// A notification without actions yields an empty list.
		if (n.actions != null) {
			for (Notification.Action a : n.actions) titles.add(String.valueOf(a.title));
		}
		return titles;
	}

	static Notification.Action action(Notification n, String title) {
		// Unlike actions, this assumes n.actions is non-null; contentEquals compares the title's
		// characters, so a styled CharSequence title still matches, and the first match wins.
		for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
		throw new AssertionError("no action " + title + " in " + actions(n));
	}

	/** @return the user-visible name of the notification's channel (it must exist) */
	static String channel(Notification n) {
		// Asserting first fails with the channel id in the message instead of a
		// NullPointerException on the next line.
		assertNotNull("channel " + n.getChannelId(), nm().getNotificationChannel(n.getChannelId()));
		return String.valueOf(nm().getNotificationChannel(n.getChannelId()).getName());
	}

	static boolean isSummary(Notification n) {
		return (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
	}

	/**
	 * Returns the Intent the PendingIntent was created with, as Robolectric recorded it.
	 */
	static Intent saved(PendingIntent pi) {
		return shadowOf(pi).getSavedIntent();
	}

	/** Delivers a broadcast action to the receiver, with the typed reply when given. */
	static void fire(Notification.Action action, String reply) {
		// Copying keeps the reply results out of the intent saved in the PendingIntent, which
		// later fires of the same action reuse.
		Intent intent = new Intent(saved(action.actionIntent));
		if (reply != null) {
			Bundle results = new Bundle();
			// The reply goes under the result key of the action's first RemoteInput, so a reply to
			// an action without RemoteInputs throws here.
			results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), reply);
			android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
		}
		// onReceive is called directly with the application context rather than through a sent
		// broadcast; the following idle runs what it posted.
		new NotificationBroadcastReceiver().onReceive(app(), intent);
		idle();
	}

	/** @return "class action" of each activity started since the last call */
	static List<String> started() {
		List<String> started = new ArrayList<>();
		// getNextStartedActivity removes each intent it returns, so this loop drains the queue and
		// the next call sees only later starts.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
			// The regex drops everything through the last dot, for example ".app.HomeActivity"
			// becomes "HomeActivity"; an intent without an action appends "null".
			started.add(i.getComponent().getShortClassName().replaceFirst(".*\\.", "") + " " + i.getAction());
		}
		return started;
	}

	static void setForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), Process.myPid(), null);
		// Foreground maps to IMPORTANCE_FOREGROUND; anything else maps to IMPORTANCE_CACHED, a
		// background process.
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// Replaces the whole process list, so only this package's process is reported, with the
		// chosen importance.
		shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
	}
}
