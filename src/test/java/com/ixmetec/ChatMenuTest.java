/*
 * Checks the talk screen's toolbar menu against the server's friendship and block state between
 * u10, who is signed in, and u11. Each test opens TalkActivity for u11 and waits for the menu to
 * fill. It then picks items through select and waits for the toast or menu change that the server
 * reply brings. Server state is also changed directly with ServerStandIn.call using u11's own
 * token, and reopening the talk shows how the menu reads that state.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetec.activity.MapActivity;
import com.ixmetec.activity.TalkActivity;
import com.ixmetec.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Juan chats with Lola, who shows her place to friends only.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest extends OpenScreens {

    private final Context app = RuntimeEnvironment.getApplication();
    private String juanToken;
    /**
     * Holds the talk opened last. menu and select always act on it, so each reopen changes what
     * they address.
     */
    private ActivityController<TalkActivity> talk;

    @Before
    public void signIn() throws Exception {
        juanToken = ServerStandIn.signIn("juan@example.com", "juan123").token;
    }

    /**
     * Builds u11 from the user object of a fresh login, not from the signed-in session, and passes
     * it as the user extra. It returns only once the toolbar menu has items, since the items are
     * added after the activity starts.
     */
    private Menu openTalkWithLola() throws Exception {
        User lola = new User();
        User.populateUser(lola, ServerStandIn.login("lola@example.com", "lola123").getJSONObject("user"));
        talk = open(TalkActivity.class, new Intent(app, TalkActivity.class).putExtra("user", lola));
        ServerStandIn.waitUntil(() -> menu().size() > 0);
        return menu();
    }

    private Menu menu() {
        return ((Toolbar) talk.get().findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Calls onOptionsItemSelected directly with the menu's own item. This runs the same branch a
     * tap would, without laying out the toolbar.
     */
    private void select(int item) throws Exception {
        talk.get().onOptionsItemSelected(menu().findItem(item));
    }

    private void waitForToast(String text) throws Exception {
        // Matches only the latest toast's text. A toast with the same text from an earlier step of
        // the same test would end the wait at once.
        ServerStandIn.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void friendRequestThenShowLocationForFriendsThenUnfriend() throws Exception {
        Menu menu = openTalkWithLola();
        // Before any request, show_location is hidden and friend_request is shown, since the two
        // users are not friends yet.
        assertTrue(!menu.findItem(R.id.show_location).isVisible() && menu.findItem(R.id.friend_request).isVisible());
        select(R.id.friend_request);
        waitForToast("Friend request sent");
        String lola = ServerStandIn.login("lola@example.com", "lola123").getString("token");
        // Accepts the request as u11, with u11's own token, so the next open sees the two as
        // friends. The expected reply is the server's exact body.
        assertEquals("Friend request accepted", ServerStandIn.call("PUT", "/user/acceptFriendRequest/", lola, "idFrom=u10&idTo=u11&accept=true"));

        menu = openTalkWithLola();
        // Waits on unfriend because the menu is first shown before the friendship check returns.
        // Only after that are the other two items settled.
        ServerStandIn.waitUntil(() -> menu().findItem(R.id.unfriend).isVisible());
        assertTrue(menu.findItem(R.id.show_location).isVisible() && !menu.findItem(R.id.friend_request).isVisible());
        select(R.id.show_location);
        Intent map = shadowOf(talk.get()).getNextStartedActivity();
        MapActivity place = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        // The map screen's info text should name the city stored for u11. This is how the test
        // knows the friend's place was shown.
        assertTrue(((TextView) place.findViewById(R.id.textViewMapInfo)).getText().toString().contains("Málaga"));

        // When u11 blocks u10, show_location hides while unfriend stays, so block and friendship
        // are read separately. The block is lifted at once so it cannot affect the unfriend step.
        ServerStandIn.call("PUT", "/user/blockUser/", lola, "_id=u10");
        openTalkWithLola();
        ServerStandIn.waitUntil(() -> !menu().findItem(R.id.show_location).isVisible() && menu().findItem(R.id.unfriend).isVisible());
        ServerStandIn.call("PUT", "/user/unblock/", lola, "_id=u10");

        select(R.id.unfriend);
        waitForToast("You are no longer friends");
        // After unfriending, the menu returns to its first state without the talk being reopened.
        ServerStandIn.waitUntil(() -> menu().findItem(R.id.friend_request).isVisible() && !menu().findItem(R.id.unfriend).isVisible());
    }

    @Test
    public void blockAndUnblockSwitchTheMenuItems() throws Exception {
        openTalkWithLola();
        select(R.id.block);
        waitForToast("User blocked");
        ServerStandIn.waitUntil(() -> menu().findItem(R.id.unblock).isVisible() && !menu().findItem(R.id.block).isVisible());
        // u10's block list on the server must name u11 once the menu has switched. This shows the
        // menu follows the server, not only a local flag.
        assertTrue(ServerStandIn.call("GET", "/user/block/list/", juanToken, null).contains("\"u11\""));

        select(R.id.unblock);
        waitForToast("User unblocked");
        ServerStandIn.waitUntil(() -> menu().findItem(R.id.block).isVisible() && !menu().findItem(R.id.unblock).isVisible());
        // Unblocking leaves the list empty, in the server's exact JSON shape.
        assertEquals("{\"usersBlocked\":[]}", ServerStandIn.call("GET", "/user/block/list/", juanToken, null));
    }

    @Test
    public void clearTheTalkAndReportTheUser() throws Exception {
        openTalkWithLola();
        ((EditText) talk.get().findViewById(R.id.messageTalk)).setText("Hola Lola");
        talk.get().findViewById(R.id.buttonSend).performClick();
        select(R.id.clearTalk);
        // clearTalk is checked without a wait, so both the toast and the empty list must come
        // straight from the selection on the main thread.
        assertEquals(app.getString(R.string.messagesErased), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) talk.get().findViewById(R.id.layoutMessages)).getAdapter().getCount());

        select(R.id.reportUser);
        // The report dialog is the latest alert dialog. Its motive field is filled before the
        // positive button is pressed, so the report carries text.
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) report.findViewById(R.id.editTextMotive)).setText("Spam");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Thanks, the user has been reported");
    }
}
