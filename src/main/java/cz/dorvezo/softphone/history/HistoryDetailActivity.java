/*
 * Builds a read-only detail screen for one call history group from the intent, showing its remote
 * URI and then one line per call with the start time and direction. The rows are plain TextViews
 * in a vertical LinearLayout inside a ScrollView, built once in onCreate and never refreshed.
 */
package cz.dorvezo.softphone.history;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Collections;

/** Shows the history group of the "history_group" extra: the party and each of its calls. */
public class HistoryDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group sits inside a nested Bundle under the same key, so both the bundle extra and
        // the parcelable in it must be named "history_group"; without the bundle, getBundleExtra
        // gives null and this line throws.
        HistoryGroup group = getIntent().getBundleExtra("history_group").getParcelable("history_group");
        setTitle(group.getTitle());
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(text(group.remoteUri));
        // Calls deleted since the group was built are skipped, because getCallEvents keeps only
        // ids still in the current history.
        for (CallEvent call : HistoryUtil.getCallEvents(Collections.singletonList(group))) {
            String time = DateUtils.formatDateTime(this, call.getStartTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            list.addView(text(getString(call.getDirection() == CallEvent.OUTGOING ? R.string.history_outgoing : R.string.history_incoming, time)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private TextView text(String text) {
        TextView view = new TextView(this);
        view.setPadding(16, 16, 16, 16);
        view.setText(text);
        return view;
    }
}
