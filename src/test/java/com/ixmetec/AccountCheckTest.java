/*
 * Robolectric tests that run with an account signed in before each test. The first opens
 * MainActivity and waits for a toast. It checks the toast's text, scans the activities it started
 * for MenuActivity, and checks that the stored user's email is now empty. The second starts
 * ConnectionService, waits until it stops itself, and checks the same cleared email.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.activity.MenuActivity;
import com.ixmetec.model.User;
import com.ixmetec.services.ConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountCheckTest extends OpenScreens {

    @Before
    public void signInNotAllowedAccount() throws Exception {
        // This runs before each test, so both tests start with this account signed in.
        ServerStandIn.signIn("eva@example.com", "eva123");
    }

    @Test
    public void notAllowedAccountIsToldAndSentBackToSignIn() throws Exception {
        MainActivity main = open(MainActivity.class, null).get();
        ServerStandIn.waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("This account is not allowed to use the app", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        // Other started activities are skipped; if none is MenuActivity, next ends as null and the
        // assertion below fails.
        while (next != null && !next.getComponent().getClassName().equals(MenuActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(User.getConnectedUser(main).email.isEmpty());
    }

    @Test
    public void connectionServiceStopsOnTheSame401() throws Exception {
        // The service is created and given one start command, with flags 0 and start id 1.
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        ServerStandIn.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        assertTrue(User.getConnectedUser(RuntimeEnvironment.getApplication()).email.isEmpty());
    }
}
