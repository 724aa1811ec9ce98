/*
 * Feeds a RecyclerView of user cards. addList replaces the whole list, optionally sorting and
 * reversing it, and redraws everything. animate instead reconciles the list with a new one by
 * removing, appending and moving entries, with a notification for each item so the view can
 * animate the changes. onBindViewHolder fills each card through the static populateView and
 * attaches a new instance of the configured listener class. updating is raised by addList and
 * lowered once the last position has been bound.
 */
package com.ixmetec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixmetec.R;
import com.ixmetec.database.MessageDAO;
import com.ixmetec.listeners.UserListener;
import com.ixmetec.model.Message;
import com.ixmetec.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserArrayAdapter extends RecyclerView.Adapter<UserArrayAdapter.ViewHolder>{

    private boolean updating;
    private Context context;
    private int resourceId;
    private List<User> userList  = new ArrayList<User>();
    private boolean showMessageCount = false;
    /**
     * Counts of 100 or more are shown as 99.
     */
    private static int MAX_MESSAGES = 100;
    private boolean reverse = false;
    private boolean sort = true;
    /**
     * A UserListener class that is instantiated for each bound row. newInstance requires it to
     * have an accessible no-argument constructor.
     */
    private Class listener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public UserArrayAdapter(Context context,int resourceId){
        this.context = context;
        this.resourceId = resourceId;
    }

    public UserArrayAdapter(Context context,int resourceId,Class listener) {
        this.context = context;
        this.resourceId = resourceId;
        this.listener = listener;
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ViewHolder(CardView v) {
            super(v);
            cardView = v;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        CardView v = (CardView) LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);

        return new ViewHolder(v);
    }

    public boolean isUpdating(){ return updating; }

    private void removeUsers(List<User> filteredUsers) {
        // Walks backward so that removing index i does not shift indices still to be visited, and
        // each notifyItemRemoved reports the position the item had at that moment. Membership is
        // decided by User.equals.
        for (int i = userList.size() - 1; i >= 0; i--) {
            final User userItem = userList.get(i);

            if (!filteredUsers.contains(userItem)) {
                userList.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void addUsers(List<User> filteredUsers) {
        // Missing users are appended at the end; moveUsers then puts them in their final places.
        for (int i = 0, count = filteredUsers.size(); i < count; i++) {
            final User user = filteredUsers.get(i);
            if (!userList.contains(user)) {
                userList.add(user);
                notifyItemInserted(userList.size() -1);
            }
        }
    }

    private void moveUsers(List<User> filteredUsers) {
        // After removal and addition, userList holds the users of filteredUsers. Moving each one
        // to its target index in turn then makes the order match filteredUsers.
        for (int toPosition = 0, count = filteredUsers.size(); toPosition < count; toPosition++) {
            final User user = filteredUsers.get(toPosition);
            final int fromPosition = userList.indexOf(user);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                userList.remove(fromPosition);
                userList.add(toPosition, user);
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    //This method will compare the new Users list with the old Users list and update the existing List.
    public void animate(List<User> filteredUsers) {
        // Example: userList [A,B,C] with filteredUsers [C,A,D]. Removing B at 1 gives [A,C].
        // Adding D at 2 gives [A,C,D]. Moving C from 1 to 0 gives [C,A,D].
        removeUsers(filteredUsers);
        addUsers(filteredUsers);
        moveUsers(filteredUsers);
    }

    /**
     * Static, so it can fill any row view that has these ids. resourceId decides whether the
     * fields that exist only in layout_user are filled.
     */
    public static void populateView(View row, Context context,User user,int resourceId,boolean showMessageCountList) {
        User connectedUser = User.getConnectedUser(context);

        TextView textViewUserName = (TextView) row.findViewById(R.id.userName);

        //Set expert color
        if (user.accountType == User.ADMIN)
            textViewUserName.setTextColor(Color.RED);
        else
            textViewUserName.setTextColor(Color.BLACK);

        // An empty displayName falls back to name. Both are shown with a leading space.
        if (user.displayName.isEmpty()) {
            textViewUserName.setText(" " + user.name);
        } else {
            textViewUserName.setText(" " + user.displayName);
        }

        if (resourceId == R.layout.layout_user) {
            TextView textViewInterests = (TextView) row.findViewById(R.id.textViewInterests);
            TextView userLocation = (TextView) row.findViewById(R.id.userLocation);
            TextView userDistance = (TextView) row.findViewById(R.id.userDistance);

            String interestsField = context.getResources().getString(R.string.interestsField);

            textViewInterests.setText(Html.fromHtml("<b>" + interestsField + "</b> " + user.interests));
            userLocation.setText(" " + user.city);
            // Example: a distance of 3.456 shows " 3.5 " followed by the hodometer string.
            userDistance.setText(String.format(" %.1f %s", user.distance, context.getString(R.string.hodometer)));
        }

        LinearLayout layoutNumberOfMessages = (LinearLayout) row.findViewById(R.id.layoutNumberOfMessages);
        MessageDAO messageDAO = new MessageDAO(context);

        // Queries the database on every bind. The badge appears only when this list is non-empty
        // and showMessageCountList is true.
        List<Message> messageList = messageDAO.getMessages(user.id,connectedUser.id, Message.Mode.RECEIVED,0); //New received messages

        if (!messageList.isEmpty() && showMessageCountList) {
            TextView numberOfMessages = (TextView) row.findViewById(R.id.numberOfMessages);
            layoutNumberOfMessages.setVisibility(View.VISIBLE);
            // Example: 150 messages show 99, and 42 show 42.
            numberOfMessages.setText(String.format("%d", ((messageList.size() >= MAX_MESSAGES) ? MAX_MESSAGES - 1 : messageList.size())));
        } else
            layoutNumberOfMessages.setVisibility(View.GONE);

        ImageView imageViewProfilePicture = (ImageView) row.findViewById(R.id.imageViewProfile);

        if (!user.profilePictureUrl.isEmpty()) {
            Picasso.with(context)
                    .load(user.profilePictureUrl)
                    .error(R.drawable.no_picture)
                    .into(imageViewProfilePicture);
        } else {
            // A recycled row may still show, or be loading, the previous user's picture.
            Picasso.with(context).cancelRequest(imageViewProfilePicture);
            imageViewProfilePicture.setImageResource(R.drawable.no_picture);
        }

        ImageView imageViewFriend = (ImageView) row.findViewById(R.id.imageViewFriend);
        // Presence is hidden first and shown only for friends who are ONLINE, when the user has
        // not hidden presence.
        row.findViewById(R.id.imageViewPresence).setVisibility(View.GONE);

        if (connectedUser.friends.contains(user.id)) {
            imageViewFriend.setVisibility(View.VISIBLE);

            if (!User.getHidePresence(context) && user.presence == User.ONLINE)
                row.findViewById(R.id.imageViewPresence).setVisibility(View.VISIBLE);
        } else
            imageViewFriend.setVisibility(View.GONE);

        ImageView imageViewBlock = (ImageView) row.findViewById(R.id.imageViewBlocked);

        // The blocked icon depends only on the connected user's blocked list, independent of the
        // friend check.
        if (connectedUser.usersBlocked.contains(user.id)) {
            imageViewBlock.setVisibility(View.VISIBLE);
        } else
            imageViewBlock.setVisibility(View.GONE);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        CardView v = holder.cardView;
        User user =  getItem(position);

        populateView(v, context, user, resourceId, showMessageCount);

        try {
            // Each bind creates a new listener that carries this row's user and serves both click
            // and long click. If listener is null or instantiation fails, the exception is
            // swallowed and no listener is attached in this bind.
            UserListener listener = (UserListener) this.listener.newInstance();
            listener.setContext(context);
            listener.setUser(user);
            v.setOnClickListener(listener);
            v.setOnLongClickListener(listener);
        } catch (Exception e) {}

        if (position == userList.size() - 1)
            updating = false;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setSort(boolean sort) { this.sort = sort; }

    @Override
    //Set number of items
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Sorts by User's natural order and reverses the caller's list in place, then keeps that same
     * list object. Later changes made by animate or by the caller therefore affect each other.
     * Example: with sort and reverse both on, the cards end up in descending natural order.
     */
    public void addList(List<User> userList) {
        if (sort) {
            Collections.sort(userList);
        }

        if (reverse) {
            Collections.reverse(userList);
        }

        this.userList = userList;
        this.updating = true;
        this.notifyDataSetChanged();
    }

    /**
     * The sort value stays set for later addList calls.
     */
    public void addList(List<User> userList, boolean sort) {
        this.sort = sort;
        addList(userList);
    }

    /**
     * Returns the adapter's live list, not a copy.
     */
    public List<User> getList() {
        return userList;
    }

    public void setShowMessageCount(boolean show) { this.showMessageCount = show; }

    public void setOnClickListener(Class listener) {
        this.listener = listener;
    }

    public User getItem(int index) {
        return userList.get(index);
    }

}//class
