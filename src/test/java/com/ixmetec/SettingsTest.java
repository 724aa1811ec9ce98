/*
 * Tests the settings tab of the main screen for a signed-in user. Each field opens an AlertDialog;
 * confirming it sends the change to the server, and the shown value is then redrawn. Before each
 * test a user is signed in and MainActivity is opened. stored() reads the user back from the
 * server, so waits compare what was actually saved. Other tests cover retrying a failed save,
 * confirming without a change, and the hide-presence switch.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.config.Configuration;
import com.ixmetec.fragment.ConfigurationFragment;
import com.ixmetec.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends OpenScreens {

    private MainActivity main;
    private String token;

    /**
     * Runs before each test; signIn also starts the server, and the token is kept so stored() can
     * read the user back.
     */
    @Before
    public void openSettingsTab() throws Exception {
        token = ServerStandIn.signIn("gil@example.com", "gil123").token;
        main = open(MainActivity.class, null).get();
    }

    /**
     * Overloads OpenScreens.open: it taps a field's row and returns the newest AlertDialog, the
     * one that tap showed.
     */
    private AlertDialog open(int field) {
        main.findViewById(field).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads user u7 from the server with the signed-in user's token.
     */
    private JSONObject stored() throws Exception {
        return new JSONObject(ServerStandIn.call("GET", "/user/info/", token, "id=u7")).getJSONObject("user");
    }

    private String shown(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void dialogsSendChangesToTheServerAndRedraw() throws Exception {
        AlertDialog dialog = open(R.id.layoutDisplayNameField);
        ((RadioButton) dialog.findViewById(R.id.radioButtonCompleteName)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server is checked first, then the fragment, because the redraw follows the reply
        // that Volley delivers on the main looper.
        ServerStandIn.waitUntil(() -> stored().getString("displayName").equals("Gil Moreno"));
        ServerStandIn.waitUntil(() -> shown(ConfigurationFragment.configLayout.textDisplayName).equals("Gil Moreno"));

        dialog = open(R.id.layoutInterestsField);
        ((EditText) dialog.findViewById(R.id.editTextInterests)).setText("Ajedrez, Fútbol");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server keeps a lower-case, unaccented form in interestsNormalized, while the screen
        // keeps the text as typed.
        ServerStandIn.waitUntil(() -> stored().getString("interestsNormalized").equals("ajedrez, futbol"));
        ServerStandIn.waitUntil(() -> shown(ConfigurationFragment.configLayout.textInterests).equals("Ajedrez, Fútbol"));

        dialog = open(R.id.layoutMapVisibilityField);
        ((RadioButton) dialog.findViewById(R.id.radioButtonNone)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The "None" choice is saved as 2 and shown as "Nobody".
        ServerStandIn.waitUntil(() -> stored().getInt("mapVisibility") == 2);
        ServerStandIn.waitUntil(() -> shown(ConfigurationFragment.configLayout.textVisibility).equals("Nobody"));
    }

    @Test
    public void anEditThatFailedToSaveIsSentAgainWhenConfirmedAgain() throws Exception {
        // URL_PATH is static, so pointing it at port 1 makes this save fail; it is restored in
        // finally so later requests reach the server.
        String server = Configuration.URL_PATH;
        Configuration.URL_PATH = "http://127.0.0.1:1";
        try {
            AlertDialog dialog = open(R.id.layoutDisplayNameField);
            ((RadioButton) dialog.findViewById(R.id.radioButtonCompleteName)).setChecked(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // After confirming, the newest dialog is the progress dialog, and its closing shows
            // that the failed request has ended.
            Dialog progress = ShadowDialog.getLatestDialog();
            ServerStandIn.waitUntil(() -> !progress.isShowing());
        } finally {
            Configuration.URL_PATH = server;
        }
        // After the failure, the screen keeps the old display name.
        assertEquals("Gil", shown(ConfigurationFragment.configLayout.textDisplayName));

        // Choosing the same value again must send it again: the failed save must not count as
        // stored.
        AlertDialog dialog = open(R.id.layoutDisplayNameField);
        ((RadioButton) dialog.findViewById(R.id.radioButtonCompleteName)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerStandIn.waitUntil(() -> stored().getString("displayName").equals("Gil Moreno"));
    }

    @Test
    public void confirmingWithoutAChangeSendsNothing() {
        AlertDialog dialog = open(R.id.layoutDisplayNameField);
        // Confirming with no radio button changed must show no progress dialog, so no request
        // starts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void hidePresenceStoresTheSettingAndGoesOffline() {
        // The signed-in user starts online.
        assertEquals(User.ONLINE, (int) User.getConnectedUser(main).presence);
        ((Switch) main.findViewById(R.id.switchPresence)).setChecked(true);

        // Turning the switch on stores the setting, sets the user offline and reports the presence
        // as not updated.
        assertTrue(User.getHidePresence(main));
        assertEquals(User.OFFLINE, (int) User.getConnectedUser(main).presence);
        assertFalse(User.isPresenceUpdated(main));
    }
}
