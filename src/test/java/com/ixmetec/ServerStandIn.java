package com.ixmetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixmetec.chat.XMPPConnection;
import com.ixmetec.model.User;
import com.ixmetec.services.ConnectionService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.ChatServer;

/**
 * Runs the server stand-in of stubs/ in this process and lets a test act on it as another user.
 */
final class ServerStandIn {

    static void start() throws Exception {
        ChatServer.start("127.0.0.1", "stubs/server/users.tsv");
    }

    /**
     * One REST call as the user of the token; the form goes as the body or, for GET, the query.
     */
    static String call(String method, String action, String token, String form) throws Exception {
        String url = "http://127.0.0.1:5000" + action + "en/" + ("GET".equals(method) && form != null ? "?" + form : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("X-Token", token);
        if (!"GET".equals(method) && form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }

    static JSONObject login(String email, String password) throws Exception {
        return new JSONObject(call("POST", "/user/login/", null, "email=" + email + "&password=" + password));
    }

    /**
     * Stores the signed-in user as the sign-in screen does.
     */
    static User signIn(String email, String password) throws Exception {
        start();
        User.clearConnectedUser(RuntimeEnvironment.getApplication());
        JSONObject reply = login(email, password);
        User.getConnectedUser(RuntimeEnvironment.getApplication());
        User user = new User();
        User.populateUser(user, reply.getJSONObject("user"));
        user.password = password;
        user.token = reply.getString("token");
        User.setConnectedUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /**
     * A plain chat connection of the user of the token, as another person of the chat.
     */
    static XMPPTCPConnection chatAs(String id, String token) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(id, token).setServiceName("127.0.0.1").setHost("127.0.0.1")
                .setPort(ChatServer.XMPP_PORT).build());
        connection.connect();
        connection.login();
        return connection;
    }

    /**
     * A chat message as the app's connection service sends it: the text and its date.
     */
    static void send(XMPPTCPConnection from, String to, String text) throws Exception {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        DefaultPacketExtension date = new DefaultPacketExtension("date", "message:date");
        date.setValue("date", String.valueOf(System.currentTimeMillis()));
        message.addExtension(date);
        message.setBody(text);
        ChatManager.getInstanceFor(from).createChat(to, null).sendMessage(message);
    }

    /**
     * Starts the app's connection service and waits until it is signed in to the chat.
     */
    static ServiceController<ConnectionService> startConnectionService() throws Exception {
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        waitUntil(() -> XMPPConnection.isAuthenticated() && XMPPConnection.getChatListeners().size() > 0);
        return service;
    }

    /**
     * Stops the service and waits until its loop has ended, so nothing of it reaches the next test.
     */
    static void stop(ServiceController<ConnectionService> service) throws Exception {
        if (service == null) return;
        service.destroy();
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        XMPPConnection.disconnect();
    }

    /**
     * Runs the main looper, where Volley delivers its replies, until the condition holds.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
