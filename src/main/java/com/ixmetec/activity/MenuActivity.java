/*
 * Signs in from an email and password form. signIn checks that both fields are filled, then POSTs
 * them to /user/login/ with no headers. A reply whose "status" is 0 becomes a User built from
 * "user", with the typed password and the returned token added; it is stored, and the screen ends
 * with RESULT_OK. A nonzero status shows the server's "message". A network error, a missing key or
 * a parse failure shows the connection error instead.
 */
package com.ixmetec.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixmetec.R;
import com.ixmetec.config.Configuration;
import com.ixmetec.http.JsonObjectRequest;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Signs a user in with email and password. Result 4 (EXIT_REQUEST_RESULT) asks MainActivity to
 * leave the app; RESULT_OK means the user is stored.
 */
public class MenuActivity extends AppCompatActivity {

	private EditText editTextEmail;
	private EditText editTextPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		// Only the email is trimmed, so spaces in the password are sent as typed.
		String email = editTextEmail.getText().toString().trim();
		final String password = editTextPassword.getText().toString();
		if (email.isEmpty() || password.isEmpty()) {
			Toast.makeText(this, R.string.emptyFields, Toast.LENGTH_LONG).show();
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Configuration.getURL("/user/login/"),
				params, new HashMap<String, String>(), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A reply missing "status" or "message" throws JSONException, which
							// the catch below turns into the connection-error toast.
							if (response.getInt("status") != 0) {
								Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
								return;
							}
							// The distance is computed against the connected user, so it is loaded first
							User.getConnectedUser(getApplicationContext());
							User user = new User();
							User.populateUser(user, response.getJSONObject("user"));
							// The password comes from the form, not from the reply.
							user.password = password;
							// The token is the chat password and names the user on every request
							user.token = response.getString("token");
							User.setConnectedUser(getApplicationContext(), user);
							// The result is set before finish so the caller gets it.
							setResult(RESULT_OK);
							finish();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.errorConnection, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), R.string.errorConnection, Toast.LENGTH_LONG).show();
					}
				});
		// Volley sends the request in the background and runs both listeners on the main thread.
		RequestProcess.getInstance(this).addToRequestQueue(request);
	}

	@Override
	public void onBackPressed() {
		setResult(Configuration.EXIT_REQUEST_RESULT);
		finish();
	}
}
