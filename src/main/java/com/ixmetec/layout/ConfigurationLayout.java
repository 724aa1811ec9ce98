/*
 * Binds a profile settings screen to a User. The constructor finds the field views, fills them
 * from the user and then attaches listeners. Tapping a field opens a dialog built from a freshly
 * inflated layout. Its confirm handler writes the choice straight into the shared user object and
 * calls updateUser only when the value changed. updateUser sends a PUT to the server. On success
 * it stores and redraws the user, and on failure it rolls the edited fields back from shared
 * preferences. The presence switch and the done button act locally and send no request.
 */
package com.ixmetec.layout;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixmetec.R;
import com.ixmetec.activity.MapActivity;
import com.ixmetec.config.Configuration;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.http.StringRequest;
import com.ixmetec.model.User;
import com.ixmetec.uri.UserURI;
import com.ixmetec.utils.Utils;

public class ConfigurationLayout {
	
	/**
	 * Every listener reads this field when it fires, not when it is created, so after setText
	 * swaps in a new object, later clicks edit that object.
	 */
	public User user;
	public TextView textName, textDisplayName, textInterests, textCity, textVisibility;
		
	private Activity activity;
	private LinearLayout	layoutName, layoutDisplayName, layoutInterests, layoutCity, layoutMapVisibility;
	private Switch switchPresence;
	private Button buttonDone;
	/**
	 * Visibility labels indexed by User.mapVisibility; positions 0, 1 and 2 are put on the public,
	 * friends and none buttons of the visibility dialog.
	 */
	private String[] mapVisibilityItems;
	
	public ConfigurationLayout(Activity activity, View root, User user) {
		this.user = user;
		this.activity = activity;
		
		textName = (TextView) root.findViewById(R.id.textViewName);
		textDisplayName = (TextView) root.findViewById(R.id.textViewDisplayName);
		textInterests = (TextView) root.findViewById(R.id.textViewInterests);
		textCity = (TextView) root.findViewById(R.id.textViewLocation);
		textVisibility = (TextView) root.findViewById(R.id.textViewVisibility);
		layoutName = (LinearLayout) root.findViewById(R.id.layoutNameField);
		layoutDisplayName = (LinearLayout) root.findViewById(R.id.layoutDisplayNameField);
		layoutInterests = (LinearLayout) root.findViewById(R.id.layoutInterestsField);
		layoutCity = (LinearLayout) root.findViewById(R.id.layoutCityField);
		layoutMapVisibility = (LinearLayout) root.findViewById(R.id.layoutMapVisibilityField);
		switchPresence = (Switch) root.findViewById(R.id.switchPresence);
		buttonDone = (Button) root.findViewById(R.id.buttonDone);
		
		mapVisibilityItems = activity.getResources().getStringArray(R.array.map_visibility_items);

		// setText indexes mapVisibilityItems, so the array must be loaded before this call.
		setText(user);
		initListeners();
	}
	
