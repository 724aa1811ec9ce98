/*
 * Holds one process-wide XMPP client in static fields and wraps the Smack calls the app needs on
 * it. connect builds the TCP connection on first use from the stored logged-in user's id and
 * token, opens it, logs in when the session is not yet authenticated, and then gets the
 * ChatManager for it. Chats, listeners and sends all use that shared state, so setup or connect
 * must run before the other methods, and createChat must run before either sendMessage.
 */
package com.ixmetec.chat;

import android.content.Context;

import com.ixmetec.config.Configuration;
import com.ixmetec.model.User;

import java.util.Set;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class XMPPConnection {
    
    private static AbstractXMPPConnection connection;
    private static ChatManager chatManager;
    private static Chat chat;
    private static Context mContext;

    /**
     * Only builds the connection object; nothing is opened until connect. Service name and host
     * both come from XMPP_HOST, so the account's domain is the same as the server address.
     */
    public static void setup(Context context){

        mContext = context;

        User loggedUser = User.getConnectedUser(mContext);

        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(loggedUser.id, loggedUser.token)
                .setPort(Configuration.XMPP_PORT)
                .setServiceName(Configuration.XMPP_HOST)
                .setHost(Configuration.XMPP_HOST)
                .build();

        connection = new XMPPTCPConnection(config);
    }

    public static void connect(Context context){

        try{

            if(connection == null)
                setup(context);

            connection.connect();

            if(!isAuthenticated())
                authenticate();

            createChatManager();
        }
        catch(Exception e){
            // connection failures are ignored
        }
    }

    public static void authenticate() throws Exception {
        connection.login();
    }

    public static void createChatManager(){
        chatManager =  ChatManager.getInstanceFor(connection);
    }

    public static void disconnect(){
        connection.disconnect();
    }

    /**
     * Reports false before any connection has been built, instead of touching the null field.
     */
    public static boolean isConnected(){
        return connection == null? false : connection.isConnected();
    }

    public static boolean isAuthenticated() {
        return connection.isAuthenticated();
    }

    public static void createChat(User user, ChatMessageListener messageListener){
        chat = chatManager.createChat(user.id, messageListener);
    }

    /**
     * The wrapped listener is attached to every chat the ChatManager creates from now on, whether
     * opened locally through createChat or started by the other side; chats that already exist do
     * not get it.
     */
    public static void addChatListener(final ChatMessageListener listener){
        if(chatManager == null)
            createChatManager();

        chatManager.addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(listener);
            }
        });
    }

    public static Set<ChatManagerListener> getChatListeners(){
        return chatManager.getChatListeners();
    }

    public static void sendMessage(String message) throws Exception {
        chat.sendMessage(message);
    }

    public static void sendMessage(Message message) throws Exception {
        chat.sendMessage(message);
    }

    public static void sendPresence(Presence packet) throws Exception {
        connection.sendPacket(packet);
    }

    public static void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        connection.addAsyncPacketListener(packetListener, packetFilter);
    }
}
