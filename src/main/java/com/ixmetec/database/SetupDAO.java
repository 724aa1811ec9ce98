/*
 * Base class for the app's DAOs: it owns the SQLite file, its schema and its migrations, and
 * leaves row mapping to subclasses. onCreate builds both the Message and User tables at the
 * current version, while onUpgrade brings an older file forward step by step. insert opens the
 * writable database, hands it to the subclass's insertItem and closes it again, so subclasses
 * supply getContentValues and insertItem.
 */
package com.ixmetec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class SetupDAO<T> extends SQLiteOpenHelper {

    /**
     * Shared primary key column of both tables, autoincremented by SQLite.
     */
    protected final String COLUMN_ID = "_id";

    /**
     * Define the DATABASE name
     */
    protected static final String DATABASE_NAME = "ixmetec.db";

    /**
     * Increase by 1 when the schema changes and add a matching case to onUpgrade.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Define the DATABASE Constructor
     */
    public SetupDAO(Context context) {
        // Passing the same name and version from every subclass means MessageDAO and UserDAO open
        // one database file and share one schema version.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /******************************** Message Table Constants ***************/

    protected final String MESSAGE_TABLE_NAME = "Message";
    protected final String MESSAGE_COLUMN_FROM = "from_id";
    protected final String MESSAGE_COLUMN_TO = "to_id";
    protected final String MESSAGE_COLUMN_DATE = "date";
    protected final String MESSAGE_COLUMN_DATE_SENT = "date_sent";
    protected final String MESSAGE_COLUMN_MESSAGE ="message";
    protected final String MESSAGE_COLUMN_MODE = "mode";
    protected final String MESSAGE_COLUMN_ARRIVED = "arrived";
    protected final String MESSAGE_COLUMN_SEEN = "seen";
    protected final String MESSAGE_COLUMN_ID_SERVER = "id_server";
    protected final String MESSAGE_COLUMN_RECEIVED = "received";

    /****************************** User Table Constants *********************/
    protected final String USER_TABLE_NAME = "User";
    /**
     * The User table reuses the column name id_server, and its talked-to column uses to_id, the
     * same names as in the Message table.
     */
    protected final String USER_COLUMN_ID_SERVER = MESSAGE_COLUMN_ID_SERVER;
    protected final String USER_COLUMN_NAME = "name";
    protected final String USER_COLUMN_INTERESTS = "interests";
    protected final String USER_COLUMN_LONGITUDE = "longitude";
    protected final String USER_COLUMN_LATITUDE = "latitude";
    protected final String USER_COLUMN_CITY = "city";
    protected final String USER_COLUMN_TALKED_TO = "to_id";
    protected final String USER_COLUMN_MAP_VISIBILITY = "map_visibility";
    protected final String USER_COLUMN_DATE_TALKED_TO = "date_talked_to";
    protected final String USER_COLUMN_FRIEND_TO = "friend_to";
    protected final String USER_COLUMN_PROFILE_PIC_URL = "profile_pic_url";
    protected final String USER_COLUMN_BLOCKED_TO = "blocked_to";
    protected final String USER_COLUMN_DISPLAY_NAME = "display_name";
    protected final String USER_COLUMN_PRESENCE = "presence";
    protected final String USER_COLUMN_ACCOUNT_TYPE = "account_type";

    /**
     * Creates the initial database structure for the tables
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the file does not exist yet and already includes every column added by
        // onUpgrade, so a fresh install at version 7 needs no migration.
        database.execSQL("create table "+MESSAGE_TABLE_NAME+"("+COLUMN_ID+" integer primary key autoincrement, "+MESSAGE_COLUMN_ID_SERVER+" text, "+MESSAGE_COLUMN_FROM+" text not null, "+
                MESSAGE_COLUMN_TO+" text not null, "+MESSAGE_COLUMN_DATE+" integer not null, "+MESSAGE_COLUMN_DATE_SENT+" integer not null, "+
                MESSAGE_COLUMN_MESSAGE+" text not null, "+MESSAGE_COLUMN_MODE+" integer not null, "+MESSAGE_COLUMN_ARRIVED+" integer not null, "+
                MESSAGE_COLUMN_RECEIVED+" integer not null, "+
                MESSAGE_COLUMN_SEEN+" integer not null);");

        // unique on id_server with on conflict replace makes a second insert of the same server id
        // delete the old row and write a new one, so inserting a user acts as insert-or-replace.
        database.execSQL("create table "+USER_TABLE_NAME+"("+COLUMN_ID+" integer primary key autoincrement, "+USER_COLUMN_ID_SERVER+" text not null, " +
                USER_COLUMN_NAME+" text not null, "+USER_COLUMN_INTERESTS+" text not null, "+USER_COLUMN_LATITUDE+" real not null, "+
                USER_COLUMN_LONGITUDE+" real not null, "+USER_COLUMN_CITY+" text not null, "+USER_COLUMN_TALKED_TO+" text not null, "+
                USER_COLUMN_MAP_VISIBILITY+" integer not null, "+USER_COLUMN_DATE_TALKED_TO+" integer not null, "+USER_COLUMN_FRIEND_TO+" text " +
                "not null, "+USER_COLUMN_PROFILE_PIC_URL+" text not null, "+USER_COLUMN_BLOCKED_TO+" text not null, "+USER_COLUMN_DISPLAY_NAME+" text " +
                "not " +
                "null, "+USER_COLUMN_PRESENCE+" integer not null, "+USER_COLUMN_ACCOUNT_TYPE+" integer not null, unique("+USER_COLUMN_ID_SERVER+") on conflict replace);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // each case falls through to apply all later migrations
        switch (oldVersion){
            // Example: a file at version 4 enters at case 4 and runs cases 4, 5 and 6, adding
            // display_name, presence and account_type. Each added not null column needs a default
            // so existing rows stay valid.
            case 1:
                database.execSQL("alter table "+USER_TABLE_NAME+" add column "+USER_COLUMN_PROFILE_PIC_URL+" text not null default ''");
            case 2:
                database.execSQL("alter table "+USER_TABLE_NAME+" add column "+USER_COLUMN_BLOCKED_TO+" text not null default ''");
            case 3:
                database.execSQL("alter table "+MESSAGE_TABLE_NAME+" add column "+MESSAGE_COLUMN_RECEIVED+" integer not null default 0");
            case 4:
                database.execSQL("alter table "+USER_TABLE_NAME+" add column "+USER_COLUMN_DISPLAY_NAME+" text not null default ''");
            case 5:
                database.execSQL("alter table "+USER_TABLE_NAME+" add column "+USER_COLUMN_PRESENCE+" integer not null default 0");
            case 6:
                database.execSQL("alter table "+USER_TABLE_NAME+" add column "+USER_COLUMN_ACCOUNT_TYPE+" integer not null default 0");
                break;
            // An old version with no case, such as 0, applies no migration.
            default:
                break;
        }
    }

    protected abstract ContentValues getContentValues(T item);

    protected abstract Long insertItem(SQLiteDatabase database, T item);

    /**
     * Synchronized so two inserts through the same DAO instance don't interleave the open and
     * close of its database; returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public synchronized Long insert(T item){
        SQLiteDatabase database = getWritableDatabase();

        Long value = insertItem(database, item);

        database.close();

        return value;
    }
}
