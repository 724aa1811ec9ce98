/*
 * Represents a user profile that can be sent between Android components as a Parcel and sorted by
 * distance, and also manages the signed-in user. The static side keeps one cached connected user
 * in mUser and mirrors its fields into the private "USER_LOGIN" shared preferences.
 * setConnectedUser writes both, getConnectedUser rebuilds the cache from preferences when it is
 * empty, and clearConnectedUser wipes both. Presence, the chat partner, the friend request count
 * and the hide-presence flag live in the same preferences file. Profiles of other users are filled
 * from server JSON or XML by populateUser.
 */
package com.ixmetec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixmetec.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class User implements Parcelable, Comparable<User> {
	
	/**
	 * Preference key read by setPresence; while it is true, presence is always stored as OFFLINE.
	 */
	private static final String SETTINGS_HIDE_PRESENCE = "settings_hide_presence";
	/**
	 * Cached connected user shared by every static method. addFriend, addFriends, the blocked-user
	 * methods and the JSON populateUser dereference it, so setConnectedUser or getConnectedUser
	 * must run first.
	 */
	private static User mUser;
	
	
	/**
	 * Values stored in presence.
	 */
	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;

	/**
	 * Values stored in accountType.
	 */
	public static final int NORMAL = 0;
	public static final int ADMIN = 1;

	public String id;
	public String name;
	public String email;
	public String password;
	public String interests;
	public String city;
	public Double latitude;
	public Double longitude;
	public String state;
	public String country;
	public String sex;
	public Set<String> friends;
	public Integer mapVisibility;
	public String talkedTo;
	public String token;
	public String profilePictureUrl;
	public String blockedTo;
	
	public Integer presence;
	public Set<String> usersBlocked;
	public Set<String> friendRequests;
	/**
	 * Set only by the JSON populateUser and used as the sort key by compareTo.
	 */
	public float distance;
	public String displayName;
	public Integer accountType;

	// Transient objects, not taken care by xml
	public String interestsNormalized;
	/**
	 * Unlike the XML loader, writeToParcel and the Parcel constructor do carry friendTo and
	 * dateTalkedTo.
	 */
	public String friendTo;
	public Long dateTalkedTo;

	
	/**
	 * Rebuilds a User through the private Parcel constructor, so the order it reads in must match
	 * writeToParcel.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Leaves every other field null, including the boxed numbers and the sets, so latitude,
	 * longitude and the other boxed fields must be filled before this user is parceled or passed
	 * to setConnectedUser.
	 */
	public User(String name, String email, String password, String interests) {
		this.name = name;
		this.email = email;
		this.password = password;
		this.interests = interests;
	}

	/**
	 * Gives every field a non-null default so the user can be parceled and stored without unboxing
	 * failures.
	 */
	public User() {
		id = "";
		name = "";
		email = "";
		password = "";
		interests = "";
		city = "";
		latitude = 0.0;
		longitude = 0.0;
		state = "";
		country = "";
		sex = "";
		friends = new HashSet<String>();
		mapVisibility = 2;
		talkedTo = "";
		token = "";
		dateTalkedTo = new Long(0);
		friendTo = "";
		profilePictureUrl = "";
		blockedTo = "";
		interestsNormalized = "";
		usersBlocked = new HashSet<String>();
		friendRequests = new HashSet<String>();
		distance = 0;
		displayName = "";
		presence = OFFLINE;
		accountType = NORMAL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes a fixed sequence that the Parcel constructor reads back in the same order, so adding
	 * or reordering a field here needs the same change there. password, token, talkedTo, the three
	 * sets, interestsNormalized and distance are not written, so a parceled copy arrives with them
	 * null or zero.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(email);
		out.writeString(interests);
		// The boxed Double, Integer and Long fields are unboxed here, so none of them may be null.
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(country);
		out.writeString(state);
		out.writeString(sex);
		out.writeString(city);
		out.writeInt(mapVisibility);
		out.writeString(friendTo);
		out.writeLong(dateTalkedTo);
		out.writeString(profilePictureUrl);
		out.writeString(blockedTo);
		out.writeString(displayName);
		out.writeInt(presence);
		out.writeInt(accountType);
	}

	private User(Parcel in) {
		id = in.readString();
		name = in.readString();
		email = in.readString();
		interests = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		country = in.readString();
		state = in.readString();
		sex = in.readString();
		city = in.readString();
		mapVisibility = in.readInt();
		friendTo = in.readString();
		dateTalkedTo = in.readLong();
		profilePictureUrl = in.readString();
		blockedTo = in.readString();
		displayName = in.readString();
		presence = in.readInt();
		accountType = in.readInt();
	}

	/**
	 * Persists the login profile with commit, which writes synchronously, and then makes the given
	 * object the cached user. Coordinates are saved as text; for example, 40.5 becomes "40.5",
	 * which getConnectedUser parses back. Presence and the friend and blocked sets are not written
	 * here.
	 */
	public static void setConnectedUser(Context context, User user) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("_id", user.id);
		editor.putString("email", user.email);
		editor.putString("password", user.password);
		editor.putString("name", user.name);
		editor.putString("interests", user.interests);
		editor.putString("latitude", user.latitude.toString());
		editor.putString("longitude", user.longitude.toString());
		editor.putString("city", user.city);
		editor.putString("country", user.country);
		editor.putString("state", user.state);
		editor.putString("sex", user.sex);
		editor.putInt("mapVisibility", user.mapVisibility);
		editor.putString("token", user.token);
		editor.putString("profilePicUrl", user.profilePictureUrl);
		editor.putString("displayName", user.displayName);
		editor.commit();

		mUser = user;
	}
	
	public static void setPresence(Context context, Integer presence, Boolean updated) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Hiding presence forces the stored and cached value to OFFLINE, whatever the caller passed.
		if(getHidePresence(context))
			presence = OFFLINE;
		
		// Keeps the cached copy in step with the stored value whenever a user is cached.
		if(mUser != null)
			mUser.presence = presence;
		
		editor.putInt("presence", presence);
		// isPresenceUpdated reads this flag back and returns false when it was never written.
		editor.putBoolean("presenceUpdated", updated);
		editor.commit();
	}
	
	public static void setPresenceUpdated(Context context, Boolean updated) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("presenceUpdated", updated);
		editor.commit();
	}
	
	public static Boolean isPresenceUpdated(Context context) {
		return context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE).getBoolean("presenceUpdated", false);
	}

	/**
	 * Clearing the whole file also drops presence, the talking-to id, the friend request count and
	 * the hide-presence setting, because they share these preferences.
	 */
	public static void clearConnectedUser(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		
		mUser = null;
	}

	public static void setTalkingTo(Context context, String talkingTo) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("talkingTo", talkingTo);
		editor.commit();
	}

	public static String getTalkingTo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);

		return settings.getString("talkingTo", "");
	}

	/**
	 * Returns the cached user, or on the first call rebuilds it from preferences, with each
	 * missing key falling back to the defaults of the no-argument constructor. The three sets come
	 * back empty because they are never persisted. After clearConnectedUser, the next call returns
	 * a user with every field at its default, not null.
	 */
	public static User getConnectedUser(Context context) {
		if(mUser == null) {
			SharedPreferences settings = context.getSharedPreferences(
					"USER_LOGIN", Context.MODE_PRIVATE);

			mUser = new User();
			mUser.id = settings.getString("_id", "");
			mUser.email = settings.getString("email", "");
			mUser.password = settings.getString("password", "");
			mUser.name = settings.getString("name", "");
			mUser.interests = settings.getString("interests", "");
			// A stored coordinate that is not a number makes parseDouble throw
			// NumberFormatException.
			mUser.latitude = Double.parseDouble(settings.getString("latitude", "0.0"));
			mUser.longitude = Double.parseDouble(settings.getString("longitude", "0.0"));
			mUser.city = settings.getString("city", "");
			mUser.country = settings.getString("country", "");
			mUser.state = settings.getString("state", "");
			mUser.sex = settings.getString("sex", "");
			mUser.mapVisibility = settings.getInt("mapVisibility", 2);
			mUser.token = settings.getString("token", "");
			mUser.profilePictureUrl = settings.getString("profilePicUrl", "");
			mUser.displayName = settings.getString("displayName", "");
			mUser.presence = settings.getInt("presence", User.OFFLINE);
		}
		
		return mUser;
	}
	
	/**
	 * The count saved by setFriendRequest, or 0 when none has been saved.
	 */
	public static int getFriendRequest(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		
		return settings.getInt("friendRequestAmount", 0);
	}
	
	public static void setFriendRequest(Context context, int amount) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("friendRequestAmount", amount);
		editor.commit();
	}
	
	public static void setHidePresence(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(SETTINGS_HIDE_PRESENCE, value);
		editor.commit();
	}
	
	public static boolean getHidePresence(Context context) { 
		SharedPreferences settings = context.getSharedPreferences(
				"USER_LOGIN", Context.MODE_PRIVATE);
		
		return settings.getBoolean(SETTINGS_HIDE_PRESENCE, false);
	}
	
	/**
	 * Adds to the cached user's friend set; a duplicate id leaves the set unchanged.
	 */
	public static void addFriend(String id) {
		mUser.friends.add(id);
	}
	
	/**
	 * Replaces the cached set with the caller's own set object, so later changes to either one are
	 * seen through both.
	 */
	public static void addFriends(Set<String> users) {
		mUser.friends = users;
	}
	
	public static void addFriendRequests(Set<String> users) {
		mUser.friendRequests = users;
	}
	
	public static void addUsersBlocked(Set<String> users) {
		mUser.usersBlocked = users;
	}
	
	/**
	 * Removes by id only; an id that is not in the set is ignored.
	 */
	public static void removeBlockedUser(User blockedUser) {
		mUser.usersBlocked.remove(blockedUser.id);
	}
	
	public static void addBlockedUser(User blockedUser) {
		mUser.usersBlocked.add(blockedUser.id);
	}
	
	/**
	 * Fills itemUser from a server JSON object. Any exception, such as a missing key or a null
	 * mUser, is swallowed, so fields assigned before the failure keep their new values and later
	 * ones keep their old values. For example, JSON without "city" sets id through longitude but
	 * leaves city through accountType unchanged.
	 */
	public static void populateUser(User itemUser, JSONObject json) {
		try {
			itemUser.id = json.getString("_id");
			itemUser.name = json.getString("name");
			itemUser.email = json.getString("email");
			itemUser.interests = json.getString("interests");
			itemUser.interestsNormalized = json.getString("interestsNormalized");
			itemUser.latitude = json.getDouble("latitude");
			itemUser.longitude = json.getDouble("longitude");
			itemUser.city = json.getString("city");
			itemUser.country = json.getString("country");
			itemUser.state = json.getString("state");
			itemUser.sex = json.getString("sex");
			itemUser.mapVisibility = json.getInt("mapVisibility");
			itemUser.profilePictureUrl = json.getString("profilePicUrl");
			// Distance is measured from the cached connected user's coordinates through
			// Utils.getDistanceInKM, so mUser must already be set.
			itemUser.distance = Utils.getDistanceInKM(mUser.latitude,
					mUser.longitude, itemUser.latitude, itemUser.longitude);
			itemUser.displayName = json.getString("displayName");
			itemUser.presence = json.getInt("presence");
			itemUser.accountType = json.getInt("accountType");
		} catch (Exception e) {
		}
	}
	
	/**
	 * XML counterpart with no error handling. A missing tag makes item(0) return null and
	 * getTextContent throw NullPointerException, and a bad number throws NumberFormatException;
	 * either way, fields before the failure stay assigned. interestsNormalized and distance are
	 * not set here.
	 */
	public static void populateUser(User itemUser, Document xml) {
		itemUser.id = xml.getElementsByTagName("_id").item(0)
				.getTextContent();
		itemUser.name = xml.getElementsByTagName("name").item(0)
				.getTextContent();
		itemUser.email = xml.getElementsByTagName("email")
				.item(0).getTextContent();
		itemUser.interests = xml
				.getElementsByTagName("interests")
				.item(0).getTextContent();
		itemUser.latitude = Double.parseDouble(xml.getElementsByTagName("latitude")
				.item(0).getTextContent());
		itemUser.longitude = Double.parseDouble(xml.getElementsByTagName("longitude")
				.item(0).getTextContent());
		itemUser.city = xml.getElementsByTagName("city")
				.item(0).getTextContent();
		itemUser.country = xml.getElementsByTagName("country")
				.item(0).getTextContent();
		itemUser.state = xml.getElementsByTagName("state")
				.item(0).getTextContent();
		itemUser.sex = xml.getElementsByTagName("sex")
				.item(0).getTextContent();
		itemUser.mapVisibility = Integer.parseInt(xml.getElementsByTagName("mapVisibility")
				.item(0).getTextContent());
		itemUser.profilePictureUrl = xml.getElementsByTagName("profilePicUrl")
				.item(0).getTextContent();
		itemUser.displayName = xml.getElementsByTagName("displayName").item(0)
				.getTextContent();
		itemUser.presence = Integer.parseInt(xml.getElementsByTagName("presence").item(0)
				.getTextContent());
		itemUser.accountType = Integer.parseInt(xml.getElementsByTagName("accountType").item(0)
				.getTextContent());
	}

	@Override
	public int compareTo(User another) {
		// Sorts nearer users first by distance; equal distances compare as equal.
		return Float.compare(this.distance, another.distance);
	}
}
