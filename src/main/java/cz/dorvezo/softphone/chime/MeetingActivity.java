package cz.dorvezo.softphone.chime;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;

/**
 * The meeting screen the chat notifications open; shows its intent's text.
 */
public class MeetingActivity extends Activity {
	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mText = new TextView(this);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		mText.setPadding(padding, padding, padding, padding);
		setContentView(mText);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		mText.setText(text != null ? text : getString(R.string.notify_meeting_chat));
	}
}
