/*
 * Maps User objects to rows of the User table set up by SetupDAO and reads them back.
 * getContentValues feeds the inherited insert, whose unique id_server constraint replaces any
 * stored row for the same user, and populateUser rebuilds a User from one cursor row for both
 * queries. Each query opens the writable database and closes the cursor and database before it
 * returns.
 */
package com.ixmetec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmetec.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserDAO extends SetupDAO<User> {

    public UserDAO(Context context) {
        super(context);
    }

    @Override
    protected ContentValues getContentValues(User user) {
        //Add the row we want to save on the database
        ContentValues contentValues = new ContentValues();

        // user.id goes into id_server, the unique key, while the local _id is left to SQLite and
        // never read back.
        contentValues.put(USER_COLUMN_ID_SERVER, user.id);
        contentValues.put(USER_COLUMN_NAME, user.name);
        contentValues.put(USER_COLUMN_INTERESTS, user.interests);
        contentValues.put(USER_COLUMN_LATITUDE, user.latitude);
        contentValues.put(USER_COLUMN_LONGITUDE, user.longitude);
        contentValues.put(USER_COLUMN_CITY, user.city);
        // Because rows are unique by id_server alone, a user keeps one row with one talked_to
        // value; inserting them again with another talked_to replaces the earlier one.
        contentValues.put(USER_COLUMN_TALKED_TO, user.talkedTo);
        contentValues.put(USER_COLUMN_DATE_TALKED_TO, user.dateTalkedTo);
        contentValues.put(USER_COLUMN_MAP_VISIBILITY, user.mapVisibility);
        contentValues.put(USER_COLUMN_FRIEND_TO, user.friendTo);
        contentValues.put(USER_COLUMN_PROFILE_PIC_URL, user.profilePictureUrl);
        contentValues.put(USER_COLUMN_BLOCKED_TO, user.blockedTo);
        contentValues.put(USER_COLUMN_DISPLAY_NAME, user.displayName);
        contentValues.put(USER_COLUMN_PRESENCE, user.presence);
        contentValues.put(USER_COLUMN_ACCOUNT_TYPE, user.accountType);

        return contentValues;
    }

    @Override
    protected Long insertItem(SQLiteDatabase database, User user) {
        return database.insert(USER_TABLE_NAME, null, getContentValues(user));
    }

    /**
     * @param to Find all users that have been talked to by this user, most recently talked to first
     */
    public List<User> getAllUsers(String to) {
        SQLiteDatabase database = getWritableDatabase();

        List<User> users = new ArrayList<>();

        // Returns only users whose stored talked_to equals the argument; an empty result gives an
        // empty list.
        Cursor cursor = database.query(USER_TABLE_NAME, null, USER_COLUMN_TALKED_TO + "=?",
                new String[]{to}, null, null, USER_COLUMN_DATE_TALKED_TO + " desc", null);

        while(cursor.moveToNext()){
            User user = new User();
            populateUser(user, cursor);
            users.add(user);
        }

        cursor.close();
        database.close();

        return users;
    }

    public User getUser(String id) {
        SQLiteDatabase database = getWritableDatabase();

        // id is matched against id_server, so at most one row can match; null is returned when
        // none does.
        Cursor cursor = database.query(USER_TABLE_NAME, null, USER_COLUMN_ID_SERVER + "=?",
                new String[]{id}, null, null, null, null);

        User user = null;

        if(cursor.moveToFirst()){
            user = new User();
            populateUser(user, cursor);
        }

        cursor.close();
        database.close();

        return user;
    }

    /**
     * Expects the cursor on a row that holds every column, as the null projection in both queries
     * ensures; the local _id is not copied.
     */
    private void populateUser(User user, Cursor cursor){
        user.id = cursor.getString(cursor.getColumnIndex(USER_COLUMN_ID_SERVER));
        user.talkedTo = cursor.getString(cursor.getColumnIndex(USER_COLUMN_TALKED_TO));
        user.interests = cursor.getString(cursor.getColumnIndex(USER_COLUMN_INTERESTS));
        user.name = cursor.getString(cursor.getColumnIndex(USER_COLUMN_NAME));
        user.latitude = cursor.getDouble(cursor.getColumnIndex(USER_COLUMN_LATITUDE));
        user.longitude = cursor.getDouble(cursor.getColumnIndex(USER_COLUMN_LONGITUDE));
        user.city = cursor.getString(cursor.getColumnIndex(USER_COLUMN_CITY));
        user.mapVisibility = cursor.getInt(cursor.getColumnIndex(USER_COLUMN_MAP_VISIBILITY));
        // dateTalkedTo is read as a long, the value getAllUsers sorts on.
        user.dateTalkedTo = cursor.getLong(cursor.getColumnIndex(USER_COLUMN_DATE_TALKED_TO));
        user.friendTo = cursor.getString(cursor.getColumnIndex(USER_COLUMN_FRIEND_TO));
        user.profilePictureUrl = cursor.getString(cursor.getColumnIndex(USER_COLUMN_PROFILE_PIC_URL));
        user.blockedTo = cursor.getString(cursor.getColumnIndex(USER_COLUMN_BLOCKED_TO));
        user.displayName = cursor.getString(cursor.getColumnIndex(USER_COLUMN_DISPLAY_NAME));
        user.presence = cursor.getInt(cursor.getColumnIndex(USER_COLUMN_PRESENCE));
        user.accountType = cursor.getInt(cursor.getColumnIndex(USER_COLUMN_ACCOUNT_TYPE));
    }
}
