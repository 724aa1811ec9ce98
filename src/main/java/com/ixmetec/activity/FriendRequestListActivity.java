/*
 * Shows the connected user's pending friend requests in a RecyclerView, filtered by a toolbar
 * search field, and lets the user accept or decline one through a yes/no dialog. onCreate builds
 * the adapter, hides the friend-request card on TalkFragment and loads the list through
 * GenericRequest. When loading finishes, the stored request count is updated, the adapter's items
 * are copied into userList and the current query is resubmitted so the filter applies again.
 * Tapping a row goes through FriendRequestsListener, which sends a PUT with the answer and reloads
 * the list on success. The list, adapter, search view and content view are static so the static
 * request methods and the nested listener can reach them.
 */
package com.ixmetec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixmetec.R;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.config.Configuration;
import com.ixmetec.fragment.TalkFragment;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.http.StringRequest;
import com.ixmetec.listeners.RequestListener;
import com.ixmetec.listeners.UserListener;
import com.ixmetec.model.User;
import com.ixmetec.request.GenericRequest;
import com.ixmetec.uri.UserURI;
import com.ixmetec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
	
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Snapshot of the adapter's items taken after each load and passed with every query to
	 * Utils.queryUser.
	 */
	private static List<User> userList;
	private static SearchView searchView;
	private static UserArrayAdapter adapter;
	private static View content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request_list);
		
		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewFriendRequests);
		
		// Use a linear layout manager for the RecyclerView
		mLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mLayoutManager);
		// Row clicks are handled by FriendRequestsListener, which is passed by class rather than
		// as an instance.
		adapter = new UserArrayAdapter(this, R.layout.layout_user, FriendRequestsListener.class);
		adapter.setReverse(true);
		adapter.setSort(false);
		recyclerView.setAdapter(adapter);
		
		// Content
		content = findViewById(android.R.id.content);
		
		// Hide notification
		TalkFragment.cardViewFR.setVisibility(View.GONE);
		
		// Initial load; the same method runs again after each accepted or declined request.
		getFriendRequestList(this);
	}
	
	/**
	 * Fetches /user/friendRequests/list/ under the friendRequests key into adapter, with the
	 * progress bar and recycler ids inside content; listener runs once the request finishes.
	 */
	private static void getFriendRequestList(final Context context) {
		RequestListener listener = new RequestListener() {
			@Override
			public void onFinished() {
				User user = User.getConnectedUser(context);
				// Saving the current count means MainActivity's onResume only shows the card again
				// when the count grows past what was seen here.
				User.setFriendRequest(context, user.friendRequests.size());
				// A new ArrayList copies the items, so later changes to the adapter's list leave
				// userList as it is.
				userList = new ArrayList<>(adapter.getList());
				// Resubmitting the current text re-runs the filter on the fresh list; passing true
				// also fires onQueryTextSubmit, which hides the keyboard.
				searchView.setQuery(searchView.getQuery(), true);
			}
		};
		GenericRequest.sendRequestListView(context, content, "/user/friendRequests/list/", "friendRequests",
				R.id.progressBarFriendRequests, R.id.recyclerViewFriendRequests, adapter, listener);
	}
	
	/**
	 * Sends a PUT to /user/acceptFriendRequest/ with sender id, receiver id and the accept flag,
	 * so accept and decline share one endpoint. On success the server's response text is toasted
	 * and the list reloaded; on error a connection message is toasted.
	 */
	private static void friendRequest(final Context context, final String idFrom, final String idTo, final boolean accept) {
		User user = User.getConnectedUser(context);
		StringRequest stringRequest = new StringRequest(Request.Method.PUT, Configuration.getURL("/user/acceptFriendRequest/"),
				UserURI.getUserParamsFriendRequest(idFrom, idTo, accept), UserURI.getUserHeaders(user),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Toast.makeText(context, response, Toast.LENGTH_LONG).show();
						getFriendRequestList(context);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(context, R.string.errorConnection, Toast.LENGTH_LONG).show();
					}
				});
		
		// Adding request to request queue
		RequestProcess.getInstance(context).addToRequestQueue(stringRequest);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the activity; every item returns true, so none falls through to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_user_list, menu);
		
		// Set up the search view
		MenuItem menuItem = menu.findItem(R.id.searchUser);
		// searchView is only assigned here, once the menu is built; onFinished above reads it.
		searchView = (SearchView) menuItem.getActionView();
		searchView.setOnQueryTextListener(this);
		
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hide keyboard
		Utils.hideKeyboard(this);
		searchView.clearFocus();
		// Submitting hides the keyboard and then filters exactly as a text change does.
		return Utils.queryUser(query, userList, adapter, recyclerView);
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		return Utils.queryUser(newText, userList, adapter, recyclerView);
	}
	
	/**
	 * Click handler for each request row; context and the row's user are inherited fields of
	 * UserListener.
	 */
	public static class FriendRequestsListener extends UserListener {
	
		public FriendRequestsListener() {
		}
		
		public FriendRequestsListener(Context context) {
			super(context);
		}
		
		@Override
		public boolean onLongClick(View v) {
			// Returning false leaves long presses on request rows unhandled.
			return false;
		}
		
		@Override
		public void onClick(View v) {
			// Both buttons call friendRequest with the row's user as sender and the connected user
			// as receiver; only the accept flag differs.
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					User user = User.getConnectedUser(context);
					// FriendRequestsListener.this.user is the row's user, while the local user is
					// the connected one.
					friendRequest(context, FriendRequestsListener.this.user.id, user.id, true);
				}
			};
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					User user = User.getConnectedUser(context);
					friendRequest(context, FriendRequestsListener.this.user.id, user.id, false);
				}
			};
			// Inflate layout
			View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_generic_dialog, null);
			((TextView) dialogView.findViewById(R.id.dialog_title)).setText(R.string.friendRequest);
			TextView textViewMessage = (TextView) dialogView.findViewById(R.id.dialog_message);
			textViewMessage.setText(R.string.friendRequestQuestion);
			textViewMessage.setVisibility(View.VISIBLE);
			// Title and message are already set on dialogView; the call adds yes and no buttons
			// wired to the two listeners.
			Utils.buildAlertDialog(context, dialogView, 0, 0, R.string.yes, R.string.no, positiveListener, negativeListener);
		}
		
	}
	
}
