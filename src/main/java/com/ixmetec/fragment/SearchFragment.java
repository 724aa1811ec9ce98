/*
 * Shows a searchable list of other users matched by interests. The first onCreateView inflates the
 * view, wires the search box, sets up the RecyclerView with a UserArrayAdapter whose clicks go to
 * TalkListener, and runs an empty-query search. Each query change or submit calls findUsers, which
 * builds a GET URL from the cleaned text and the connected user's country, shows the progress bar
 * and queues a Volley request. The response is turned into User objects, the connected user is
 * dropped, and the rest are handed to the adapter.
 */
package com.ixmetec.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixmetec.R;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.http.JsonArrayRequest;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.listeners.TalkListener;
import com.ixmetec.model.User;
import com.ixmetec.uri.UserURI;
import com.ixmetec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SearchFragment extends Fragment {
    private View rootView;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private UserArrayAdapter userArrayAdapter;
    private SearchView searchInterest;

    private String city;
    private String country;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached in rootView, so coming back to the fragment neither re-inflates it
        // nor repeats the initial search.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);

            searchInterest = (SearchView) rootView.findViewById(R.id.editTextInterests);
            Utils.setSearchPlate(searchInterest, R.drawable.search_view_selector);
            searchInterest.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit (String query) {
                    // Clearing focus takes the cursor out of the box after submit; returning false
                    // leaves the SearchView's default submit handling in place.
                    searchInterest.clearFocus();
                    findUsers(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange (String newText) {
                    // Every keystroke queues its own request and none is cancelled, so several
                    // responses can be in flight and each one that arrives fills the adapter.
                    findUsers(newText);
                    return false;
                }
            });

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerSearchUsers);
            recyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);

            userArrayAdapter = new UserArrayAdapter(getActivity(), R.layout.layout_user);
            userArrayAdapter.setOnClickListener(TalkListener.class);
            recyclerView.setAdapter(userArrayAdapter);

            city = User.getConnectedUser(getActivity()).city;
            country = User.getConnectedUser(getActivity()).country;
            // The first load searches with an empty interest string.
            findUsers("");
        }
        return rootView;
    }

    private void findUsers (String interests) {
        // The signed-in user may have changed since the view was made (sign-in, new location)
        country = User.getConnectedUser(getContext()).country;
        String url = UserURI.interestsUserUrl(Utils.removeAccents(interests), country);
        // Both listeners call hideLoading with the same two ids, so the spinner is cleared on a
        // successful response and on an error.
        Utils.showLoading(rootView, R.id.progressBarSearchUsers, R.id.recyclerSearchUsers);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest (Request.Method.GET, url , null, UserURI.getUserHeaders(User.getConnectedUser(getContext())),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse (JSONArray response) {
                        Utils.hideLoading(rootView, R.id.progressBarSearchUsers, R.id.recyclerSearchUsers);
                        List<User> users = new ArrayList<User>();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                User user = new User();
                                User.populateUser(user, response.getJSONObject(i));

                                // The connected user is looked up for each element and compared by
                                // id, so the searcher never appears in their own results.
                                User loggedUser = User.getConnectedUser(getContext());
                                if (!user.id.equals(loggedUser.id)) users.add(user);
                            } catch (Exception e) {
                                // A failing element is skipped and the loop goes on, so users
                                // parsed before and after it are still shown.
                                Utils.hideLoading(rootView, R.id.progressBarSearchUsers, R.id.recyclerSearchUsers);
                            }
                        }
                        // The list goes to the adapter even when empty; for example a response
                        // holding only the connected user yields zero entries.
                        userArrayAdapter.addList(users);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error) {
                Utils.hideLoading(rootView, R.id.progressBarSearchUsers, R.id.recyclerSearchUsers);
            }
        });
        RequestProcess.getInstance(getContext()).addToRequestQueue(jsonArrayRequest);
    }
}
