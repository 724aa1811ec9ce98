package com.ixmetec;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmetec.activity.MainActivity;
import com.ixmetec.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends OpenScreens {

    @Test
    public void opensWithDrawerTabsAndHeaderForStoredUser() {
        User user = new User();
        user.id = "u1";
        user.name = "Ana Lopez";
        user.email = "ana@example.com";
        user.city = "Madrid";
        user.profilePictureUrl = "http://127.0.0.1:5000/picture/u1.png";
        User.setConnectedUser(RuntimeEnvironment.getApplication(), user);

        MainActivity activity = open(MainActivity.class, null).get();

        assertEquals(5, ((ListView) activity.findViewById(R.id.listViewNavigation)).getAdapter().getCount());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Talks", pager.getAdapter().getPageTitle(1));
        assertEquals("Ana Lopez", ((TextView) activity.findViewById(R.id.usernameHeader)).getText().toString());
    }
}
