/*
 * Sets up on the server that u7 is friends with u2 and has blocked u4. It then opens drawer items
 * 0 and 2 from MainActivity and checks the list each one shows. Both screens use the
 * recyclerViewFriendRequests view, so listOf works for either.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.SearchView;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.activity.TalkActivity;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Gil is friends with Bruno and has blocked Dan.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndBlockedTest extends OpenScreens {

    /**
     * Waits until the list has at least one row, since it fills only after the server replies.
     */
    private static UserArrayAdapter listOf(Activity activity) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewFriendRequests);
        ServerStandIn.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return (UserArrayAdapter) list.getAdapter();
    }

    @Test
    public void drawerOpensTheFriendsAndBlockedListsFromTheServer() throws Exception {
        String gil = ServerStandIn.signIn("gil@example.com", "gil123").token;
        String bruno = ServerStandIn.login("bruno@example.com", "bruno123").getString("token");
        // The friendship needs two calls: u2 sends the request, then u7 accepts it with its own
        // token.
        ServerStandIn.call("POST", "/user/sendFriendRequest/", bruno, "idFrom=u2&idTo=u7");
        ServerStandIn.call("PUT", "/user/acceptFriendRequest/", gil, "idFrom=u2&idTo=u7&accept=true");
        ServerStandIn.call("PUT", "/user/blockUser/", gil, "_id=u4");
        MainActivity main = open(MainActivity.class, null).get();

        Activity friends = openFromDrawer(main, 0);
        UserArrayAdapter adapter = listOf(friends);
        assertEquals("u2", adapter.getItem(0).id);
        SearchView search = (SearchView) ((Toolbar) friends.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchUser).getActionView();
        // The search filters the adapter itself. zzz empties it, and BRU brings back the one
        // friend.
        search.setQuery("zzz", false);
        assertEquals(0, adapter.getItemCount());
        search.setQuery("BRU", false);
        assertEquals(1, adapter.getItemCount());
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.recyclerViewFriendRequests);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // A tap on the friend row starts TalkActivity with that user as the user extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent talk = shadowOf(friends).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals("u2", ((User) talk.getParcelableExtra("user")).id);

        Activity blocked = openFromDrawer(main, 2);
        assertEquals("u4", listOf(blocked).getItem(0).id);
    }
}
