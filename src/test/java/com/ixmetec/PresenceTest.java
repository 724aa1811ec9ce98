/*
 * Tests presence in both directions between the app's user and a friend who acts on a separate
 * Smack connection. The first test makes the two friends through REST calls and stores the friend
 * locally. It opens the main and talk screens and waits for the friend's presence indicator. It
 * then drives screen off, screen on and a background process state, checking each status the app
 * sends over the chat and each value it stores on the server. The second test feeds an unavailable
 * presence directly to the service's packet filter.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.activity.TalkActivity;
import com.ixmetec.database.UserDAO;
import com.ixmetec.model.User;
import com.ixmetec.services.ConnectionService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rosa uses the app; her friend Pablo is the test, on his own chat connection.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest extends OpenScreens {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The shadow ActivityManager reports a single process of the app's package with this
     * importance, so any foreground check in the app sees this value.
     */
    private void appIn(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.ixmetec", 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void presenceOfFriendsIsShownAndOwnPresenceFollowsScreenAndForeground() throws Exception {
        String rosa = ServerStandIn.signIn("rosa@example.com", "rosa123").token;
        JSONObject login = ServerStandIn.login("pablo@example.com", "pablo123");
        // The friend, u14, sends the request and u15 accepts it with its own token, so the two are
        // friends on the server before any screen opens.
        ServerStandIn.call("POST", "/user/sendFriendRequest/", login.getString("token"), "idFrom=u14&idTo=u15");
        ServerStandIn.call("PUT", "/user/acceptFriendRequest/", rosa, "idFrom=u14&idTo=u15&accept=true");
        User pabloUser = new User();
        User.populateUser(pabloUser, login.getJSONObject("user"));
        // The local record names u15 in talkedTo and is inserted before MainActivity opens; the
        // talks list below is expected to show this friend at position 0.
        pabloUser.talkedTo = "u15";
        new UserDAO(app).insert(pabloUser);
        // The app is reported as in the foreground before the main screen and the service start,
        // so it can go online from the start.
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ActivityController<MainActivity> main = open(MainActivity.class, null);

        XMPPTCPConnection pablo = ServerStandIn.chatAs("u14", login.getString("token"));
        // The Smack listener adds from its own thread while waitUntil reads on the test thread,
        // hence a copy-on-write list.
        List<String> fromRosa = new CopyOnWriteArrayList<>();
        // Every presence reaching the friend is recorded by its status text, in order, so the last
        // entry is the latest presence the app sent.
        pablo.addAsyncPacketListener(stanza -> fromRosa.add(((Presence) stanza).getStatus()), new PacketTypeFilter(Presence.class));
        // The listener is added before the service starts, so the app's first presence is not
        // missed.
        ServiceController<ConnectionService> service = ServerStandIn.startConnectionService();
        try {
            // Pablo goes online as the app does: on the server, then over the chat
            ServerStandIn.call("PUT", "/user/setPresence/", login.getString("token"), "presence=1");
            Presence online = new Presence(Presence.Type.available);
            online.setStatus("online");
            pablo.sendPacket(online);
            RecyclerView talks = (RecyclerView) main.get().findViewById(R.id.recyclerUsersTalk);
            // A RecyclerView has no size until it is measured and laid out, so each try lays it
            // out; until row 0 exists, findViewHolderForAdapterPosition returns null, and the
            // resulting exception counts as not there yet.
            ServerStandIn.waitUntil(() -> {
                talks.measure(0, 0);
                talks.layout(0, 0, 480, 800);
                return talks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewPresence).getVisibility() == View.VISIBLE;
            });
            // The friend goes in the "user" extra, so the talk screen is for this friend and its
            // own presence indicator must turn visible.
            ActivityController<TalkActivity> talk = open(TalkActivity.class, new Intent(app, TalkActivity.class).putExtra("user", pabloUser));
            ServerStandIn.waitUntil(() -> talk.get().findViewById(R.id.imageViewPresence).getVisibility() == View.VISIBLE);

            // Waiting for a first "online" makes the later "offline" a real change.
            ServerStandIn.waitUntil(() -> fromRosa.contains("online"));
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            ServerStandIn.waitUntil(() -> fromRosa.get(fromRosa.size() - 1).equals("offline"));
            // The server keeps presence as "0" after screen off and as "1" after screen on.
            assertEquals("0", presenceOnServer(rosa));
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            ServerStandIn.waitUntil(() -> fromRosa.get(fromRosa.size() - 1).equals("online"));
            assertEquals("1", presenceOnServer(rosa));
            // The screen stays on, but with the process cached the app is out of the foreground
            // and must send "offline" again.
            appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            ServerStandIn.waitUntil(() -> fromRosa.get(fromRosa.size() - 1).equals("offline"));
        } finally {
            ServerStandIn.stop(service);
            pablo.disconnect();
        }
    }

    @Test
    public void aPresenceWithoutStatusIsStoredAsOffline() throws Exception {
        ServerStandIn.signIn("rosa@example.com", "rosa123");
        // The friend is stored as online first, so the check below shows a change.
        User pablo = new User();
        pablo.id = "u14";
        pablo.presence = User.ONLINE;
        new UserDAO(app).insert(pablo);
        ServiceController<ConnectionService> service = ServerStandIn.startConnectionService();
        try {
            // No status is set on this presence; the service must still store it as offline.
            Presence gone = new Presence(Presence.Type.unavailable);
            // The sender address has a host and a resource after the id, but the stored user is
            // then looked up by the bare id u14.
            gone.setFrom("u14@127.0.0.1/Smack");
            ((PacketFilter) ReflectionHelpers.getField(service.get(), "packetFilter")).accept(gone);
            assertEquals(User.OFFLINE, (int) new UserDAO(app).getUser("u14").presence);
        } finally {
            ServerStandIn.stop(service);
        }
    }

    /**
     * Reads the presence of u15 from /user/info/ as the string the server returns.
     */
    private static String presenceOnServer(String token) throws Exception {
        return new JSONObject(ServerStandIn.call("GET", "/user/info/", token, "id=u15")).getJSONObject("user").getString("presence");
    }
}
