/*
 * Tests the user search of the main screen and UserArrayAdapter on its own. The first test signs
 * in and types interests into the search view. It waits until the listed names match, then taps
 * the first row and checks the talk screen it starts. The other tests call the adapter directly:
 * addList with distances, and populateView on a row that already shows a picture.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.activity.TalkActivity;
import com.ixmetec.adapter.UserArrayAdapter;
import com.ixmetec.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends OpenScreens {

    /**
     * Collects the names of the adapter's list in order, so waits can compare them as a string or
     * as a list.
     */
    private static List<String> names(UserArrayAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (User user : adapter.getList()) names.add(user.name);
        return names;
    }

    @Test
    public void interestsListUsersOfMyCountryAndATapOpensTheChat() throws Exception {
        ServerStandIn.signIn("ana@example.com", "ana123");
        MainActivity main = open(MainActivity.class, null).get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerSearchUsers);
        UserArrayAdapter adapter = (UserArrayAdapter) list.getAdapter();
        // Waiting for the first load means the lists compared below come from the typed queries,
        // not from the initial results.
        ServerStandIn.waitUntil(() -> adapter.getItemCount() > 0);
        SearchView search = (SearchView) main.findViewById(R.id.editTextInterests);

        // With submit false, the query is never submitted, so the results below must follow the
        // text as it changes.
        search.setQuery("fotografía", false);
        ServerStandIn.waitUntil(() -> names(adapter).toString().equals("[Bruno Díaz]"));
        // Upper case without an accent still finds two users, so the match ignores case and
        // accents.
        search.setQuery("MUSICA", false);
        ServerStandIn.waitUntil(() -> names(adapter).size() == 2);
        // containsAll is used because the order of the two results is not fixed by their names.
        assertEquals(true, names(adapter).containsAll(Arrays.asList("Carla Ruiz", "Eva Gómez")));

        // The list is laid out so that a view holder exists for row 0 to be tapped.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent talk = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        // The tapped row's user is passed to the talk screen as the parcelable "user" extra.
        assertEquals(adapter.getItem(0).id, ((User) talk.getParcelableExtra("user")).id);
    }

    @Test
    public void resultsSortNearestFirstAndKeepTheOrderOfEqualDistances() {
        // Ana and Carla are at distance 0 and Bruno at 2.
        List<User> users = new ArrayList<>();
        for (String name : new String[]{"Ana", "Bruno", "Carla"}) {
            User user = new User();
            user.name = name;
            user.distance = name.equals("Bruno") ? 2 : 0;
            users.add(user);
        }
        UserArrayAdapter adapter = new UserArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.layout_user);
        // After addList(users, true) the nearest come first, and Ana stays ahead of Carla because
        // the two tie at 0.
        adapter.addList(users, true);
        assertEquals(Arrays.asList("Ana", "Carla", "Bruno"), names(adapter));
    }

    @Test
    public void aRowReusedForAUserWithoutPictureShowsNoPicture() throws Exception {
        ServerStandIn.signIn("ana@example.com", "ana123");
        MainActivity main = open(MainActivity.class, null).get();
        // The row is inflated without a parent, as a recycled row handed back for reuse.
        View row = main.getLayoutInflater().inflate(R.layout.layout_user, null);
        ImageView picture = (ImageView) row.findViewById(R.id.imageViewProfile);
        // the picture of the user the row showed before
        picture.setImageResource(R.drawable.notification_icon);

        User user = new User();
        user.name = "Carla Ruiz";
        // For a user with no picture URL, populateView must set the no_picture image; if it did
        // not, the reused row would keep showing the previous user's picture.
        UserArrayAdapter.populateView(row, main, user, R.layout.layout_user, false);
        assertEquals(R.drawable.no_picture, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
