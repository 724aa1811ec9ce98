/*
 * Fetches a user list with a GET that carries the connected user's headers, reads the JSON array
 * under the given key into User objects keyed by id, and hands them to populateUserList. That step
 * picks its action by the exact request path: friend ids also refresh stored presence, while
 * friend-request and block ids go into User's sets, and then the optional listener is told.
 * sendRequestListView adds a loading view, feeds the adapter and shows a toast on a network error,
 * while sendRequest parses the same way with no UI.
 */
package com.ixmetec.request;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixmetec.R;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.config.Configuration;
import com.ixmetec.database.UserDAO;
import com.ixmetec.http.JsonObjectRequest;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.listeners.RequestListener;
import com.ixmetec.model.User;
import com.ixmetec.uri.UserURI;
import com.ixmetec.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericRequest {

	/**
	 * Loading is shown before the request is queued and hidden first in both callbacks, so the
	 * spinner goes away even when parsing later fails.
	 */
	public static void sendRequestListView(final Context context,
			final View v, final String uri, final String param, final int container,
			final int listView, final UserArrayAdapter adapter,
			final RequestListener listener) {
		Utils.showLoading(v, container, listView);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.GET,
				Configuration.getURL(uri), null, UserURI.getUserHeaders(User
						.getConnectedUser(context)),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject result) {
						try {
							Utils.hideLoading(v, container, listView);
							// A missing key or malformed entry throws into the empty catch below,
							// so the adapter, the User sets and the listener are all left
							// untouched.
							JSONArray results = result.getJSONArray(param);

							final HashMap<String, User> map = new HashMap<String, User>();
							final List<User> list = new ArrayList<User>();
							for (int i = 0; i < results.length(); i++) {
								User user = new User();
								User.populateUser(user, results.getJSONObject(i));
								// Entries that share an id collapse to the last one in the map,
								// while the list keeps both: two entries with id "a" give one map
								// key and two adapter rows.
								map.put(user.id, user);
								list.add(user);
							}
							adapter.addList(list);

							// To get online/offline status
							populateUserList(context, map, uri, listener);

						} catch (Exception e) {}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.hideLoading(v, container, listView);
						Toast.makeText(context, R.string.errorConnection,
								Toast.LENGTH_LONG).show();
					}
				});
		RequestProcess.getInstance(context).addToRequestQueue(jsonRequest);
	}

	/**
	 * On a network error nothing happens and the listener is not called.
	 */
	public static void sendRequest(final Context context, final String uri,
			final String param, final RequestListener listener) {
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.GET,
				Configuration.getURL(uri), null, UserURI.getUserHeaders(User
						.getConnectedUser(context)),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject result) {
						try {
							JSONArray results = result.getJSONArray(param);

							HashMap<String, User> map = new HashMap<String, User>();
							for (int i = 0; i < results.length(); i++) {
								User user = new User();
								User.populateUser(user, results.getJSONObject(i));
								map.put(user.id, user);
							}
							populateUserList(context, map, uri, listener);
						} catch (Exception e) {}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		RequestProcess.getInstance(context).addToRequestQueue(jsonRequest);
	}

	/**
	 * Only the three paths below, compared exactly, change any state, and any other uri only
	 * reaches the listener. For friends, presence is copied only to users already stored for the
	 * logged-in user that also appear in the response, and those are written back; response users
	 * missing from the database are not inserted.
	 */
	private static void populateUserList(final Context context,
			HashMap<String, User> map, String uri, RequestListener listener) {
		final User loggedUser = User.getConnectedUser(context);
		if(uri.equals("/user/friends/list/")) {
			User.addFriends(new HashSet<String>(map.keySet()));
			UserDAO dao = new UserDAO(context);
			List<User> list = dao.getAllUsers(loggedUser.id);
			for(User user: list) {
				if(map.containsKey(user.id)) {
					user.presence = map.get(user.id).presence;
					dao.insert(user);
				}
			}
		} else if(uri.equals("/user/friendRequests/list/")) {
			User.addFriendRequests(new HashSet<String>(map.keySet()));
		} else if(uri.equals("/user/block/list/")) {
			User.addUsersBlocked(new HashSet<String>(map.keySet()));
		}
        if (listener != null) {
            listener.onFinished();
        }
	}

}
