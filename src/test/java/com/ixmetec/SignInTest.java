/*
 * Tests sign in, starting signed out. Before each test the server starts and the stored user is
 * cleared. MainActivity is opened with the launcher intent and starts the sign-in screen, which is
 * then built from that intent. Each test fills the email and password and taps sign in, then
 * checks a good login, an empty password or a wrong password.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.activity.MenuActivity;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.model.NavigationItem;
import com.ixmetec.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends OpenScreens {

    private ActivityController<MainActivity> main;
    private MenuActivity menu;

    @Before
    public void openTheAppSignedOut() throws Exception {
        // The server is started here because no signIn helper runs in these tests.
        ServerStandIn.start();
        User.clearConnectedUser(RuntimeEnvironment.getApplication());
        // Opening with the launcher intent and no stored user makes MainActivity start the sign-in
        // screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixmetec");
        main = open(MainActivity.class, launcher);
        Intent signIn = shadowOf(main.get()).getNextStartedActivity();
        // The sign-in screen is built directly, not through open, so closeScreens does not close
        // it.
        menu = Robolectric.buildActivity(MenuActivity.class, signIn).setup().get();
    }

    private void signIn(String email, String password) {
        ((EditText) menu.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) menu.findViewById(R.id.editTextPassword)).setText(password);
        menu.findViewById(R.id.buttonSignIn).performClick();
    }

    @Test
    public void goodPasswordOpensTheAppWithTheUserStoredAndListsFilled() throws Exception {
        // Another user sends a friend request to u3 before sign in, so the drawer should count one
        // pending request afterwards.
        String dan = ServerStandIn.login("dan@example.com", "dan123").getString("token");
        ServerStandIn.call("POST", "/user/sendFriendRequest/", dan, "idFrom=u4&idTo=u3");
        signIn("carla@example.com", "carla123");
        // The sign-in screen finishing marks a login that succeeded and was handled.
        ServerStandIn.waitUntil(() -> menu.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        User user = User.getConnectedUser(RuntimeEnvironment.getApplication());
        assertEquals("u3", user.id);
        assertFalse(user.token.isEmpty());

        // The main screen is paused and stopped as if covered, given the result of its pending
        // sign-in request, then brought back the way Android returns to it.
        main.pause().stop();
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        main.restart().start().resume();
        final ListAdapter drawer = ((ListView) main.get().findViewById(R.id.listViewNavigation)).getAdapter();
        // Drawer entry 1 must count the one friend request, which arrives through Volley after the
        // return.
        ServerStandIn.waitUntil(() -> ((NavigationItem) drawer.getItem(1)).amount == 1);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.cardViewFriendRequestNumber).getVisibility());

        ((SearchView) main.get().findViewById(R.id.editTextInterests)).setQuery("music", false);
        UserArrayAdapter found = (UserArrayAdapter) ((RecyclerView) main.get().findViewById(R.id.recyclerSearchUsers)).getAdapter();
        ServerStandIn.waitUntil(() -> found.getItemCount() > 0);
        // Every result must have the signed-in user's country.
        for (User other : found.getList()) assertEquals("Spain", other.country);
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        // An empty password shows the emptyFields toast and leaves the screen open, without any
        // request.
        signIn("ana@example.com", "");

        assertEquals(menu.getString(R.string.emptyFields), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        signIn("ana@example.com", "wrong");
        // The reply arrives asynchronously, so the test waits for a toast first.
        ServerStandIn.waitUntil(() -> ShadowToast.getLatestToast() != null);

        // The toast shows the message text from the server's reply.
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
    }
}
