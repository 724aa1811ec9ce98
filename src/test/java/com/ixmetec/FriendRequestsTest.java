/*
 * Sends friend requests to u8 from u9 and u12 through the server, then drives u8's app through the
 * drawer count, the requests list, its search filter and the accept or refuse dialogs. Each answer
 * is checked twice: by the toast and list size in the app, and by the friend lists the server
 * returns.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.model.NavigationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Inés and Mario ask Hugo to be friends.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest extends OpenScreens {

    /**
     * Lays the list out so view holders exist, clicks each row whose user id matches, then presses
     * the given button of the latest dialog. If no row matches, the button pressed belongs to
     * whichever dialog was shown last.
     */
    private static void answer(RecyclerView list, String id, int button) throws Exception {
        UserArrayAdapter adapter = (UserArrayAdapter) list.getAdapter();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).id.equals(id)) list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void pendingSendersAreListedFilteredAcceptedAndRefused() throws Exception {
        String hugo = ServerStandIn.signIn("hugo@example.com", "hugo123").token;
        for (String[] sender : new String[][]{{"ines@example.com", "ines123", "u9"}, {"mario@example.com", "mario123", "u12"}}) {
            String token = ServerStandIn.login(sender[0], sender[1]).getString("token");
            ServerStandIn.call("POST", "/user/sendFriendRequest/", token, "idFrom=" + sender[2] + "&idTo=u8");
        }
        MainActivity main = open(MainActivity.class, null).get();
        ListAdapter drawer = ((ListView) main.findViewById(R.id.listViewNavigation)).getAdapter();
        // Waits until the drawer's second item counts 2 requests and the counter view is present,
        // before opening the list.
        ServerStandIn.waitUntil(() -> ((NavigationItem) drawer.getItem(1)).amount == 2 && main.findViewById(R.id.friendRequestNumber) != null);
        Activity requests = openFromDrawer(main, 1);
        RecyclerView list = (RecyclerView) requests.findViewById(R.id.recyclerViewFriendRequests);
        ServerStandIn.waitUntil(() -> list.getAdapter().getItemCount() == 2);

        SearchView search = (SearchView) ((Toolbar) requests.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchUser).getActionView();
        // The query matches without regard to case, so INES leaves only u9. Clearing it restores
        // both rows for the answers below.
        search.setQuery("INES", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("u9", ((UserArrayAdapter) list.getAdapter()).getItem(0).id);
        search.setQuery("", false);

        // The positive button accepts and the negative button refuses. Each answer removes one
        // row.
        answer(list, "u9", AlertDialog.BUTTON_POSITIVE);
        ServerStandIn.waitUntil(() -> "Friend request accepted".equals(ShadowToast.getTextOfLatestToast()));
        ServerStandIn.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        answer(list, "u12", AlertDialog.BUTTON_NEGATIVE);
        ServerStandIn.waitUntil(() -> "Friend request refused".equals(ShadowToast.getTextOfLatestToast()));
        ServerStandIn.waitUntil(() -> list.getAdapter().getItemCount() == 0);

        // Only the accepted sender becomes a friend, and the friendship is recorded on both sides.
        String friends = ServerStandIn.call("GET", "/user/friends/list/", hugo, null);
        assertTrue(friends.contains("\"u9\""));
        assertFalse(friends.contains("\"u12\""));
        String ines = ServerStandIn.login("ines@example.com", "ines123").getString("token");
        assertTrue(ServerStandIn.call("GET", "/user/friends/list/", ines, null).contains("\"u8\""));
    }
}
