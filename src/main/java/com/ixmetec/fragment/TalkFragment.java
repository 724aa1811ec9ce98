/*
 * Lists the users the connected user has talked with and keeps that list current by polling the
 * local database. onCreateView builds the RecyclerView with a UserArrayAdapter that shows message
 * counts and uses TalkLongListener, records the starting unread-message count, wires the
 * friend-request card to FriendRequestListActivity and starts a background thread. That thread
 * reloads users from UserDAO, asks hasChanged whether anything shown differs, posts the new list
 * to the adapter on the UI thread, then sleeps, until onDestroy sets the stop flag.
 * TalkLongListener opens an options dialog for viewing a user's profile or erasing the
 * conversation.
 */
package com.ixmetec.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmetec.R;
import com.ixmetec.activity.FriendRequestListActivity;
import com.ixmetec.adapter.TalkOptionArrayAdapter;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.config.Configuration;
import com.ixmetec.database.MessageDAO;
import com.ixmetec.database.UserDAO;
import com.ixmetec.listeners.TalkListener;
import com.ixmetec.model.Message;
import com.ixmetec.model.TalkOption;
import com.ixmetec.model.User;
import com.ixmetec.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class TalkFragment extends Fragment {
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private UserArrayAdapter usersTalkAdapter;

    /**
     * Static so code outside the fragment can update the friend-request badge; they point at the
     * views of the most recently created instance.
     */
    public static CardView cardViewFR;
    public static TextView textViewFR;

    private Thread thread;
    /**
     * Volatile so the write in onDestroy is seen by the polling thread without extra locking.
     */
    private volatile boolean stop;

    /**
     * Last values seen by hasChanged; each is overwritten when it differs, so one change is
     * reported once rather than on every pass.
     */
    private Integer totalUnreadMessages = 0;
    private Integer totalFriends = 0;
    private Integer totalUsersBlocked = 0;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_talk, container, false);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerUsersTalk);
            mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);

            usersTalkAdapter = new UserArrayAdapter(getActivity(), R.layout.layout_user_name, TalkLongListener.class);
            usersTalkAdapter.setShowMessageCount(true);
            recyclerView.setAdapter(usersTalkAdapter);

            MessageDAO dao = new MessageDAO(getContext());
            User user = User.getConnectedUser(getContext());
            // Seeds the unread counter with the same query hasChanged runs, so the first poll
            // compares against the real count and not zero.
            totalUnreadMessages = dao.getMessages(user.id, Message.Mode.RECEIVED, 0).size();

            cardViewFR = (CardView) rootView.findViewById(R.id.cardViewFriendRequestNumber);
            textViewFR = (TextView) rootView.findViewById(R.id.friendRequestNumber);
            cardViewFR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {

                    Intent intent = new Intent(getActivity(), FriendRequestListActivity.class);
                    startActivity(intent);
                }
            });


            updateUserMessagesThread();
        }
        return rootView;
    }

    private void updateUserMessagesThread () {
        // At most one thread object is created per fragment; the later branch only acts when that
        // object is not running.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run () {
                    while (!stop) {
                        try {
                            final User loggedUser = User.getConnectedUser(getActivity());
                            final UserDAO dao = new UserDAO(getActivity());
                            final List<User> users = dao.getAllUsers(loggedUser.id);

                            // Posting only on a change keeps the adapter from being reset on every
                            // pass.
                            if (hasChanged(users)) {
                                // Adapter updates must run on the UI thread; users is final so the
                                // inner runnable can capture it.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run () {
                                        usersTalkAdapter.addList(users, false);
                                    }
                                });
                            }
                            // The sleep sits inside the try, so an exception thrown earlier in the
                            // pass skips it and the next pass starts at once.
                            Thread.sleep(Configuration.THREAD_SLEEP_TIME);
                        } catch (Exception e) {
                            // keep polling; failures here are retried on the next pass
                        }
                    }
                }
            });
            thread.start();
        } else {
            if (!thread.isAlive()) thread.start();
        }
    }

    /**
     * Checks run from cheapest to costliest and stop at the first difference: list size, unread
     * count, friend count, blocked count, then per position the id, dateTalkedTo and, for friends
     * only, presence. The counters start at 0, so a user with 2 friends makes the first pass that
     * reaches that check return true and store 2; the next pass returns false there unless the
     * count moved.
     */
    private boolean hasChanged (List<User> users) {
        List<User> userListAdapter = usersTalkAdapter.getList();
        // This returns before any counter is refreshed, so a counter change in the same pass is
        // reported again on the next pass.
        if (users.size() != userListAdapter.size()) return true;

        MessageDAO dao = new MessageDAO(getContext());
        User user = User.getConnectedUser(getContext());
        int amountUnread = dao.getMessages(user.id, Message.Mode.RECEIVED, 0).size();
        if (amountUnread != totalUnreadMessages) {
            totalUnreadMessages = amountUnread;
            return true;
        } else {
            if (user.friends.size() != totalFriends) {
                totalFriends = user.friends.size();
                return true;
            } else {
                if (user.usersBlocked.size() != totalUsersBlocked) {
                    totalUsersBlocked = user.usersBlocked.size();
                    return true;
                } else {
                    // Sizes are equal here, so index i is valid in both lists.
                    for (int i = 0; i < users.size(); i++) {
                        if (!users.get(i).id.equals(userListAdapter.get(i).id))
                            return true;
                        if (!users.get(i).dateTalkedTo.equals(userListAdapter.get(i).dateTalkedTo))
                            return true;
                        if (user.friends.contains(users.get(i).id)) {
                            if (users.get(i).presence != userListAdapter.get(i).presence)
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy () {
        // The thread sees the flag only at its next loop check, so it can finish the current pass
        // and sleep before exiting.
        stop = true;
        super.onDestroy();
    }

    /**
     * Static so the adapter can create it from its class; it works on the context and user fields
     * inherited from TalkListener.
     */
    public static class TalkLongListener extends TalkListener {
        @Override
        public boolean onLongClick (View v) {
            // The context must be an Activity for this cast and for the dialogs built below.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.layout_talk_option, null);
            final TalkOptionArrayAdapter adapter = new TalkOptionArrayAdapter(context, R.layout.layout_talk_option_item);

            // Labels come from the talk_options array: entry 0 shows the profile and entry 1
            // erases the conversation, so the array needs at least two entries.
            List<String> itemList = Arrays.asList(context.getResources().getStringArray(R.array.talk_options));
            adapter.add(new TalkOption(itemList.get(0), new View.OnClickListener() {
                @Override
                public void onClick (View v) {

                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.layout_user, null);

                    User loggedUser = User.getConnectedUser(context);
                    // Distance is recomputed from both users' coordinates before the profile view
                    // is filled.
                    user.distance = Utils.getDistanceInKM(user.latitude, user.longitude, loggedUser.latitude, loggedUser.longitude);
                    UserArrayAdapter.populateView(dialogView, context, user, R.layout.layout_user, true);

                    Utils.buildAlertDialog(context, dialogView, 0, 0, 0, 0, null, null);
                }
            }));
            adapter.add(new TalkOption(itemList.get(1), new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.layout_generic_dialog, null);
                    TextView textViewTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
                    textViewTitle.setText(R.string.eraseTalk);

                    TextView textViewQuestion = (TextView) dialogView.findViewById(R.id.dialog_message);
                    textViewQuestion.setVisibility(View.VISIBLE);
                    textViewQuestion.setText(R.string.eraseTalkQuestion);

                    DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            MessageDAO dao = new MessageDAO(context);
                            User loggedUser = User.getConnectedUser(context);
                            // Messages are erased in both directions and the counts summed, so the
                            // toast appears if either direction had any; for example 0 sent plus 3
                            // received gives 3.
                            int value = dao.eraseMessages(user.id, loggedUser.id);
                            value += dao.eraseMessages(loggedUser.id, user.id);
                            // The cleared talkedTo is written back through UserDAO.insert so the
                            // local user record reflects the erased talk.
                            user.talkedTo = "";

                            UserDAO daoUser = new UserDAO(context);
                            daoUser.insert(user);

                            if (value > 0)
                                Toast.makeText(context, R.string.talkErased, Toast.LENGTH_SHORT).show();
                        }
                    };

                    DialogInterface.OnClickListener negativeAction = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    Utils.buildAlertDialog(context, dialogView, 0, 0, R.string.yes, R.string.no, positiveAction, negativeAction);
                }
            }));

            ListView listView = (ListView) dialogView.findViewById(R.id.listViewTalkOption);
            listView.setAdapter(adapter);
            // The dialog is built before the item listener is set so that listener can dismiss it.
            final Dialog dialog = Utils.buildAlertDialog(context, dialogView, 0, 0, 0, 0, null, null);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                    // The chosen option's own listener runs first, then the option list is closed;
                    // a confirmation it opens is a separate dialog.
                    adapter.getItem(position).getListener().onClick(view);
                    dialog.dismiss();
                }
            });
            // The long click is consumed, so the view does not also open the talk.
            return true;
        }
    }
}
