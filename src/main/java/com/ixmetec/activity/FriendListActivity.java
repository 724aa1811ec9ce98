/*
 * Loads a list of users from the server into a RecyclerView and lets the search action narrow it.
 * GenericRequest.sendRequestListView gets the list path, the reply key, the progress and list view
 * ids and the adapter. When that request finishes, the callback copies the adapter's list into
 * userList, and every search then filters that copy. Subclasses change only getListUri and
 * getListParam, as UserBlockedActivity does.
 */
package com.ixmetec.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.ixmetec.R;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.listeners.RequestListener;
import com.ixmetec.listeners.TalkListener;
import com.ixmetec.model.User;
import com.ixmetec.request.GenericRequest;
import com.ixmetec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's friends from the server; the search action filters them and a tap opens the chat.
 */
public class FriendListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

	private RecyclerView recyclerView;
	private UserArrayAdapter adapter;
	/**
	 * Starts empty, so a query typed before the load finishes matches nothing and shows an empty
	 * list.
	 */
	private List<User> userList = new ArrayList<>();

	/**
	 * The server list shown, and the key of its users in the reply.
	 */
	protected String getListUri() {
		return "/user/friends/list/";
	}

	protected String getListParam() {
		return "friends";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewFriendRequests);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The listener is passed as a class, so the adapter makes one TalkListener per row.
		adapter = new UserArrayAdapter(this, R.layout.layout_user, TalkListener.class);
		recyclerView.setAdapter(adapter);

		// The two view ids must exist in activity_friend_request_list: one shows while loading,
		// the other once the reply is in.
		GenericRequest.sendRequestListView(this, findViewById(android.R.id.content), getListUri(), getListParam(),
				R.id.progressBarFriendRequests, R.id.recyclerViewFriendRequests, adapter, new RequestListener() {
					@Override
					public void onFinished() {
						// Queries run against this copy of the loaded list
						userList = new ArrayList<>(adapter.getList());
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so any item other than home is consumed without doing
		// anything.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_user_list, menu);
		// The searchUser action view must be an android.widget.SearchView, or this cast fails.
		SearchView searchView = (SearchView) menu.findItem(R.id.searchUser).getActionView();
		searchView.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Utils.hideKeyboard(this);
		// Both query callbacks return true, so SearchView takes the query as handled and does
		// nothing more with it.
		return Utils.queryUser(query, userList, adapter, recyclerView);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return Utils.queryUser(newText, userList, adapter, recyclerView);
	}
}
