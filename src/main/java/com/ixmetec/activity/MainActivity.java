/*
 * Hosts the main screen: a ViewPager of tabs, a navigation drawer, a toolbar menu, and the session
 * checks that run each time it resumes. onCreate builds the drawer and pager, opens a conversation
 * passed in the intent, and either logs out when the stored user has no email or starts
 * ConnectionService and picks the opening tab. onResume marks the user online, asks the server
 * whether the account is still allowed, refreshes friends, blocked users and friend requests, and
 * sends users with no city to configuration. Drawer choices are recorded on click and acted on
 * once the drawer has closed. Results from the menu and configuration screens decide whether to
 * finish, log out or pick a tab again.
 */
package com.ixmetec.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.picasso.Picasso;
import com.ixmetec.R;
import com.ixmetec.adapter.NavigationArrayAdapter;
import com.ixmetec.adapter.PagerAdapter;
import com.ixmetec.config.Configuration;
import com.ixmetec.database.MessageDAO;
import com.ixmetec.database.UserDAO;
import com.ixmetec.fragment.ConfigurationFragment;
import com.ixmetec.fragment.TalkFragment;
import com.ixmetec.http.JsonObjectRequest;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.listeners.RequestListener;
import com.ixmetec.model.NavigationItem;
import com.ixmetec.model.User;
import com.ixmetec.request.GenericRequest;
import com.ixmetec.services.ConnectionService;
import com.ixmetec.uri.UserURI;
import com.ixmetec.utils.Badger;
import com.ixmetec.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	private ViewPager mViewPager;
	private ListView listViewNavigation;
	private PagerAdapter pagerAdapter;
	private NavigationArrayAdapter navigationArrayAdapter;
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	private DrawerLayout drawerLayout;
	/**
	 * Drawer row chosen by the last click, or -1 for none; selectDrawerPos consumes it when the
	 * drawer closes and resets it.
	 */
	private int selectedItemPos = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

		// Initializing Drawer Open and Close
		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The chosen action runs only after the drawer has fully closed; a close with no
				// click does nothing because selectedItemPos is then -1.
				selectDrawerPos();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};
		drawerLayout.addDrawerListener(actionBarDrawerToggle);
		// syncState matches the toolbar toggle icon to the drawer's current open or closed state.
		actionBarDrawerToggle.syncState();

		listViewNavigation = (ListView) findViewById(R.id.listViewNavigation);
		List<String> itemList = Arrays.asList(getResources().getStringArray(R.array.navigation_items));
		navigationArrayAdapter = new NavigationArrayAdapter(this, R.layout.layout_item_navigation);
		// Five items in drawer order; positions 0 to 4 are the cases in selectDrawerPos, so both
		// orders must match, and navigation_items needs at least five entries. Counts start at 0
		// and onResume fills in the friend-request count.
		navigationArrayAdapter.add(new NavigationItem(R.drawable.ic_people_black_24dp, itemList.get(0), 0));
		navigationArrayAdapter.add(new NavigationItem(R.drawable.ic_person_add_black_24dp, itemList.get(1), 0));
		navigationArrayAdapter.add(new NavigationItem(R.drawable.ic_block_black_24dp, itemList.get(2), 0));
		navigationArrayAdapter.add(new NavigationItem(R.drawable.ic_help_outline_black_24dp, itemList.get(3), 0));
		navigationArrayAdapter.add(new NavigationItem(R.drawable.ic_arrow_back_black_24dp, itemList.get(4), 0));

		listViewNavigation.setAdapter(navigationArrayAdapter);
		listViewNavigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only records the choice; the action waits for onDrawerClosed.
				selectedItemPos = position;
				drawerLayout.closeDrawers();
			}
		});

		// Facebook
		FacebookSdk.sdkInitialize(getApplicationContext());

		// Get connected user
		User user = User.getConnectedUser(this);

		//View pager
		mViewPager = (ViewPager) findViewById(R.id.mainPager);
		pagerAdapter = new PagerAdapter(this, getSupportFragmentManager());
		mViewPager.setAdapter(pagerAdapter);
		// ViewPager keeps pages within three of the current one alive, so nearby tabs are not
		// rebuilt when switching.
		mViewPager.setOffscreenPageLimit(3);

		// Open the conversation passed with the intent
		User talkingUser = getIntent().getParcelableExtra("user");
		// TalkActivity opens on top of this activity, so leaving the conversation returns here.
		if (talkingUser != null) {
			Intent intent = new Intent(this, TalkActivity.class);
			intent.putExtra("user", talkingUser);
			startActivity(intent);
		}

		// An empty email means no signed-in user: the session is cleared and MenuActivity shown
		// instead of loading tabs.
		if ("".equals(user.email)) {
			logout();
		} else {
			selectTab();
			// Handle clear badges
			MessageDAO session = new MessageDAO(this);
			// The launcher badge is cleared only when the local message store holds no unseen
			// messages for this user.
			if (!session.hasUnseenMessage(user.id)) {
				clearBadger();
			}
		}
	}

	/**
	 * Asks the server whether the account may still use the app; when the response status equals
	 * Configuration.AUTH_DENIED, the server's message is toasted and the user logged out. Other
	 * statuses and request errors change nothing.
	 */
	private void userAllowed() {
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Configuration.getURL("/user/isAllowed/"),
				null, UserURI.getUserHeaders(User.getConnectedUser(getApplicationContext())), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							int status = response.getInt("status");
							if (status == Configuration.AUTH_DENIED) {
								String mess = response.getString("message");
							    Toast.makeText(getApplicationContext(),mess,Toast.LENGTH_SHORT).show();
								logout();
							}
						} catch (Exception ex) {

						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		// Add the request to the RequestQueue
		RequestProcess.getInstance(getApplicationContext()).addToRequestQueue(request);
	}
	
	private void clearBadger() {
		// A count of 0 clears the number on the launcher icon.
		Badger.setLauncherBadger(this, 0);
	}

	/**
	 * Starts ConnectionService. It then opens the search page when no users are stored locally
	 * for this account, and the talk page otherwise.
	 */
	private void selectTab() {
		// Start the connection service
		Intent intentToStartService = new Intent(getApplicationContext(), ConnectionService.class);
		startService(intentToStartService);
		
		User user = User.getConnectedUser(this);
		UserDAO session = new UserDAO(this);
		List<User> userList = session.getAllUsers(user.id);
		if (userList.isEmpty()) {
			mViewPager.setCurrentItem(Configuration.POSITION_SEARCH);
		} else {
			mViewPager.setCurrentItem(Configuration.POSITION_TALK);
		}
	}

	private void setHeaderContent() {
		User user = User.getConnectedUser(this);
		TextView textViewUsername = (TextView) findViewById(R.id.usernameHeader);
		textViewUsername.setText(user.name);

		ImageView imageView = (ImageView) findViewById(R.id.profile_image);
		// Picasso loads the picture asynchronously and shows no_picture if loading fails.
		Picasso.with(this).load(user.profilePictureUrl).error(R.drawable.no_picture).into(imageView);
	}

	@Override
	public void onResume() {
		// Runs on every return to this screen, so presence, the permission check and the list
		// requests repeat each time.
		User user = User.getConnectedUser(this);
		
		// Init talking to
		User.setTalkingTo(this, "");
		
		// Skipped entirely when no user is signed in, which onCreate has already handled with
		// logout.
		if (!user.email.isEmpty()) {
			// Send request to set user online
			User.setPresence(this, User.ONLINE, false);
			// A missing display name is filled from Utils.getFirstName of the full name and saved
			// back so later reads see it.
			if (user.displayName.isEmpty()){
				user.displayName = Utils.getFirstName(user.name);
				User.setConnectedUser(this,user);
			}

			userAllowed();

			// configLayout is a static view of the configuration tab that may not exist yet, hence
			// the null check.
			if (ConfigurationFragment.configLayout != null) {
				// Set Configuration tab information
				ConfigurationFragment.configLayout.setText(user);
			}

			setHeaderContent();

			mViewPager.requestFocus();
			
			// Send request to get friends
			GenericRequest.sendRequest(this, "/user/friends/list/", "friends", null);
			
			// Send request to get blocked users
			GenericRequest.sendRequest(this, "/user/block/list/", "usersBlocked", null);
			
			// Compares the friend requests now held by the connected user with the count saved
			// when the requests list was last loaded. Example: saved 2, now 5 shows the card with
			// 3 new requests and saves 5; now 2 or fewer leaves the card as it is. The drawer row
			// gets the full count either way.
			RequestListener listener = new RequestListener() {
				@Override
				public void onFinished() {
					User user = User.getConnectedUser(getApplicationContext());
					NavigationItem item = navigationArrayAdapter.getItem(Configuration.MENU_ITEM_FRIEND_REQUEST_POS);
					item.amount = user.friendRequests.size();
					int amountFR = User.getFriendRequest(getApplicationContext());
					if (item.amount > amountFR) {
						TalkFragment.textViewFR.setText(Utils.getPlural(getApplicationContext(),
								R.plurals.friendRequestNumber, item.amount - amountFR));
						TalkFragment.cardViewFR.setVisibility(View.VISIBLE);
						User.setFriendRequest(getApplicationContext(), item.amount);
					}
					navigationArrayAdapter.update(Configuration.MENU_ITEM_FRIEND_REQUEST_POS, item);
				}
			};
			GenericRequest.sendRequest(this, "/user/friendRequests/list/", "friendRequests", listener);
			// An empty city forces configuration under CONFIG_REQUEST_CODE. In onActivityResult,
			// EXIT_CONFIG_REQUEST_CODE finishes this activity and EXIT_CONFIG_LOGOUT logs out.
			if (user.city.isEmpty()) {
				//Launch configuration
				Intent intent = new Intent(this, ConfigurationActivity.class);
				startActivityForResult(intent, Configuration.CONFIG_REQUEST_CODE);
			}
		}
		
		// Cancel notification
		Utils.cancelNotification(this, Configuration.NOTIFICATION_ID);
		
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Handled items return true; anything else goes to the superclass and its result is
		// returned.
		if (id == R.id.useTerm) {
			Utils.termsOfUse(this);
		} else if (id == R.id.about) {
			about();
		} else if (id == R.id.privacyPolicy) {
			Utils.privacyPolicy(this);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void about() {
		// Inflate the layout
		View v = getLayoutInflater().inflate(R.layout.layout_about, null);
		TextView version = (TextView) v.findViewById(R.id.version);
		String versionLabel = getResources().getString(R.string.version);
		version.setText(versionLabel + " " + Utils.getVersionName(this));
		
		TextView copyright = (TextView) v.findViewById(R.id.copyright);
		String copyrightLabel = getResources().getString(R.string.copyrightSymbol);
		String yearDevelopment = getResources().getString(R.string.yearDevelopment);
		String appName = getResources().getString(R.string.app_name);
		copyright.setText(String.format("%s %s %s", copyrightLabel, yearDevelopment, appName));
		
		TextView developedBy = (TextView) v.findViewById(R.id.developedBy);
		String developedByLabel = getResources().getString(R.string.developedBy);
		// The leading line break adds space above this label, as for the licenses line below.
		developedBy.setText("\r\n" + developedByLabel);
		
		TextView developerName = (TextView) v.findViewById(R.id.developerName);
		String developerNameLabel = getResources().getString(R.string.developerName);
		// LinkMovementMethod makes links in the HTML name respond to taps, not only render.
		developerName.setMovementMethod(LinkMovementMethod.getInstance());
		developerName.setLinkTextColor(Color.BLUE);
		developerName.setText(Html.fromHtml(developerNameLabel));
		
		TextView licenses = (TextView) v.findViewById(R.id.licenses);
		String licensesLabel = getResources().getString(R.string.licenses);
		licenses.setText("\r\n" + licensesLabel);
		licenses.setTextColor(Color.BLUE);
		// OR-ing in the underline flag keeps the view's existing paint flags.
		licenses.setPaintFlags(licenses.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		licenses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				licenses();
			}
		});
		
		// All resource ids are 0 and both listeners null, so the dialog's content comes from v
		// alone.
		Utils.buildAlertDialog(this, v, 0, 0, 0, 0, null, null);
	}
	
	private void licenses() {
		// Inflate the layout
		View v = getLayoutInflater().inflate(R.layout.layout_licenses, null);
		final TextView googleServices = (TextView) v.findViewById(R.id.googlePlayServices);
		googleServices.setText(R.string.googleLicense);
		googleServices.setTextColor(Color.BLUE);
		// Flags are captured before underlining so the click handler can remove the underline
		// again.
		final int oldFlags = googleServices.getPaintFlags();
		googleServices.setPaintFlags(googleServices.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		googleServices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleServices.setTextColor(Color.BLACK);
				googleServices.setPaintFlags(oldFlags);
				// Swaps the link text for the full license text from Google Play services, then
				// disables clicking so this happens once.
				googleServices.setText(GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(getApplicationContext()));
				googleServices.setClickable(false);
			}
		});
		
		TextView licenses = (TextView) v.findViewById(R.id.licenses);
		String licensesText = getResources().getString(R.string.licensesText);
		licenses.setText(Html.fromHtml(licensesText));
		
		Utils.buildAlertDialog(this, v, 0, 0, 0, 0, null, null);
	}

	private void startFriendListActivity() {
		Intent intent = new Intent(getApplicationContext(), FriendListActivity.class);
		startActivity(intent);
	}

	private void startFriendRequestListActivity() {
		Intent intent = new Intent(getApplicationContext(), FriendRequestListActivity.class);
		startActivity(intent);
	}

	/**
	 * Clears the badge and the stored user, stops the service and signs out of Facebook. It then
	 * starts MenuActivity under EXIT_REQUEST_CODE: EXIT_REQUEST_RESULT finishes this activity,
	 * and any other result reselects a tab.
	 */
	private void logout() {
		clearBadger();
		// Clear user
		User.clearConnectedUser(this);
		
		// Stop service
		Intent intentToStopService = new Intent(getApplicationContext(), ConnectionService.class);
		stopService(intentToStopService);

		// Logout with facebook
		LoginManager.getInstance().logOut();

		// Restart menu activity
		Intent intent = new Intent(this, MenuActivity.class);
		startActivityForResult(intent, Configuration.EXIT_REQUEST_CODE);
	}

	private void logoutDialog() {
		// Inflate layout
		View v = getLayoutInflater().inflate(R.layout.layout_generic_dialog, null);
		((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.signOut);
		TextView textViewMessage = (TextView) v.findViewById(R.id.dialog_message);
		textViewMessage.setText(R.string.signOutQuestion);
		textViewMessage.setVisibility(View.VISIBLE);
		// Create listeners
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// logout starts MenuActivity, then the dialog is dismissed.
				logout();
				dialog.dismiss();
			}
		};
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		Utils.buildAlertDialog(this, v, 0, 0, R.string.yes, R.string.no, positiveListener, negativeListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes the activity directly; onDestroy then marks the user offline.
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// User is no longer online
		User.setPresence(this, User.OFFLINE, false);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the menu activity
		if (requestCode == Configuration.EXIT_REQUEST_CODE) {
			if (resultCode == Configuration.EXIT_REQUEST_RESULT) {
				finish();
			} else {
				// selectTab also starts ConnectionService again, which logout had stopped.
				selectTab();
			}
		// Result of the configuration activity
		} else if (requestCode == Configuration.CONFIG_REQUEST_CODE) {
			// Other configuration results do nothing here, and onResume relaunches configuration
			// if the city is still empty.
			if (resultCode == Configuration.EXIT_CONFIG_REQUEST_CODE) {
				finish();
			} else if (resultCode == Configuration.EXIT_CONFIG_LOGOUT) {
				logout();
			}
		}
	}

	private void stopFacebookTracker() {
		if (this.accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}
		if (this.profileTracker != null) {
			profileTracker.stopTracking();
		}
	}

	private void initFacebookTracker() {
		// The trackers copy Facebook token and profile changes into the SDK's current values until
		// stopFacebookTracker stops them.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				AccessToken.setCurrentAccessToken(currentAccessToken);
			}
		};
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				Profile.setCurrentProfile(currentProfile);
			}
		};
		profileTracker.startTracking();
		accessTokenTracker.startTracking();
	}

	private void startUsersBlockedActivity() {
		Intent intent = new Intent(getApplicationContext(), UserBlockedActivity.class);
		startActivity(intent);
	}

	private void help() {
		// Inflate layout
		View v = getLayoutInflater().inflate(R.layout.layout_generic_dialog, null);
		((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.help);
		TextView textViewMessage = (TextView) v.findViewById(R.id.dialog_message);
		textViewMessage.setVisibility(View.VISIBLE);
		textViewMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		String strHelp = getResources().getString(R.string.helpMessage);
		String strEmail = getResources().getString(R.string.email);
		// Linkify.ALL turns the email address, and any web address or phone number in the help
		// text, into links.
		textViewMessage.setAutoLinkMask(Linkify.ALL);
		textViewMessage.setLinkTextColor(Color.BLUE);
		textViewMessage.setText(strHelp + "\r\n\r\n" + strEmail);
		Utils.buildAlertDialog(this, v, 0, 0, 0, 0, null, null);
	}

	private void selectDrawerPos() {
		// Cases follow the drawer item order built in onCreate; -1 and any other value do nothing.
		switch(selectedItemPos) {
			case 0:
				// Friend list option
				startFriendListActivity();
				break;
			case 1:
				// Friend Requests list option
				startFriendRequestListActivity();
				break;
			case 2:
				// Blocked users option
				startUsersBlockedActivity();
				break;
			case 3:
				// Help option
				help();
				break;
			case 4:
				// Log out option
				logoutDialog();
				break;
		}
		// Reset so the next close without a click triggers nothing.
		selectedItemPos = -1;
	}
}
