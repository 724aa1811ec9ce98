package com.ixmetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.ixmetec.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens screens as the app opens them, and closes them after the test, so that their polling
 * threads end with it.
 */
abstract class OpenScreens {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen;
    }

    /**
     * Chooses a drawer item of MainActivity and opens the screen it starts.
     */
    Activity openFromDrawer(MainActivity main, int item) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView items = (ListView) main.findViewById(R.id.listViewNavigation);
        items.performItemClick(null, item, item);
        // The choice is acted on once the drawer has closed: end its closing at once
        drawer.closeDrawer(GravityCompat.START, false);
        Intent next = shadowOf(main).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
    }
}
