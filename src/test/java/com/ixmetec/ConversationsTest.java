/*
 * Checks the talks list on MainActivity for u12. received writes a talk partner and its messages
 * straight into UserDAO and MessageDAO, so the list, its order, the unread count and erasing all
 * come from local data. longPress sends a real down-then-up touch to a row and then picks an
 * option of the talk dialog.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.database.MessageDAO;
import com.ixmetec.database.UserDAO;
import com.ixmetec.model.Message;
import com.ixmetec.model.User;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends OpenScreens {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A talk that Mario received, stored as the connection service stores it. */
    private void received(String email, String password, long date, int unread) throws Exception {
        // The partner comes from the server's login reply. talkedTo and dateTalkedTo tie it to u12
        // and give the list its sort key.
        User from = new User();
        User.populateUser(from, ServerStandIn.login(email, password).getJSONObject("user"));
        from.talkedTo = "u12";
        from.dateTalkedTo = date;
        new UserDAO(app).insert(from);
        // Stores unread RECEIVED messages, each with a dateSent one higher than the last so the
        // rows stay distinct. For example, unread 2 gives Hola 0 and Hola 1.
        for (int i = 0; i < unread; i++) {
            Message message = new Message();
            message.from = from.id;
            message.to = "u12";
            message.message = "Hola " + i;
            message.mode = Message.Mode.RECEIVED;
            message.date = date;
            message.dateSent = date + i;
            new MessageDAO(app).insert(message);
        }
    }

    private static void longPress(RecyclerView list, int position, int option) {
        // RecyclerView creates no view holders until it is measured and laid out. The 480 by 800
        // layout is therefore needed before findViewHolderForAdapterPosition returns a row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Held down and released as a finger does: the release must not also open the talk
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One second on the main looper passes the long-press timeout, so the dialog opens while
        // the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The release must start no activity, so the talk is not opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView options = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listViewTalkOption);
        // option is the row index in the dialog's list, passed as both position and id. The test
        // uses 0 to open the profile and 1 to erase.
        options.performItemClick(options.getChildAt(option), option, option);
    }

    @Test
    public void talksNewestFirstWithUnreadCountsThenProfileAndErase() throws Exception {
        ServerStandIn.signIn("mario@example.com", "mario123");
        // u10 gets the later date 2000 and two messages, and u11 gets 1000 and one message. Newest
        // first therefore puts u10 at position 0 with a count of 2.
        received("lola@example.com", "lola123", 1000L, 1);
        received("juan@example.com", "juan123", 2000L, 2);
        ActivityController<MainActivity> main = open(MainActivity.class, null);
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.recyclerUsersTalk);
        UserArrayAdapter adapter = (UserArrayAdapter) list.getAdapter();
        ServerStandIn.waitUntil(() -> adapter.getItemCount() == 2);
        assertEquals("u10", adapter.getItem(0).id);
        assertEquals("u11", adapter.getItem(1).id);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("2", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.numberOfMessages)).getText());

        longPress(list, 0, 0);
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" Juan", ((TextView) profile.findViewById(R.id.userName)).getText().toString());

        longPress(list, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the erase drops u10 from the list and its messages from the store, which
        // leaves only u11.
        ServerStandIn.waitUntil(() -> adapter.getItemCount() == 1);
        assertEquals(app.getString(R.string.talkErased), ShadowToast.getTextOfLatestToast());
        assertEquals("u11", adapter.getItem(0).id);
        assertTrue(new MessageDAO(app).getMessages("u10", "u12").isEmpty());
    }
}
