/*
 * Shows a user's name, place and coordinates as text, from the User passed in the "user" extra.
 * When asked to update the location, it checks the location permission, asks for it if needed, and
 * runs again from onRequestPermissionsResult once it is granted. It reads the device's last known
 * location, turns it into an address with Geocoder, and copies that address into the stored user.
 * It then sends a PUT to /user/update/, and only after the server answers does it store the user
 * and redraw the text.
 */
package com.ixmetec.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixmetec.R;
import com.ixmetec.config.Configuration;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.http.StringRequest;
import com.ixmetec.model.User;
import com.ixmetec.uri.UserURI;

import java.util.List;

/**
 * Shows where a user is. The map renderer is not available here: this screen is a plain stand-in
 * that shows the place as text. With "updateLocation" it also stores the device's last known
 * location as the signed-in user's.
 */
public class MapActivity extends AppCompatActivity {

	private TextView textViewMapInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		textViewMapInfo = (TextView) findViewById(R.id.textViewMapInfo);
		// The intent must carry a User under "user", since showUser reads its fields directly.
		showUser(getIntent().getParcelableExtra("user"));

		if (getIntent().getBooleanExtra("updateLocation", false)) {
			updateLocation();
		}
	}

	private void showUser(User user) {
		// R.string.mapInfo takes six arguments in this order: display name, city, state, country,
		// latitude, longitude.
		textViewMapInfo.setText(getString(R.string.mapInfo, user.displayName, user.city, user.state, user.country,
				user.latitude, user.longitude));
	}

	private void updateLocation() {
		// Without the permission it only asks and returns; the answer arrives in
		// onRequestPermissionsResult, which calls this method again.
		if (ContextCompat.checkSelfPermission(this, Configuration.ACCESS_LOCATION_TYPE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Configuration.ACCESS_LOCATION_TYPE},
					Configuration.PERMISSION_LOCATION_CODE);
			return;
		}

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// This reads a cached fix only and does not wait for a new one; it is null when that
		// provider has none.
		Location location = locationManager.getLastKnownLocation(Configuration.USE_PRECISE_LOCATION ?
				LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
		List<Address> addresses = null;
		try {
			if (location != null) {
				// At most one address is asked for.
				addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			}
		} catch (Exception e) {
		}
		// One toast covers every failure: no fix, a Geocoder exception (addresses stays null) or
		// no match.
		if (addresses == null || addresses.isEmpty()) {
			Toast.makeText(this, R.string.noLocation, Toast.LENGTH_LONG).show();
			return;
		}

		// The parcelled user has no sets, so the connected user is the one updated
		final User user = User.getConnectedUser(this);
		Address address = addresses.get(0);
		// Any of these address parts can be null; getUserParams sends a null as an empty string.
		user.city = address.getLocality();
		user.state = address.getAdminArea();
		user.country = address.getCountryName();
		user.latitude = location.getLatitude();
		user.longitude = location.getLongitude();

		// Password and token are left out of the body, and the user is named by the headers
		// instead.
		StringRequest request = new StringRequest(Request.Method.PUT, Configuration.getURL("/user/update/"),
				UserURI.getUserParams(user, false, false), UserURI.getUserHeaders(user), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The user is stored only after the server answers; on an error it is not
						// stored.
						User.setConnectedUser(getApplicationContext(), user);
						showUser(user);
						// The server's reply text is shown as it is.
						Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), R.string.errorConnection, Toast.LENGTH_LONG).show();
					}
				});
		RequestProcess.getInstance(this).addToRequestQueue(request);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults is treated like a denial, so the location is not read.
		if (requestCode == Configuration.PERMISSION_LOCATION_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			updateLocation();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
