package cz.dorvezo.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Base of the app's activities: tracks the live ones; the resumed one is the {@link AndroidUtil} context. */
public class Activity extends AppCompatActivity {
	/** Live activities in creation order. */
	private static final List<Activity> sLive = new ArrayList<>();
	/** Live activities that were resumed, the most recently resumed last. */
	private static final List<Activity> sResumed = new ArrayList<>();
	/** Run once no activity is live (see {@link #finishAll(Runnable)}). */
	private static final List<Runnable> sWhenAllFinished = new ArrayList<>();

	/** @return the most recently resumed live activity, else the most recently created one, else null */
	public static Activity getLast() {
		// These lists are plain ArrayLists changed from lifecycle callbacks, so use them from the
		// main thread only.
		if (!sResumed.isEmpty())
			return sResumed.get(sResumed.size() - 1);
		return sLive.isEmpty() ? null : sLive.get(sLive.size() - 1);
	}

	public static void forEach(Consumer<? super Activity> action) {
		// Iterates over a copy, so the action may change the list.
		new ArrayList<>(sLive).forEach(action);
	}

	public static void finishAll() {
		forEach(android.app.Activity::finish);
	}

	/** Finishes every live activity; {@code then} runs once all are destroyed (at once when none is live). */
	public static void finishAll(Runnable then) {
		if (sLive.isEmpty()) {
			then.run();
			return;
		}
		// The callback is queued and runs from the last onDestroy.
		sWhenAllFinished.add(then);
		finishAll();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Registered before super.onCreate, so code that runs inside it already finds this
		// activity.
		sLive.add(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing and then adding moves it to the end without duplicates.
		sResumed.remove(this);
		sResumed.add(this);
		AndroidUtil.setContext(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sLive.remove(this);
		sResumed.remove(this);
		// Falls back to the application only when this activity was current, so a newer resumed
		// activity stays the context.
		if (AndroidUtil.getContext() == this)
			AndroidUtil.setContext(getApplication());
		if (sLive.isEmpty() && !sWhenAllFinished.isEmpty()) {
			// Copied and cleared before running, so each callback runs once and may queue a new
			// one safely.
			List<Runnable> then = new ArrayList<>(sWhenAllFinished);
			sWhenAllFinished.clear();
			then.forEach(Runnable::run);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public View getContentView() {
		ViewGroup content = findViewById(android.R.id.content);
		// Null before setContentView.
		return content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
	}

	public boolean shouldAskPermissionFromSdk() {
		return true;
	}
}
