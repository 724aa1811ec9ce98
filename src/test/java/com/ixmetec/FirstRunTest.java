/*
 * Covers the first start of an account with no city. MainActivity must send it to
 * ConfigurationActivity, which openWithoutCity checks and then builds from that same intent.
 * GeocoderAnswer replaces Geocoder.getFromLocation for every test in the class and returns
 * whatever list its static field holds. The location test follows the whole path from the city
 * field through MapActivity to the server record and back to the configuration screen.
 */
package com.ixmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.ixmetec.activity.ConfigurationActivity;
import com.ixmetec.activity.MainActivity;
import com.ixmetec.activity.MapActivity;
import com.ixmetec.config.Configuration;
import com.ixmetec.model.User;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirstRunTest.GeocoderAnswer.class)
public class FirstRunTest extends OpenScreens {

    /** The geocoder's answer for any place, as the screen makes its own Geocoder. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * Static so a test can set it before the activity builds its own Geocoder. It is null
         * until a test assigns it.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private MainActivity main;

    private ActivityController<ConfigurationActivity> openWithoutCity(String email, String password) throws Exception {
        ServerStandIn.signIn(email, password);
        main = open(MainActivity.class, null).get();
        // The account has no city, so the first started activity must be the configuration screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigurationActivity.class, next).setup();
    }

    @Test
    public void doneWithoutCityStaysOpen() throws Exception {
        ConfigurationActivity activity = openWithoutCity("nuria@example.com", "nuria123").get();
        activity.findViewById(R.id.buttonDone).performClick();

        // Pressing Done with no city only shows the emptyCity toast and keeps the screen open.
        assertEquals(activity.getString(R.string.emptyCity), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        ConfigurationActivity activity = openWithoutCity("nuria@example.com", "nuria123").get();
        activity.onBackPressed();

        // Back sets EXIT_CONFIG_REQUEST_CODE as the result. Handing that result to MainActivity,
        // for the intent it started, makes MainActivity finish too, so the app is left.
        assertEquals(Configuration.EXIT_CONFIG_REQUEST_CODE, shadowOf(activity).getResultCode());
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent,
                shadowOf(activity).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationIsStoredOnTheServerThenDoneReturnsToTheApp() throws Exception {
        ActivityController<ConfigurationActivity> config = openWithoutCity("olga@example.com", "olga123");
        Context app = RuntimeEnvironment.getApplication();
        // The fine-location permission and a last known network location of 42.8782, -8.5448 let
        // the map screen find a position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(42.8782);
        location.setLongitude(-8.5448);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Address address = new Address(Locale.getDefault());
        address.setLocality("Santiago");
        address.setAdminArea("Galicia");
        address.setCountryName("Spain");
        // From here on, any coordinates give Santiago, Galicia, Spain as the address.
        GeocoderAnswer.addresses = Collections.singletonList(address);

        config.get().findViewById(R.id.layoutCityField).performClick();
        Intent mapIntent = shadowOf(config.get()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
        String token = User.getConnectedUser(app).token;
        // The map screen sends the city to the server by itself. The test polls u13's server
        // record until the city shows, and only then reads state and latitude.
        ServerStandIn.waitUntil(() -> new JSONObject(ServerStandIn.call("GET", "/user/info/", token, "id=u13"))
                .getJSONObject("user").getString("city").equals("Santiago"));
        JSONObject stored = new JSONObject(ServerStandIn.call("GET", "/user/info/", token, "id=u13")).getJSONObject("user");
        assertEquals("Galicia", stored.getString("state"));
        assertEquals(42.8782, stored.getDouble("latitude"), 1e-6);
        ServerStandIn.waitUntil(() -> ((TextView) map.findViewById(R.id.textViewMapInfo)).getText().toString().contains("Santiago"));
        // The connected user saved on the device also takes its country from the geocoder's
        // address.
        assertEquals("Spain", User.getConnectedUser(app).country);

        // pause then resume makes the configuration screen show the stored location. With a city
        // now set, Done finishes the screen.
        config.pause().resume();
        assertEquals("Santiago", ((TextView) config.get().findViewById(R.id.textViewLocation)).getText().toString());
        config.get().findViewById(R.id.buttonDone).performClick();
        assertTrue(config.get().isFinishing());
    }
}
