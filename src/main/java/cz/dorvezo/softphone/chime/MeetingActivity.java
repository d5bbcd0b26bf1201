package cz.dorvezo.softphone.chime;

import android.os.Bundle;
import android.widget.TextView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;

/**
 * The meeting screen the chat notifications open (their intent carries no more than its action).
 */
public class MeetingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// 16 dp in pixels: on a density 2.0 screen the padding is 32 px.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(R.string.notify_channel_chime);
		setContentView(text);
	}
}
