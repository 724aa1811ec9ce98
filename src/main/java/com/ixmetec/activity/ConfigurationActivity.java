/*
 * Lets the signed-in user set up their settings through ConfigurationLayout, which works on the
 * activity's content view; the activity only wires the toolbar and menu and reports through its
 * result code how it was left. Because onResume rereads the stored user each time, values saved on
 * another screen show when the user comes back.
 */
package com.ixmetec.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixmetec.R;
import com.ixmetec.config.Configuration;
import com.ixmetec.layout.ConfigurationLayout;
import com.ixmetec.model.User;

/**
 * First-run settings, shown while the user has no city. Back answers EXIT_CONFIG_REQUEST_CODE and
 * sign out EXIT_CONFIG_LOGOUT; Done finishes once a city is set.
 */
public class ConfigurationActivity extends AppCompatActivity {

	private ConfigurationLayout configLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// The layout gets the root content view and the stored user, and fills the settings form
		// from them.
		configLayout = new ConfigurationLayout(this, findViewById(android.R.id.content), User.getConnectedUser(this));
		configLayout.showButtonDone();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The city comes back from MapActivity
		configLayout.setText(User.getConnectedUser(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_config, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.signOut) {
			// The code is set before finish so it reaches whoever started this screen for a
			// result.
			setResult(Configuration.EXIT_CONFIG_LOGOUT);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		setResult(Configuration.EXIT_CONFIG_REQUEST_CODE);
		finish();
	}
}