	/**
	 * Redraws each field from the given user and makes it the current user. An empty interests
	 * string shows an explanation text instead. user.mapVisibility must lie between 0 and the
	 * array length minus one, or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	public void setText(User user) {
		textName.setText(user.name);
		textDisplayName.setText(user.displayName);
		
		if(user.interests.isEmpty()) {
			textInterests.setText(R.string.knowledgeExplain);
		} else {
			textInterests.setText(user.interests);
		}
		
		textCity.setText(user.city);
		textVisibility.setText(mapVisibilityItems[user.mapVisibility]);
		
		// Assigned last, so every listener created in initListeners acts on this object from now
		// on.
		this.user = user;		
	}

	
	/**
	 * Only reveals the button; its click listener still checks for a non-empty city before
	 * finishing the activity.
	 */
	public void showButtonDone() {
		buttonDone.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Each dialog is rebuilt from a new inflated view on every click, so no radio or text state
	 * carries over between openings.
	 */
	private void initListeners() {

		layoutName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		layoutDisplayName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = activity.getLayoutInflater().inflate(R.layout.layout_display_name, null);
                ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.displayName);

				final RadioButton radioButtonFirstName = (RadioButton) view.findViewById(R.id.radioButtonFirstName);
				radioButtonFirstName.setText(Utils.getFirstName(user.name));
				final RadioButton radioButtonCompleteName = (RadioButton) view.findViewById(R.id.radioButtonCompleteName);
				radioButtonCompleteName.setText(user.name);
				
				// The full-name button is checked only when the display name equals the whole
				// name; any other value, including an empty one, checks the first-name button.
				if(user.displayName.equals(user.name)) {
					radioButtonCompleteName.setChecked(true);
				} else {
					radioButtonFirstName.setChecked(true);
				}

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String displayName = "";
						
						if(radioButtonFirstName.isChecked()) {
							displayName = radioButtonFirstName.getText().toString(); 
						} else if(radioButtonCompleteName.isChecked()) {
							displayName = radioButtonCompleteName.getText().toString();
						}

						// Unchanged choices send no request. The field is changed on the shared
						// user before the request and is reset only if the request fails.
						if(!user.displayName.equals(displayName)) {
							user.displayName = displayName;
							updateUser(user);
						}
					}
				};

				Utils.buildAlertDialog(activity, view, 0, 0, R.string.confirm, 0, positiveListener, null);
			}
		});

		layoutInterests.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = activity.getLayoutInflater().inflate(R.layout.layout_interests, null);
                ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.interestsField);

				final EditText editTextInterests = (EditText) view.findViewById(R.id.editTextInterests);
				// Pre-filled with the current interests, so confirming without typing matches the
				// stored value and sends nothing.
				editTextInterests.setText(user.interests);
				
	    		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		    			String interests = editTextInterests.getText().toString();

						if(!user.interests.equals(interests)) {
							user.interests = interests;
							// The normalized copy is recomputed from the new text on each change,
							// so both fields always leave here in step.
							user.interestsNormalized = Utils.removeAccents(interests);
							updateUser(user);
						}
					}
				};

				// Kept so the keyboard send handler and the focus handler below can close or
				// adjust this same dialog.
				final Dialog dialog = Utils.buildAlertDialog(activity, view, 0, 0, R.string.confirm, 0, positiveListener, null);
				
				editTextInterests.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// The keyboard send key saves exactly as the confirm button does, then
						// closes the dialog itself. Returning true consumes the action, and any
						// other action returns false so default handling still runs.
						if(actionId == EditorInfo.IME_ACTION_SEND) {
			    			String interests = editTextInterests.getText().toString();

							if(!user.interests.equals(interests)) {
								user.interests = interests;
								user.interestsNormalized = Utils.removeAccents(interests);
								updateUser(user);
							}

							dialog.dismiss();

							return true;
						}
						
						return false;
					}
				});
				
				editTextInterests.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
							// Moves the cursor after the pre-filled text; for example, 12
							// characters put it at position 12. It also asks for the soft keyboard
							// to stay visible while this dialog is shown.
							editTextInterests.setSelection(editTextInterests.getText().length());
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
			}
		});
		
		layoutCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The city is not edited in this class. The user and an updateLocation flag go to
				// the map screen, and no update request is sent from here.
				Intent intent = new Intent(activity, MapActivity.class);
				intent.putExtra("user", user);
				intent.putExtra("updateLocation", true);
				activity.startActivity(intent);
			}
		});
		
		layoutMapVisibility.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = activity.getLayoutInflater().inflate(R.layout.layout_map_visibility, null);
                ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.mapVisibility);

				final RadioButton radioButtonPublic = (RadioButton) view.findViewById(R.id.radioButtonPublic);
				final RadioButton radioButtonFriends = (RadioButton) view.findViewById(R.id.radioButtonFriends);
				final RadioButton radioButtonNone = (RadioButton) view.findViewById(R.id.radioButtonNone);
				radioButtonPublic.setText(mapVisibilityItems[0]);
				radioButtonFriends.setText(mapVisibilityItems[1]);
				radioButtonNone.setText(mapVisibilityItems[2]);
				
				// Checks the button matching the stored level; a value outside 0 to 2 leaves all
				// three unchecked.
				if(user.mapVisibility == 0) {
					radioButtonPublic.setChecked(true);
				} else if(user.mapVisibility == 1) {
					radioButtonFriends.setChecked(true);
				} else if(user.mapVisibility == 2) {
					radioButtonNone.setChecked(true);
				}

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stays 0, the public level, if none of the three buttons is checked when
						// confirming.
						int mapVisibility = 0;
						
						if(radioButtonPublic.isChecked()) {
							mapVisibility = 0;
						} else if(radioButtonFriends.isChecked()) {
							mapVisibility = 1;
						} else if(radioButtonNone.isChecked()) {
							mapVisibility = 2;
						}

						if(user.mapVisibility != mapVisibility) {
							user.mapVisibility = mapVisibility;
							updateUser(user);
						}
					}
				};

				Utils.buildAlertDialog(activity, view, 0, 0, R.string.confirm, 0, positiveListener, null);
			}
		});
		
		// Restored from the stored preference before the listener is attached, so setting the
		// initial state neither shows the dialog nor changes presence.
		switchPresence.setChecked(User.getHidePresence(activity));
		switchPresence.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is stored first. Hiding then sets presence to OFFLINE, and showing
				// sets it back to ONLINE.
				User.setHidePresence(activity, isChecked);
				
				if(isChecked) {										
					// The explanation dialog appears only when hiding is switched on; switching it
					// off just restores presence.
					View view  = activity.getLayoutInflater().inflate(R.layout.layout_generic_dialog, null);
                    ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.hidePresence);
					
					TextView textViewDialogMessage = (TextView) view.findViewById(R.id.dialog_message);
					textViewDialogMessage.setText(R.string.hidePresenceExplanation);
					textViewDialogMessage.setVisibility(View.VISIBLE);
					
		    		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					
					Utils.buildAlertDialog(activity, view, 0, 0, R.string.OK, 0, positiveListener, null);

					User.setPresence(activity, User.OFFLINE, false);
				} else {
					User.setPresence(activity, User.ONLINE, false);
				}
			}
		});
		
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving is blocked while the city is empty. For example, a user whose city is ""
				// gets a long toast and stays on this screen.
				if(user.city.isEmpty()) {
					Toast.makeText(activity, R.string.emptyCity, Toast.LENGTH_LONG).show();
				} else {
					activity.finish();
				}
			}
		});
	}
	
	/**
	 * The callers have already written the edit into user. The body is built from that edited
	 * object, while the headers come from the stored connected user. Both callbacks dismiss the
	 * progress dialog first.
	 */
	private void updateUser(final User user) {
		// Indeterminate progress dialog with an empty title, shown until one of the two callbacks
		// runs.
		final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.updating), true);
		
		StringRequest request = new StringRequest(Method.PUT, Configuration.getURL("/user/update/"), UserURI.getUserParams(user, false, false), 
		UserURI.getUserHeaders(User.getConnectedUser(activity)), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				dialog.dismiss();
				// Only after the server accepts is the edit stored as the connected user and drawn
				// on screen. The toast shows the server's response body unchanged.
				User.setConnectedUser(activity, user);
				setText(user);
				Toast.makeText(activity, response, Toast.LENGTH_LONG).show();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				// The edit is undone from the saved copy, so confirming it again sends it again.
				SharedPreferences saved = activity.getSharedPreferences(Configuration.SP_FILENAME, Context.MODE_PRIVATE);
				// Missing keys fall back to empty strings and visibility 2, the none level. The
				// text views need no refresh here because setText runs only on success, so they
				// still show the old values.
				user.displayName = saved.getString("displayName", "");
				user.interests = saved.getString("interests", "");
				user.interestsNormalized = Utils.removeAccents(user.interests);
				user.mapVisibility = saved.getInt("mapVisibility", 2);
				Toast.makeText(activity, R.string.errorConnection, Toast.LENGTH_LONG).show();	
		}});
		
		// Volley runs the request asynchronously from the shared queue, so this method returns
		// before either callback runs.
		RequestProcess.getInstance(activity).addToRequestQueue(request);
	}
}
