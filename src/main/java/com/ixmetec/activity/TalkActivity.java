/*
 * Shows a chat between the connected user and one other user, backed by the local message database
 * and a Volley request queue. onCreate loads that user from the intent and the database, fetches
 * fresh profile data from the server, and starts ShowHistory, which merges stored sent and
 * received messages into the adapter. When the history task ends it starts a polling thread. Until
 * onDestroy sets stop, that thread shows newly stored received messages, refreshes delivery state
 * and presence, then sleeps. A send stores the message with arrived 0 and adds its id to
 * unsentIdMessages; polling removes the id once the stored row shows arrived 1. Menu actions send
 * friend, block, unblock, unfriend and report requests and then rebuild the menu.
 */
package com.ixmetec.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.squareup.picasso.Picasso;
import com.ixmetec.R;
import com.ixmetec.adapter.TalkArrayAdapter;
import com.ixmetec.database.MessageDAO;
import com.ixmetec.database.SetupDAO;
import com.ixmetec.database.UserDAO;
import com.ixmetec.http.JsonObjectRequest;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.http.StringRequest;
import com.ixmetec.model.Message;
import com.ixmetec.model.Report;
import com.ixmetec.model.User;
import com.ixmetec.uri.MessageURI;
import com.ixmetec.uri.ReportURI;
import com.ixmetec.uri.UserURI;
import com.ixmetec.utils.Badger;
import com.ixmetec.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TalkActivity extends AppCompatActivity {

    /**
     * Read by the polling thread on each pass, so the new adapter built in clearTalk is picked up
     * without restarting the thread.
     */
    private TalkArrayAdapter talkArrayAdapter;
    private Toolbar toolbar;
    private ListView listView;
    /**
     * Created once by updateChat and shared by every later call.
     */
    private Thread thread;
    /**
     * Volatile because onDestroy writes it on the main thread while the polling loop reads it on
     * its own thread.
     */
    private volatile boolean stop;
    /**
     * The intent copy is replaced by the database row when one exists, then changed in place by
     * the server reply, the send button and the block and friend callbacks.
     */
    private User talkingUser;

    // Written by the send button and the history task, read by the polling thread
    private Set<String> unsentIdMessages = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    //Time of the last sent message, to avoid sending twice in the same millisecond
    private Long lastMessageSentTime;

    //Anti-spam
    private Long firstMessageSentTime;
    /**
     * Counts sends since the current window began; it drops back to 0 each time it reaches
     * MAX_MESSAGES_SPAM.
     */
    private int numberOfMessages = 0;
    private int MAX_MESSAGES_SPAM = 5;
    private int MAX_MESSAGE_SPAM_INTERVAL = 10; //10s
    private int WAIT_SPAM_TIME = 20; //20s
    private boolean isSpamming = false;
    /**
     * Seconds of lockout so far, as counted by the polling loop. Each pass adds 0.4 whatever
     * THREAD_SLEEP_TIME is, so WAIT_SPAM_TIME of 20 clears after about 50 passes.
     */
    private float spamTimer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk);
        // Precondition: the intent must carry a Parcelable "user" extra, because the next lines
        // read talkingUser.id with no null check.
        talkingUser = getIntent().getParcelableExtra("user");

        //We get the one in the database to get the last talkedTo
        UserDAO dao = new UserDAO(this);
        // The stored row replaces the intent object as a whole, so its talkedTo and dateTalkedTo
        // come through.
        User userDB = dao.getUser(talkingUser.id);
        if(userDB != null) {
            talkingUser = userDB;
        }

        //Set the toolbar info
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The red admin subtitle is set only for admin accounts; other users get no subtitle.
        if(talkingUser.accountType == User.ADMIN) {
            toolbar.setSubtitleTextColor(Color.RED);
            toolbar.setSubtitle(R.string.admin);
        }
        TextView textTitle = (TextView) toolbar.findViewById(R.id.textViewTitle);
        textTitle.setText(talkingUser.displayName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The task posts its adapter adds to the UI thread, so they run after onCreate returns and
        // the adapter below exists.
        ShowHistory showHistory = new ShowHistory();
        showHistory.execute();

        //Profile image
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.profileImageToolbar);
        // If the picture URL fails to load, Picasso shows the no_picture drawable.
        Picasso.with(this).load(talkingUser.profilePictureUrl).error(R.drawable.no_picture).into(imageView);

        // Asynchronous; when it succeeds it saves the refreshed user and rebuilds the options
        // menu.
        updateUserInfo();

        listView = (ListView) findViewById(R.id.layoutMessages);

        initTalkArrayAdapter();

        //Always scroll to the newest message
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(talkArrayAdapter);

        //Clear the message notification
        Utils.cancelNotification(this, com.ixmetec.config.Configuration.NOTIFICATION_ID);
    }

    /**
     * Builds a new, empty adapter. Its observer moves the list to the last row on every data
     * change, so new messages stay in view even without transcript mode.
     */
    private void initTalkArrayAdapter() {
        talkArrayAdapter = new TalkArrayAdapter(TalkActivity.this, R.layout.layout_message);
        talkArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listView.setSelection(talkArrayAdapter.getCount() - 1);
            }
        });
    }

    /**
     * GETs the other user's profile. On status 0 it copies the server fields into talkingUser,
     * sets friendTo and blockedTo from the isFriend and isBlocked flags, and keeps talkedTo from
     * the local row. It then saves the user and calls invalidateOptionsMenu, so
     * onCreateOptionsMenu recomputes the item visibility. A missing key throws inside the try and
     * drops the whole update.
     */
    private void updateUserInfo() {
        String url = UserURI.getUserInfo(getApplicationContext(), talkingUser.id);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, UserURI.getUserHeaders(User.getConnectedUser(getApplicationContext())), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    UserDAO dao = new UserDAO(getApplicationContext());
                    if(response.getInt("status") == 0) { //OK
                        JSONObject userJSON = response.getJSONObject("user");
                        User.populateUser(talkingUser, userJSON);

                        boolean isFriend = response.getBoolean("isFriend");
                        boolean isBlocked = response.getBoolean("isBlocked");

                        //We get the one in the database if it exists to get the last talkedTo field
                        User user = dao.getUser(talkingUser.id);

                        if(isFriend) {
                            // friendTo holds the connected user's id when the two are friends;
                            // onCreateOptionsMenu tests friendship by comparing against that id.
                            talkingUser.friendTo = User.getConnectedUser(getApplicationContext()).id;
                        }else {
                            talkingUser.friendTo = "";
                            // A user who is not a friend is always shown offline, whatever the
                            // server sent for presence.
                            talkingUser.presence = User.OFFLINE;
                        }

                        if(isBlocked) {
                            talkingUser.blockedTo = User.getConnectedUser(getApplicationContext()).id;
                        }else {
                            talkingUser.blockedTo = "";
                        }

                        // The local row, not the server reply, supplies talkedTo and dateTalkedTo;
                        // with no row, talkedTo becomes empty.
                        if(user != null) {
                            talkingUser.talkedTo = user.talkedTo;
                            talkingUser.dateTalkedTo = user.dateTalkedTo;
                        }else {
                            talkingUser.talkedTo = "";
                        }

                        dao.insert(talkingUser);
                        invalidateOptionsMenu();
                    }
                }catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a transport error reaches here; a reply whose status is not 0 is ignored
                // with no message.
                Toast.makeText(getApplicationContext(), R.string.errorConnection, Toast.LENGTH_LONG).show();
            }
        });

        RequestProcess.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Starts the polling thread the first time it is called. ShowHistory calls it from
     * onPostExecute, so polling begins only once the history pass has finished.
     */
    public void updateChat() {
        if(thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // stop is only set by onDestroy, so a screen closed before its history loaded
                    // never starts polling.
                    while (!stop) {
                        try {
                            MessageDAO dao = new MessageDAO(getApplicationContext());
                            User user = User.getConnectedUser(getApplicationContext());

                            // Each message returned is added to the adapter and marked seen, so
                            // later passes do not return it again when the query filters on seen.
                            List<Message> messages = dao.getMessages(talkingUser.id, user.id, Message.Mode.RECEIVED, 0);
                            for (final Message message : messages) {

                                // getTalkingTo matches only between onResume and onPause. When the
                                // screen is in the background, messages are left untouched on this
                                // pass.
                                if(User.getTalkingTo(getApplicationContext()).equals(talkingUser.id)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The add is posted to the UI thread, while the seen
                                            // flag on the same object is set and saved here on the
                                            // polling thread.
                                            talkArrayAdapter.add(message);
                                        }
                                    });

                                    message.seen = 1;
                                    dao.updateMessage(message);

                                    //To update the notification count
                                    int count = Badger.getLauncherBadgerCount(getApplicationContext());
                                    // Lowers the launcher badge by one for each message shown
                                    // here.
                                    Badger.setLauncherBadger(getApplicationContext(), count - 1);
                                }
                            }

                            // Each pass runs in this order: new received messages, then delivery
                            // state of own messages, then presence, then the sleep.
                            updateSentMessages();

                            updateReceivedClientMessages();

                            // Presence is refreshed only when the connected user does not hide
                            // their own presence.
                            if (!User.getHidePresence(getApplicationContext())) {
                                updatePresence();
                            }


                            Thread.sleep(com.ixmetec.config.Configuration.THREAD_SLEEP_TIME);

                            //Anti-spam timer
                            if (isSpamming) {
                                spamTimer += 0.4f;
                                if (spamTimer >= WAIT_SPAM_TIME) {
                                    isSpamming = false;
                                    spamTimer = 0;
                                }
                            }
                        }catch (Exception e) {
                        }
                    }
                }
            });

            thread.start();
        }else {
            if(!thread.isAlive()) {
                thread.start();
            }
        }
    }

    /**
     * Uses the presence already stored in the local database; no request is made here. The icon is
     * updated only when a stored row exists and the other user is in the connected user's friend
     * list.
     */
    private void updatePresence() {
        User loggedUser = User.getConnectedUser(this);
        UserDAO dao = new UserDAO(this);
        final User user = dao.getUser(talkingUser.id);

        if(user != null && loggedUser.friends.contains(talkingUser.id)) {
            talkingUser.presence = user.presence;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(user.presence == User.ONLINE) {
                        toolbar.findViewById(R.id.imageViewPresence).setVisibility(View.VISIBLE);
                    }else {
                        toolbar.findViewById(R.id.imageViewPresence).setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * For each of the connected user's messages to this user not yet confirmed as received, this
     * sends a GET and waits for it on the polling thread. It is only called from there, so the
     * blocking future.get does not stall the UI thread, which delivers the response.
     */
    private void updateReceivedClientMessages() {
        MessageDAO dao = new MessageDAO(getApplicationContext());
        User user = User.getConnectedUser(getApplicationContext());
        List<Message> messages = dao.getUnreceivedClientMessages(user.id, talkingUser.id);
        boolean updated = false;

        for(final Message message : messages) {
            RequestFuture<JSONObject> future;

            try {
                future = RequestFuture.newFuture();
                JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, MessageURI.receivedURL(message.to, message.date, "/message/receivedClient/"), null, UserURI.getUserHeaders(User.getConnectedUser(getApplicationContext())), future, future);
                RequestProcess.getInstance(getApplicationContext()).addToRequestQueue(objectRequest);

                // Waits up to 10000 ms per message; a timeout throws into the catch below, and
                // that message is retried on the next pass.
                JSONObject jsonResult = future.get(10000, TimeUnit.MILLISECONDS);
                int status = jsonResult.getInt("status");

                // Status 0 sets received to 1 and status 2 sets it to 2; the adapter can draw the
                // two states differently.
                if(status == 0) {
                    message.received = 1;
                }else if(status == 2) {
                    message.received = 2;
                }

                //Status 1 is an error
                if(status != 1) {
                    // The row is changed on this thread, and a single notifyDataSetChanged after
                    // the loop redraws all changed rows at once.
                    talkArrayAdapter.update(message);
                    dao.updateMessage(message);
                    updated = true;
                }

            }catch (Exception e) {
            }

        }

        if(updated) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    talkArrayAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Looks up each tracked id in the database and refreshes the adapter row of each one now
     * stored with arrived 1. Iterating the concurrent set is allowed while the send button adds
     * ids at the same time.
     */
    private void updateSentMessages() {
        MessageDAO dao = new MessageDAO(this.getApplicationContext());
        List<String> sentIdMessages = new ArrayList<String>();

        for(String id : unsentIdMessages) {
            final Message message = dao.getMessage(id);
            // A null result, as for a row erased by clearTalk, keeps the id in the set, and it is
            // checked again on every pass.
            if(message != null && message.arrived == 1) {
                talkArrayAdapter.update(message);
                sentIdMessages.add(id);
            }
        }

        if(!sentIdMessages.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    talkArrayAdapter.notifyDataSetChanged();
                }
            });
        }

        // Ids are removed only after the loop above has refreshed their rows.
        for(String id : sentIdMessages) {
            unsentIdMessages.remove(id);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Handles the send button. It rejects the send while locked out, for empty text, or when a
     * send already happened in the same millisecond. Otherwise it stores the message, shows it at
     * once and tracks its id until delivery.
     */
    public void handleButton(View view) {
        switch (view.getId()) {
            case R.id.buttonSend :

                if(isSpamming) {
                    Toast.makeText(this, R.string.alertSpam, Toast.LENGTH_LONG).show();
                    return;
                }

                EditText editText = (EditText) findViewById(R.id.messageTalk);
                String message = editText.getText().toString();

                // Only a fully empty field is ignored; whitespace alone is still sent.
                if(message.isEmpty()) return;

                // The same millisecond value becomes the message date, so it also sets where the
                // message sorts in ShowHistory.
                Long timeSent = Calendar.getInstance().getTimeInMillis();

                if(lastMessageSentTime != null && lastMessageSentTime.equals(timeSent)) {
                    Toast.makeText(this, R.string.sendWait, Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    lastMessageSentTime = timeSent;
                }

                //Anti-spam
                numberOfMessages++;
                if(numberOfMessages == 1) {
                    firstMessageSentTime = timeSent;
                }else if(numberOfMessages >= MAX_MESSAGES_SPAM) {
                    //Difference in seconds
                    Long diff = (timeSent - firstMessageSentTime)/1000;
                    Log.i("diff", diff.intValue()+"");
                    if(diff.intValue() < MAX_MESSAGE_SPAM_INTERVAL) {
                        isSpamming = true;
                    }

                    // Resets whether or not spam was found, so the next send starts a new window
                    // with its own firstMessageSentTime.
                    numberOfMessages = 0;
                }

                Message messageModel = new Message();
                messageModel.to = talkingUser.id;
                messageModel.from = User.getConnectedUser(this).id;
                messageModel.message = message;
                messageModel.mode = Message.Mode.SENT;
                messageModel.date = timeSent;
                // arrived 0 marks the message as not yet delivered; seen is 1 because the sender
                // has already read it.
                messageModel.arrived = 0;
                messageModel.seen = 1;

                SetupDAO<Message> dao = new MessageDAO(this);
                // The returned row id becomes the message id in both the adapter and
                // unsentIdMessages, which lets updateSentMessages find the row again.
                Long idMessage = dao.insert(messageModel);

                //Write in the user that has been talked to
                talkingUser.talkedTo = messageModel.from;
                talkingUser.dateTalkedTo = messageModel.date;
                SetupDAO<User> userDao = new UserDAO(this);
                userDao.insert(talkingUser);

                //To see what is being sent
                messageModel.id = idMessage.toString();
                talkArrayAdapter.add(messageModel);
                editText.setText("");

                // Added after the adapter add, so when the polling thread updates this id the row
                // is already in the list.
                unsentIdMessages.add(idMessage.toString());

                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Clearing talking-to stops the polling thread from showing and marking received messages
        // while the screen is in the background.
        User.setTalkingTo(this, "");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The loop checks stop only at the top, so the thread ends after its current pass, sleep
        // included.
        stop = true;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Set before super.onResume, so the next polling pass shows messages again.
        User.setTalkingTo(this, talkingUser.id);
        //Clear the message notification
        Utils.cancelNotification(this, com.ixmetec.config.Configuration.NOTIFICATION_ID);
        super.onResume();
    }

    /**
     * Sends each menu item to its handler; home closes the screen, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int id = item.getItemId();

        if (id == R.id.show_location) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("user", talkingUser);
            startActivity(intent);
        } else if(id == R.id.friend_request) {
            sendFriendRequest();
        }else if(id == android.R.id.home) {
            this.finish();
        }else if(id == R.id.unfriend) {
            unfriend();
        }else if(id == R.id.block) {
            block();
        }else if(id == R.id.unblock) {
            unblock();
        }else if(id == R.id.clearTalk) {
            clearTalk();
        }else if(id == R.id.reportUser) {
            reportUserDialog();
        }else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Erases the stored messages in both directions. Only if at least one row went does it swap in
     * a new empty adapter, so the list clears without redrawing the old rows.
     */
    private void clearTalk() {
        MessageDAO dao = new MessageDAO(this);
        User loggedUser = User.getConnectedUser(this);
        int value = dao.eraseMessages(talkingUser.id, loggedUser.id);
        value += dao.eraseMessages(loggedUser.id, talkingUser.id);

        if(value > 0) {
            initTalkArrayAdapter();
            listView.setAdapter(talkArrayAdapter);
            Toast.makeText(this, R.string.messagesErased, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * PUTs an unfriend request. Any successful reply clears friendTo, shows the raw response text
     * and rebuilds the menu.
     */
    private void unfriend() {
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, com.ixmetec.config.Configuration.getURL("/user/unfriend/"),
                UserURI.getUserParams(talkingUser, false, false),
                UserURI.getUserHeaders(User.getConnectedUser(getApplicationContext())),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // This listener has no status field to check, so friendTo is cleared
                        // whatever the reply body says.
                        talkingUser.friendTo = "";

                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        invalidateOptionsMenu();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.errorFriendRequest, Toast.LENGTH_LONG).show();
            }
        });

        RequestProcess.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * PUTs a block request. Only status 0 marks the user as blocked locally and rebuilds the menu,
     * but the server message is shown for every status.
     */
    private void block() {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, com.ixmetec.config.Configuration.getURL("/user/blockUser/"),
                UserURI.getUserParams(talkingUser, false, false),
                UserURI.getUserHeaders(User.getConnectedUser(getApplicationContext())),
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    String message = response.getString("message");
                    if(status == 0) {
                        talkingUser.blockedTo = User.getConnectedUser(getApplicationContext()).id;
                        User.addBlockedUser(talkingUser);
                        invalidateOptionsMenu();
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }catch(Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.errorFriendRequest, Toast.LENGTH_LONG).show();
            }
        });

        RequestProcess.getInstance(this).addToRequestQueue(jsObjRequest);

    }

    /**
     * PUTs an unblock request. Any successful reply clears blockedTo, takes the user off the
     * blocked list, shows the response text and rebuilds the menu.
     */
    private void unblock() {
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, com.ixmetec.config.Configuration.getURL("/user/unblock/"),
                UserURI.getUserParams(talkingUser, false, false),
                UserURI.getUserHeaders(User.getConnectedUser(getApplicationContext())),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Remove it from the list
                        talkingUser.blockedTo = "";
                        User.removeBlockedUser(talkingUser);

                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        invalidateOptionsMenu();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.errorFriendRequest, Toast.LENGTH_LONG).show();
            }
        });

        RequestProcess.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * POSTs a friend request from the connected user to this user and shows the response text; no
     * local state changes here.
     */
    private void sendFriendRequest() {
        String idFrom = User.getConnectedUser(this).id;
        String idTo = talkingUser.id;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, com.ixmetec.config.Configuration.getURL("/user/sendFriendRequest/"),
                UserURI.getUserParamsFriendRequest(idFrom, idTo),
                UserURI.getUserHeaders(User.getConnectedUser(getApplicationContext())),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.errorFriendRequest, Toast.LENGTH_LONG).show();
            }
        });

        RequestProcess.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * POSTs a report built from the connected user, this user and the given motive, then shows the
     * server message.
     */
    private void reportUser(String motive) {
        User user = User.getConnectedUser(this);
        Report report = new Report(user.id, talkingUser.id, motive);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, com.ixmetec.config.Configuration.getURL("/report/user/"),
                ReportURI.getReportParams(report),
                UserURI.getUserHeaders(user),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String message = response.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }catch(Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.errorReport, Toast.LENGTH_LONG).show();
            }
        });

        RequestProcess.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Shows a dialog with a text field; confirming sends whatever was typed, an empty motive
     * included, to reportUser.
     */
    private void reportUserDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View reportLayout = layoutInflater.inflate(R.layout.layout_report, null);
        TextView title = (TextView) reportLayout.findViewById(R.id.dialog_title);
        final EditText motive = (EditText) reportLayout.findViewById(R.id.editTextMotive);
        title.setText(R.string.report);

        DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportUser(motive.getText().toString());
                dialog.dismiss();
            }
        };

        Utils.buildAlertDialog(this, reportLayout, 0, 0, R.string.confirm, 0, acceptListener, null);
    }

    /**
     * Sets item visibility from talkingUser, so each invalidateOptionsMenu after a request re-runs
     * these rules. Example: for a user who is not a friend and has mapVisibility 1, show_location
     * is hidden; a friend with mapVisibility 1 keeps it unless blockedTo matches.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_talk, menu);
        MenuItem item;
        User user = User.getConnectedUser(this);
        // friendTo and blockedTo are compared with equals, so both must be non-null;
        // updateUserInfo sets each to an id or to an empty string.
        if(talkingUser.friendTo.equals(user.id)) {
            item = menu.findItem(R.id.friend_request);
            item.setVisible(false);

            item = menu.findItem(R.id.unfriend);
            item.setVisible(true);

            if(talkingUser.mapVisibility == 2) {
                item = menu.findItem(R.id.show_location);
                item.setVisible(false);
            }
        }else {
            //If the friend is not yours and it is not possible to check his location
            if(talkingUser.mapVisibility == 1 || talkingUser.mapVisibility == 2) {
                item = menu.findItem(R.id.show_location);
                item.setVisible(false);
            }
        }

        //If the other user has blocked you, we remove the setting of show location
        if(talkingUser.blockedTo.equals(user.id)) {
            item = menu.findItem(R.id.show_location);
            item.setVisible(false);
        }

        // Block and unblock are always shown in opposite states, chosen from the connected user's
        // own blocked list.
        if(user.usersBlocked.contains(talkingUser.id)) {
            item = menu.findItem(R.id.unblock);
            item.setVisible(true);

            item = menu.findItem(R.id.block);
            item.setVisible(false);
        }else {
            item = menu.findItem(R.id.block);
            item.setVisible(true);

            item = menu.findItem(R.id.unblock);
            item.setVisible(false);
        }

        return true;
    }


    /**
     * Loads the stored conversation off the UI thread, merges it by date into the adapter, marks
     * unseen received messages as seen, and records unsent own messages for the polling thread.
     */
    private class ShowHistory extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            User user = User.getConnectedUser(getApplicationContext());
            MessageDAO dao = new MessageDAO(getApplicationContext());
            List<Message> messagesSent = dao.getMessages(user.id, talkingUser.id, Message.Mode.SENT);
            List<Message> messagesReceived = dao.getMessages(talkingUser.id, user.id, Message.Mode.RECEIVED);

            //Merge both lists, taking the head message of one of them on each pass
            while(!messagesSent.isEmpty() || !messagesReceived.isEmpty()) {
                Message messageSent = null;
                Message messageReceived = null;

                Iterator<Message> itrSent = messagesSent.iterator();
                Iterator<Message> itrReceived = messagesReceived.iterator();

                if(itrSent.hasNext()) {
                    messageSent = itrSent.next();
                }
                if(itrReceived.hasNext()) {
                    messageReceived = itrReceived.next();
                }

                // On equal dates the received message is taken first, because this branch is
                // tested before the sent one.
                if(messageReceived != null &&
                        (messageSent == null || messageSent.date >= messageReceived.date)) {
                    final Message messageReceivedFinal = messageReceived;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            talkArrayAdapter.add(messageReceivedFinal);
                        }
                    });

                    // Only unseen messages are saved and lower the badge, so reopening the chat
                    // does not lower it again.
                    if(messageReceived.seen == 0) {
                        messageReceived.seen = 1;
                        dao.updateMessage(messageReceived);
                        //To update the notification count
                        int count = Badger.getLauncherBadgerCount(getApplicationContext());
                        Badger.setLauncherBadger(getApplicationContext(), count - 1);
                    }

                    itrReceived.remove();
                }else if(messageSent != null &&
                        (messageReceived == null || messageReceived.date >= messageSent.date)) {
                    final Message messageSentFinal = messageSent;

                    // Messages still marked arrived 0 are tracked, so the polling thread updates
                    // them once delivery is recorded.
                    if(messageSentFinal.arrived == 0) {
                        unsentIdMessages.add(messageSentFinal.id);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            talkArrayAdapter.add(messageSentFinal);
                        }
                    });
                    itrSent.remove();
                }



            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Swaps the progress bar for the chat layout and only then starts polling.
            Utils.hideLoading(findViewById(android.R.id.content), R.id.progressBarTalk, R.id.talkChatLayout);
            updateChat();
        }

    }
}
