/*
 * Robolectric tests of the main screen and of two list adapters. The first test stores a user and
 * opens MainActivity, then checks the drawer, the pager and the header. The second builds adapters
 * on empty lists and adds one row to each. OpenScreens closes any activity opened through open
 * after each test.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.adapter.NavigationArrayAdapter;
import com.ixmetec.adapter.TalkOptionArrayAdapter;
import com.ixmetec.model.NavigationItem;
import com.ixmetec.model.TalkOption;
import com.ixmetec.model.User;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends OpenScreens {

    @Test
    public void opensWithDrawerTabsAndHeaderForStoredUser() {
        // The user is stored before the activity is set up, and no server is started here, so the
        // header can only show the name from this stored record.
        User user = new User();
        user.id = "u1";
        user.name = "Ana Lopez";
        user.email = "ana@example.com";
        user.city = "Madrid";
        user.profilePictureUrl = "http://127.0.0.1:5000/picture/u1.png";
        User.setConnectedUser(RuntimeEnvironment.getApplication(), user);

        MainActivity activity = open(MainActivity.class, null).get();

        // These counts pin the drawer at five entries and the pager at three pages, with "Talks"
        // as the title of page index 1; adding an entry or a page means changing them.
        assertEquals(5, ((ListView) activity.findViewById(R.id.listViewNavigation)).getAdapter().getCount());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Talks", pager.getAdapter().getPageTitle(1));
        assertEquals("Ana Lopez", ((TextView) activity.findViewById(R.id.usernameHeader)).getText().toString());
    }

    @Test
    public void adaptersBuiltOnAListShowEachAddedRowOnce() {
        Context app = RuntimeEnvironment.getApplication();
        // Each adapter gets a fresh list, so any row it shows comes from the single add below; a
        // count above one would mean the add was shown twice.
        NavigationArrayAdapter navigation = new NavigationArrayAdapter(app, R.layout.layout_item_navigation, new ArrayList<NavigationItem>());
        navigation.add(new NavigationItem(R.drawable.ic_people_black_24dp, "Friends", 0));
        assertEquals(1, navigation.getCount());

        TalkOptionArrayAdapter options = new TalkOptionArrayAdapter(app, R.layout.layout_talk_option_item, new ArrayList<TalkOption>());
        // A null listener is enough, since only the count is checked and no row is tapped.
        options.add(new TalkOption("Erase talk", null));
        assertEquals(1, options.getCount());
    }
}
