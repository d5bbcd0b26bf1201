/*
 * Robolectric test of the call history tab, from grouping of entries through the detail screen to
 * deleting selected groups and clearing the history. Calls are made through the engine's Remote
 * and Instance objects before the home screen opens, so the list is built from existing history.
 * The list helpers read mList, which the test sets after launch; longClick selects a group by its
 * shown title, and menuThenButton picks a menu item, answers the dialog it opens, and returns that
 * dialog's message. One entry is marked as recording-protected, and the delete and clear steps
 * check how that entry is treated.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.ScreenTest;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.testing.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The call history tab. */
public class HistoryTest extends ScreenTest {
    /**
     * Both fields are null until the test sets them after launch; every list helper reads mList.
     */
    private HomeActivity mHome;
    private ListView mList;

    @Before
    public void setUp() {
        setWizardDone();
        TestApp.start();
    }

    private static void missed(String uri, String name) {
        // An incoming call hung up before it is answered, which the list then shows under the
        // caller's name.
        Remote.hungUp(Remote.incomingCall("acc1", uri, name, false));
    }

    private List<String> shown() {
        // Each adapter item is a HistoryGroup, so one row can stand for several calls with the
        // same party.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++)
            titles.add(((HistoryGroup) mList.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    private void longClick(String title) {
        // The listener is called directly with a null view; a title that is not shown gives
        // position -1.
        int position = shown().indexOf(title);
        mList.getOnItemLongClickListener().onItemLongClick(mList, null, position, mList.getAdapter().getItemId(position));
    }

    /** Picks the menu item, then the dialog button; returns the dialog's message. */
    private String menuThenButton(int menuItem, int button) {
        // The latest dialog is taken to be the one the menu item opened; the message is read
        // before the click, and null is returned when the dialog has no message view.
        shadowOf(mHome).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        dialog.getButton(button).performClick();
        idle();
        return message != null ? message.getText().toString() : null;
    }

    @Test
    public void listInfoDeleteSelectedAndClearAll() {
        missed("sip:bob@example.test", "Bob");
        CallEvent carol = Instance.Calls.dial("sip:carol@example.test", DialAction.VOICE_CALL);
        Remote.answered(carol);
        Instance.Calls.hangup(carol);
        missed("sip:dave@example.test", "Dave");
        // At this point Dave's call is the latest entry, so index 0 is his; the delete step below
        // expects the recording-protected message for Dave.
        Instance.Events.getCallHistory().get(0).setAttribute("recordingProtected", "1");
        // A second missed call from Bob joins his first one, so the list has three groups: Bob's,
        // newest, first, and Carol's outgoing call, dialled by URI alone, titled by that URI.
        missed("sip:bob@example.test", "Bob");

        mHome = launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .setAction(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.TAB_ID, "history")
                .putExtra(HomeActivity.TAB_QUERY_PARAMS, Uri.parse("app:///history"))).get();
        HistoryFragment history = (HistoryFragment) mHome.getSupportFragmentManager().findFragmentByTag("history");
        assertTrue(history.isSelected());
        mList = (ListView) history.getView();
        assertEquals(List.of("Bob", "Dave", "sip:carol@example.test"), shown());

        // Position 1 is Dave; a click starts the detail screen, and started() finds that intent
        // among those recorded.
        mList.performItemClick(null, 1, mList.getAdapter().getItemId(1));
        Intent info = started(HistoryDetailActivity.class);
        assertNotNull(info);
        HistoryDetailActivity detail = launch(HistoryDetailActivity.class, info).get();
        assertEquals("Dave", detail.getTitle().toString());
        // The first child of the content view holds the detail lines: the party's URI, then a
        // description of the call.
        ViewGroup lines = (ViewGroup) ((ViewGroup) detail.getContentView()).getChildAt(0);
        assertEquals("sip:dave@example.test", ((TextView) lines.getChildAt(0)).getText().toString());
        assertTrue(((TextView) lines.getChildAt(1)).getText().toString().startsWith("Incoming call"));

        longClick("sip:carol@example.test");
        // Menu item 1 with the positive button deletes the selected group.
        menuThenButton(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Bob", "Dave"), shown());

        longClick("Dave");
        // For a group with a protected recording the dialog says so, and the negative button keeps
        // the group while still clearing the selection.
        String message = menuThenButton(1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(mHome.getString(R.string.delete_selected_items_with_recording_protected), message);
        assertEquals(List.of("Bob", "Dave"), shown());
        assertTrue(history.getAdapter().getSelectedEvents().isEmpty());

        // In the clear-history dialog even the negative button clears, but it keeps Dave's
        // protected entry; the positive button then removes that too.
        menuThenButton(HistoryFragment.MENU_CLEAR_HISTORY, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("Dave"), shown());
        menuThenButton(HistoryFragment.MENU_CLEAR_HISTORY, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), shown());

        // A call after a full clear is listed again, and a second clear also empties the engine's
        // history, not just the list.
        missed("sip:erin@example.test", "Erin");
        assertEquals(List.of("Erin"), shown());
        menuThenButton(HistoryFragment.MENU_CLEAR_HISTORY, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), shown());
        assertTrue(Instance.Events.getCallHistory().isEmpty());
    }
}
