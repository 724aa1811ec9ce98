/*
 * Tests chat delivery between u1, signed in to the app, and u2, who has a separate XMPP connection
 * opened by ServerStandIn.chatAs. A chat listener added before each test collects every message
 * reaching u2 into toBruno. The tests compare that list with local MessageDAO rows and
 * TalkArrayAdapter rows. Two tests start ConnectionService, which carries the app's messages, and
 * the After method stops it and disconnects u2.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixmetec.activity.TalkActivity;
import com.ixmetec.adapter.TalkArrayAdapter;
import com.ixmetec.database.MessageDAO;
import com.ixmetec.model.Message;
import com.ixmetec.model.User;
import com.ixmetec.services.ConnectionService;
import com.ixmetec.utils.Badger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ana chats in the app; the test is Bruno, on his own chat connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends OpenScreens {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Smack's listener thread fills this list while the test thread reads it, so a thread-safe
     * list is used.
     */
    private final List<org.jivesoftware.smack.packet.Message> toBruno = new CopyOnWriteArrayList<>();
    private String brunoToken;
    private XMPPTCPConnection bruno;
    private ServiceController<ConnectionService> service;
    private ActivityController<TalkActivity> talk;

    @Before
    public void connectBoth() throws Exception {
        ServerStandIn.signIn("ana@example.com", "ana123");
        JSONObject login = ServerStandIn.login("bruno@example.com", "bruno123");
        brunoToken = login.getString("token");
        bruno = ServerStandIn.chatAs("u2", brunoToken);
        // The listener is attached to each new chat, whichever side creates it, so messages from
        // u1 are caught from the very first one.
        ChatManager.getInstanceFor(bruno).addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(new ChatMessageListener() {
                    @Override
                    public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
                        toBruno.add(message);
                    }
                });
            }
        });
    }

    @After
    public void disconnect() throws Exception {
        ServerStandIn.stop(service);
        bruno.disconnect();
    }

    /**
     * Builds u2 from a fresh login's user object, so the talk is opened for the same id the chat
     * connection uses.
     */
    private Intent talkWithBruno() throws Exception {
        User user = new User();
        User.populateUser(user, ServerStandIn.login("bruno@example.com", "bruno123").getJSONObject("user"));
        return new Intent(app, TalkActivity.class).putExtra("user", user);
    }

    private TalkArrayAdapter openTalkWithBruno() throws Exception {
        talk = open(TalkActivity.class, talkWithBruno());
        return (TalkArrayAdapter) ((ListView) talk.get().findViewById(R.id.layoutMessages)).getAdapter();
    }

    private void send(String text) {
        ((EditText) talk.get().findViewById(R.id.messageTalk)).setText(text);
        talk.get().findViewById(R.id.buttonSend).performClick();
    }

    @Test
    public void sentMessageGoesOutTurnsSentThenShowsTheReadMark() throws Exception {
        service = ServerStandIn.startConnectionService();
        TalkArrayAdapter adapter = openTalkWithBruno();
        send("Hola Bruno");
        // Sending stores one SENT row from u1 to u2 straight away, before u2 has received
        // anything.
        assertEquals(1, new MessageDAO(app).getMessages("u1", "u2", Message.Mode.SENT).size());

        ServerStandIn.waitUntil(() -> toBruno.size() == 1);
        assertEquals("Hola Bruno", toBruno.get(0).getBody());
        // arrived becomes 1 once the message has gone out. The read mark stays hidden because u2
        // has not read it yet.
        ServerStandIn.waitUntil(() -> adapter.getItem(0).arrived == 1);
        View row = adapter.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.imageViewReceived).getVisibility());

        // u2 marks the message read by its stanza id through the REST call, which flips received
        // to 1 and shows the read mark. A fresh row view is requested each time, because getView
        // with no convert view binds the current item data.
        ServerStandIn.call("PUT", "/message/setRead/", brunoToken, "idMessage=" + toBruno.get(0).getStanzaId());
        ServerStandIn.waitUntil(() -> adapter.getItem(0).received == 1);
        row = adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewReceived).getVisibility());
    }

    @Test
    public void messageFromTheOtherUserIsNotifiedThenSeenInTheOpenChat() throws Exception {
        // Before any talk is open, an incoming message raises the launcher badge to 1, posts one
        // notification and stores one RECEIVED row, which the query with 0 returns.
        service = ServerStandIn.startConnectionService();
        ServerStandIn.send(bruno, "u1", "¿Qué tal?");
        ServerStandIn.waitUntil(() -> Badger.getLauncherBadgerCount(app) == 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServerStandIn.waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals(1, new MessageDAO(app).getMessages("u2", "u1", Message.Mode.RECEIVED, 0).size());

        TalkArrayAdapter adapter = openTalkWithBruno();
        ServerStandIn.send(bruno, "u1", "¿Estás?");
        // With the talk open, the second message appears as row 1 after the first. The stored rows
        // that query returns are cleared, and the badge drops back to 0.
        ServerStandIn.waitUntil(() -> adapter.getCount() == 2);
        assertEquals("¿Estás?", adapter.getItem(1).message);
        ServerStandIn.waitUntil(() -> new MessageDAO(app).getMessages("u2", "u1", Message.Mode.RECEIVED, 0).isEmpty());
        assertEquals(0, Badger.getLauncherBadgerCount(app));
    }

    @Test
    public void aChatClosedBeforeItsHistoryLoadedDoesNotKeepPolling() throws Exception {
        // create then destroy removes the activity before its history could load. The test waits
        // for the private thread field to be set, then expects that thread to end within 2000 ms.
        ActivityController<TalkActivity> closed = Robolectric.buildActivity(TalkActivity.class, talkWithBruno()).create().destroy();
        ServerStandIn.waitUntil(() -> ReflectionHelpers.getField(closed.get(), "thread") != null);
        Thread polling = ReflectionHelpers.getField(closed.get(), "thread");
        polling.join(2000);
        assertFalse(polling.isAlive());
    }

    @Test
    public void emptyMessageSendsNothingAndASixthWithinTenSecondsIsSpam() throws Exception {
        TalkArrayAdapter adapter = openTalkWithBruno();
        // An empty text adds no row.
        send("");
        assertEquals(0, adapter.getCount());

        // Six sends about 5 ms apart fall well inside ten seconds. The first five are stored as
        // SENT and the sixth is refused with the spam toast, so the count is 5, not 6.
        for (int i = 1; i <= 6; i++) {
            send("mensaje " + i);
            Thread.sleep(5);
        }
        assertEquals(talk.get().getString(R.string.alertSpam), ShadowToast.getTextOfLatestToast());
        assertEquals(5, new MessageDAO(app).getMessages("u1", "u2", Message.Mode.SENT).size());
    }
}
