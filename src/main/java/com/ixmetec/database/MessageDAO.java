/*
 * Stores and queries chat messages in the Message table that SetupDAO creates, mapping each
 * Message object to a row and back. getContentValues turns a message into column values for insert
 * and update, populateMessage does the reverse for one cursor row, and populateMessages drains a
 * whole cursor into a list. Every query opens the writable database, binds its arguments to ?
 * placeholders, and closes the cursor and the database before returning, so no handle outlives a
 * call.
 */
package com.ixmetec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmetec.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageDAO extends SetupDAO<Message> {

    public MessageDAO(Context context) {
        super(context);
    }

    @Override
    protected ContentValues getContentValues(Message message){
        //Add the row we want to save on the database
        ContentValues contentValues = new ContentValues();

        contentValues.put(MESSAGE_COLUMN_ID_SERVER, message.idServer);
        contentValues.put(MESSAGE_COLUMN_FROM, message.from);
        contentValues.put(MESSAGE_COLUMN_TO, message.to);
        // date and dateSent are written as the text of their long value; the integer column stores
        // numeric text as a number under SQLite's type affinity, which lets populateMessage read
        // them back with getLong.
        contentValues.put(MESSAGE_COLUMN_DATE, message.date.toString());
        contentValues.put(MESSAGE_COLUMN_DATE_SENT, message.dateSent.toString());
        contentValues.put(MESSAGE_COLUMN_MESSAGE, message.message);
        // The mode is stored as its enum ordinal and read back through Message.Mode.getMode, so
        // reordering the Mode constants would change what existing rows mean.
        contentValues.put(MESSAGE_COLUMN_MODE, message.mode.ordinal());
        contentValues.put(MESSAGE_COLUMN_ARRIVED, message.arrived);
        contentValues.put(MESSAGE_COLUMN_SEEN, message.seen);
        contentValues.put(MESSAGE_COLUMN_RECEIVED, message.received);

        return contentValues;
    }

    @Override
    protected Long insertItem(SQLiteDatabase database, Message message){
        return database.insert(MESSAGE_TABLE_NAME, null, getContentValues(message));
    }

    public Message getMessageByIdServer(String idServer){
        SQLiteDatabase database = getWritableDatabase();

        // Matches on the server id rather than the local _id; if several rows share it only the
        // first returned is used, and null comes back when none match.
        Cursor cursor = database.query(MESSAGE_TABLE_NAME, null, "id_server=?", new String[]{idServer},
                                        null, null, null, null);

        Message message = null;

        if(cursor.moveToFirst()){
            message = new Message();
            populateMessage(message, cursor);
        }

        cursor.close();
        database.close();

        return message;
    }
    /**
     * @param id the local id of the message
     */
    public Message getMessage(String id){
        SQLiteDatabase database = getWritableDatabase();

        Cursor cursor = database.query(MESSAGE_TABLE_NAME, null, "_id=?", new String[]{id},
                                        null, null, null, null);

        Message message = null;

        if(cursor.moveToFirst()){
            message = new Message();

            populateMessage(message, cursor);

        }

        cursor.close();
        database.close();

        return message;
    }

    /**
     * Shared by the public getMessages overloads: query holds the where clause with ? marks and
     * args fills them in order. The cursor is closed inside populateMessages, so only the database
     * is closed here.
     */
    private List<Message> getMessages(String query, String[] args, String orderBy){
        SQLiteDatabase database = getWritableDatabase();

        List<Message> messages = new ArrayList<>();

        Cursor cursor = database.query(MESSAGE_TABLE_NAME, null, query, args,
                                        null, null, orderBy, null);


        populateMessages(messages, cursor);

        database.close();

        return messages;
    }

    /**
     * @return the actual conversation between current user and talked to user
     */
    public List<Message> getMessages(String from, String to, Message.Mode mode){
        String query = "from_id=? and to_id=? and mode=?";

        // This overload orders by date_sent while the others order by date; the mode is compared
        // by its ordinal, turned to text for the binding.
        return getMessages(query, new String[]{from, to, String.valueOf(mode.ordinal())}, "date_sent");
    }

    /**
     * @return the actual conversation between current user and talked to user
     */
    public List<Message> getMessages(String from, String to){
        String query = "from_id=? and to_id=?";

        return getMessages(query, new String[]{from, to}, "date");
    }

    /**
     * Get the messages between two users with the given mode and seen state
     */
    public List<Message> getMessages(String from, String to, Message.Mode mode, Integer seen){
        String query = "from_id=? and to_id=? and mode=? and seen=?";

        return getMessages(query, new String[]{from, to, String.valueOf(mode.ordinal()), seen.toString()}, "date");
    }

    /**
     * Get the messages that are sent to this user by anyone
     */
    public List<Message> getMessages(String to, Message.Mode mode, Integer seen){
        String query = "to_id=? and mode=? and seen=?";

        return getMessages(query, new String[]{to, String.valueOf(mode.ordinal()), seen.toString()}, "date");
    }

    /**
     * Expects the cursor already on a row; columns are looked up by name, so the query must return
     * every column, as the null projection in each query does.
     */
    private void populateMessage(Message message, Cursor cursor){

            message.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            message.idServer = cursor.getString(cursor.getColumnIndex(MESSAGE_COLUMN_ID_SERVER));
            message.from = cursor.getString(cursor.getColumnIndex(MESSAGE_COLUMN_FROM));
            message.to = cursor.getString(cursor.getColumnIndex(MESSAGE_COLUMN_TO));
            message.message = cursor.getString(cursor.getColumnIndex(MESSAGE_COLUMN_MESSAGE));
            message.date = cursor.getLong(cursor.getColumnIndex(MESSAGE_COLUMN_DATE));
            message.arrived = cursor.getInt(cursor.getColumnIndex(MESSAGE_COLUMN_ARRIVED));
            message.mode = Message.Mode.getMode(cursor.getInt(cursor.getColumnIndex(MESSAGE_COLUMN_MODE)));
            message.seen = cursor.getInt(cursor.getColumnIndex(MESSAGE_COLUMN_SEEN));
            message.dateSent = cursor.getLong(cursor.getColumnIndex(MESSAGE_COLUMN_DATE_SENT));
            message.received = cursor.getInt(cursor.getColumnIndex(MESSAGE_COLUMN_RECEIVED));
    }

    private void populateMessages(List<Message> messages, Cursor cursor){

        // moveToNext from the position before the first row visits every row once, and an empty
        // result leaves the list empty.
        while(cursor.moveToNext()){
            Message message = new Message();

            populateMessage(message, cursor);

            messages.add(message);
        }

        cursor.close();
    }

    public List<Message> getUnsentMessages(String from){
        SQLiteDatabase database = getWritableDatabase();

        List<Message> messages = new ArrayList<>();

        // arrived=0 selects this sender's messages not yet marked as arrived, returned oldest date
        // first.
        Cursor cursor = database.query(MESSAGE_TABLE_NAME, null, "arrived=0 and from_id=?", new String[]{from},
                null, null, "date", null);


        populateMessages(messages, cursor);

        database.close();

        return messages;
    }

    /**
     * Update a message to a different value
     */
    public int updateMessage(Message message){
        SQLiteDatabase database = getWritableDatabase();

        // Rewrites every mapped column of the row with the message's local id and returns the
        // number of rows changed, 0 when no row has that id.
        int value = database.update(MESSAGE_TABLE_NAME, getContentValues(message), "_id=?", new String[]{message.id});

        database.close();

        return value;
    }

    public int setSeenMessage(String from, String to, String message){
        SQLiteDatabase database = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(MESSAGE_COLUMN_SEEN, 1);

        // Marks as seen every message with this sender, recipient and exact text, so two identical
        // texts in the same conversation are both marked at once.
        int value = database.update(MESSAGE_TABLE_NAME, contentValues, "from_id=? and to_id=? and message=?", new String[]{from, to, message});

        database.close();

        return value;
    }

    public boolean hasUnseenMessage(String from, String to){
        SQLiteDatabase database = getWritableDatabase();

        // Starting from 1 makes an empty result answer false. The query only returns rows with
        // seen=0, so any first row sets value to 0 and the method answers true; for example, two
        // unseen rows from A to B give true, none give false.
        int value = 1;

        Cursor cursor = database.query(MESSAGE_TABLE_NAME, null, "seen=0 and from_id=? and to_id=?",
                                        new String[]{from, to}, null, null, "date", null);

        if(cursor.moveToFirst())
            value = cursor.getInt(cursor.getColumnIndex(MESSAGE_COLUMN_SEEN));

        cursor.close();
        database.close();

        return value == 0;
    }

    public boolean hasUnseenMessage(String to){
        SQLiteDatabase database = getWritableDatabase();

        int value = 1;

        // Same test as the two-argument version, but over messages from any sender to this
        // recipient.
        Cursor cursor = database.query(MESSAGE_TABLE_NAME, null, "seen=0 and to_id=?",
                new String[]{to}, null, null, "date", null);

        if(cursor.moveToFirst())
            value = cursor.getInt(cursor.getColumnIndex(MESSAGE_COLUMN_SEEN));

        cursor.close();
        database.close();

        return value == 0;
    }

    public int eraseMessages(String idFrom, String idTo) {
        SQLiteDatabase database = getWritableDatabase();

        // Deletes one direction of a conversation only: messages from idTo to idFrom are kept.
        // Returns the number of rows removed.
        int value = database.delete(MESSAGE_TABLE_NAME, "from_id=? and to_id=?", new String[]{idFrom, idTo});

        database.close();

        return value;
    }

    public List<Message> getUnreceivedClientMessages(String idFrom, String idTo) {
        SQLiteDatabase database = getWritableDatabase();

        List<Message> messages = new ArrayList<>();

        // mode=0 matches the Mode constant with ordinal 0; the filter keeps messages marked
        // arrived but not yet received for this pair, oldest first.
        Cursor cursor = database.query(MESSAGE_TABLE_NAME, null, "received=0 and mode=0 and arrived=1 and from_id=? and to_id=?",
                                       new String[]{idFrom, idTo}, null, null, "date", null);

        populateMessages(messages, cursor);

        database.close();

        return messages;
    }
}
