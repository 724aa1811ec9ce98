/*
 * Tests chat messages sent while the app's user has no chat connection. Another user sends two
 * messages to u8 and disconnects. Only then is the app's connection service started. Once it is
 * signed in, the test expects both messages stored as received, a single notification counting
 * them, and a launcher badge of 2.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ixmetec.database.MessageDAO;
import com.ixmetec.model.Message;
import com.ixmetec.services.ConnectionService;
import com.ixmetec.utils.Badger;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OfflineMessagesTest {

    @Test
    public void messagesKeptWhileOfflineArriveWithOneNotificationAndTheBadge() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's user is stored as signed in, but nothing connects it to the chat yet, so the
        // two messages must be kept by the server until the service starts.
        ServerStandIn.signIn("hugo@example.com", "hugo123");
        XMPPTCPConnection ines = ServerStandIn.chatAs("u9", ServerStandIn.login("ines@example.com", "ines123").getString("token"));
        ServerStandIn.send(ines, "u8", "Hola Hugo");
        // send stamps each message with System.currentTimeMillis, so this pause keeps the two
        // dates apart.
        Thread.sleep(5);
        ServerStandIn.send(ines, "u8", "¿Surf mañana?");
        // This gives the server time to take both messages before the sender's connection closes.
        Thread.sleep(500);
        ines.disconnect();

        ServiceController<ConnectionService> service = ServerStandIn.startConnectionService();
        try {
            // Both messages must be stored with u9 as sender and u8 as receiver, in RECEIVED mode.
            assertEquals(2, new MessageDAO(app).getMessages("u9", "u8", Message.Mode.RECEIVED, 0).size());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Two messages give one notification that counts them, not one notification each.
            assertEquals(1, shadowOf(manager).getAllNotifications().size());
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("2 unread messages", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(2, Badger.getLauncherBadgerCount(app));
        } finally {
            ServerStandIn.stop(service);
        }
    }
}
