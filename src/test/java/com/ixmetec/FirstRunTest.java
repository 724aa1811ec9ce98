package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.ixmetec.activity.ConfigurationActivity;
import com.ixmetec.config.Configuration;
import com.ixmetec.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private ConfigurationActivity activity;

    @Before
    public void openWithoutCity() {
        User user = new User();
        user.id = "u1";
        user.name = "Ana Lopez";
        user.email = "ana@example.com";
        User.setConnectedUser(RuntimeEnvironment.getApplication(), user);
        activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
    }

    @Test
    public void doneWithoutCityStaysOpen() {
        activity.findViewById(R.id.buttonDone).performClick();

        assertEquals(activity.getString(R.string.emptyCity), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksToLeaveTheApp() {
        activity.onBackPressed();

        assertEquals(Configuration.EXIT_CONFIG_REQUEST_CODE, shadowOf(activity).getResultCode());
    }
}
