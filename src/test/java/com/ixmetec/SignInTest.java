package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.ixmetec.activity.MenuActivity;
import com.ixmetec.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        User.clearConnectedUser(RuntimeEnvironment.getApplication());
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("ana@example.com");
        activity.findViewById(R.id.buttonSignIn).performClick();

        assertEquals(activity.getString(R.string.emptyFields), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
