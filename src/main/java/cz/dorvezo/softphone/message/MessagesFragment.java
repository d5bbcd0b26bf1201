/*
 * Lists the unread messages in the messages tab and opens a conversation on tap. refresh rebuilds
 * every row from the library each time the view is created and each time events change; event
 * changes are posted to the UI thread first. mList is null outside the view's lifetime, so late
 * refreshes do nothing.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;

import java.util.List;

/** The messages tab: the unread messages; a tap opens the message's conversation. */
public class MessagesFragment extends HomeFragment implements Listeners.OnEventsChanged {
    private LinearLayout mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new LinearLayout(requireContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(mList);
        refresh();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onEventsChanged() {
        requireActivity().runOnUiThread(this::refresh);
    }

    private void refresh() {
        if (mList == null) {
            return;
        }
        mList.removeAllViews();
        List<MessageEvent> unread = Instance.Events.getUnreadMessages();
        // An empty list gets a placeholder line, and the loop below then adds no rows.
        if (unread.isEmpty()) {
            TextView none = new TextView(requireContext());
            none.setText(R.string.messages_none);
            mList.addView(none);
        }
        for (MessageEvent message : unread) {
            TextView line = MessageDetailActivity.line(requireContext(), message);
            // The tap passes the message's stream key, so the detail screen shows and marks read
            // the whole conversation, not just this message.
            line.setOnClickListener(v -> startActivity(new Intent(requireContext(), MessageDetailActivity.class)
                    .putExtra("streamKey", message.getStreamKey())));
            mList.addView(line);
        }
    }
}
