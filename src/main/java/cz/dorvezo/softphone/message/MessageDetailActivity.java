/*
 * Shows the messages of one conversation, or every unread message when the intent has no
 * "streamKey", as "sender: text" lines in a scrolling list, and then marks them read. The list is
 * built once in onCreate and is not refreshed.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;

import java.util.List;

/** Shows and marks read the messages of the "streamKey" conversation (without one: all unread). */
public class MessageDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String streamKey = getIntent().getStringExtra("streamKey");
        List<MessageEvent> messages = streamKey != null ? Instance.Events.getMessages(streamKey) : Instance.Events.getUnreadMessages();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (MessageEvent message : messages) {
            list.addView(line(this, message));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        // Marking happens after the rows are built, so the query above ran before the read state
        // changed. The same null check that chose the query chooses which mark call runs.
        if (streamKey != null) {
            Instance.Events.markRead(streamKey);
        } else {
            Instance.Events.markAllRead();
        }
    }

    /** @return a text line "sender: text" for the message */
    static TextView line(Context context, MessageEvent message) {
        // Outgoing messages show the "me" label. Incoming ones show the first remote user's
        // display name, falling back to its current transport URI only when the name is null, so
        // an empty name is shown as empty.
        String sender = context.getString(R.string.message_sender_me);
        if (message.isIncoming()) {
            StreamParty party = message.getRemoteUser(0).toStreamParty();
            sender = party.displayName != null ? party.displayName : party.getCurrentTransportUri();
        }
        TextView view = new TextView(context);
        view.setPadding(16, 16, 16, 16);
        view.setText(context.getString(R.string.message_line, sender, message.getText()));
        return view;
    }
}
