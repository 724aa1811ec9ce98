/*
 * Renders a chat conversation. Received messages appear as bubbles on the left and sent messages
 * on the right, and each row also has a day header when the day differs from the previous row, a
 * time stamp, delivery and read marks, and copy on long press. messageList holds the rows that
 * getCount and getItem read. messageListPos maps each message id to its index in that list, so
 * update can replace a message in place. For received messages the time comes from dateSent; for
 * all others it comes from date.
 */
package com.ixmetec.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmetec.R;
import com.ixmetec.model.Message;
import com.ixmetec.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TalkArrayAdapter extends ArrayAdapter {

    /**
     * The text view, message container and bubble of the row being bound. getView overwrites these
     * on every call.
     */
    private TextView text;
    private List messageList = new ArrayList<Message>();
    /**
     * Keyed by Message.id. A repeated id overwrites the earlier entry, so update then replaces the
     * most recently added message with that id.
     */
    private HashMap<String,Integer> messageListPos = new HashMap<String,Integer>();
    private LinearLayout messageContainer;
    private LinearLayout layoutBubble;
    /**
     * Margins in pixels. The wide one goes on the side away from the bubble's alignment and the
     * narrow one on the aligned side.
     */
    private Integer marginOffset = 90;
    private Integer marginOffsetDefault = 10;
    private Context context;

    public TalkArrayAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    public void add(Message object) {
        messageList.add(object);
        messageListPos.put(object.id,messageList.size()-1);
        super.add(object);
    }

    public void update(Message object) {
        // For an id that was never added, get returns null, and unboxing it throws
        // NullPointerException.
        messageList.set(messageListPos.get(object.id),object);
    }

    @Override
    public int getCount() {
        return this.messageList.size();
    }

    @Override
    public Message getItem(int index) {
        return (Message) this.messageList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.layout_message, parent, false);
        }

        messageContainer = (LinearLayout) row.findViewById(R.id.messageContainer);
        layoutBubble = (LinearLayout) row.findViewById(R.id.layoutBubble);
        // Declared final so that the long-click listener below can capture this row's message.
        final Message message = this.getItem(position);
        text = (TextView) row.findViewById(R.id.message);
        text.setText(message.message);

        //Set colors
        text.setTextColor(message.mode == Message.Mode.RECEIVED ? Color.BLACK : Color.WHITE);
        text.setLinkTextColor(message.mode == Message.Mode.RECEIVED ? Color.BLUE : Color.WHITE);

        TextView textCalendar = (TextView) row.findViewById(R.id.textViewCalendar);

        //Show date
        if (position > 0) {
            // The header is compared with the preceding row and hidden when both fall on the same
            // calendar day in the device's default time zone. Example: a previous message at 23:50
            // and this one at 00:10 the next day shows the header.
            Message messageBefore = this.getItem(position - 1);

            Calendar calendarBefore = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();

            calendarBefore.setTime(messageBefore.mode == Message.Mode.RECEIVED ? new Date(messageBefore.dateSent) : new Date(messageBefore.date));
            calendar.setTime(message.mode == Message.Mode.RECEIVED ? new Date(message.dateSent) : new Date(message.date));

            if (calendarBefore.get(Calendar.DATE) == calendar.get(Calendar.DATE) && calendarBefore.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && calendarBefore.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
                textCalendar.setVisibility(View.GONE);
            else {
                textCalendar.setText(Utils.getFormattedDate(calendar.getTime()));
                textCalendar.setVisibility(View.VISIBLE);
            }
        } else {
            // The first row has no predecessor, so it always shows the header.
            Date messageDate = new Date(message.mode == Message.Mode.RECEIVED ? message.dateSent : message.date);
            textCalendar.setText(Utils.getFormattedDate(messageDate));
            textCalendar.setVisibility(View.VISIBLE);
        }

        LinearLayout layoutTextInfo = (LinearLayout) row.findViewById(R.id.layoutTextInfo);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        infoParams.gravity = message.mode == Message.Mode.RECEIVED ? Gravity.LEFT : Gravity.RIGHT;
        layoutTextInfo.setLayoutParams(infoParams);

        //Set background bubble
        layoutBubble.setBackgroundResource(message.mode == Message.Mode.RECEIVED ? R.drawable.bubble_chat_receive : R.drawable.bubble_chat_send);

        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        //Assign margins
        bubbleParams.setMargins(marginOffset, 0, marginOffsetDefault, 0);
        // A sent bubble gets 90 on the left and 10 on the right. A received bubble swaps these to
        // 10 left and 90 right.
        if (message.mode == Message.Mode.RECEIVED)
            bubbleParams.setMargins(marginOffsetDefault, 0, marginOffset, 0);

        //Show checks
        ImageView imageViewSent = (ImageView) row.findViewById(R.id.imageViewSent);
        // The delivery mark appears only for SENT messages. arrived equal to 1 shows the done
        // icon; any other value shows the not-sent icon.
        if (message.mode == Message.Mode.SENT) {
            if (message.arrived == 1)
                imageViewSent.setImageResource(R.drawable.sent_done);
            else
                imageViewSent.setImageResource(R.drawable.not_sent);

            imageViewSent.setVisibility(View.VISIBLE);
        } else
            imageViewSent.setVisibility(View.GONE);

        //Show if the message has been read by the receiver
        ImageView imageViewReceived = (ImageView) row.findViewById(R.id.imageViewReceived);
        // The read mark depends only on received being 1, whatever the message's mode.
        if (message.received == 1)
            imageViewReceived.setVisibility(View.VISIBLE);
        else
            imageViewReceived.setVisibility(View.GONE);

        layoutBubble.setLayoutParams(bubbleParams);
        messageContainer.setGravity(message.mode == Message.Mode.RECEIVED ? Gravity.LEFT : Gravity.RIGHT);

        TextView textViewDate = (TextView) row.findViewById(R.id.timeStamp);

        // Uses the same time choice as the day header, so the header and the time stamp describe
        // the same moment.
        Date messageDate = new Date(message.date);
        if (message.mode == Message.Mode.RECEIVED)
            messageDate = new Date(message.dateSent);

        // Listeners are set again on every bind, so a recycled row acts on its current message. A
        // touch clears the gray left by a long press, and returning false passes the touch on so a
        // long click can still be detected.
        text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.setBackgroundColor(Color.TRANSPARENT);
                return false;
            }
        });

        //Copy the text to the clipboard
        text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the message body as plain text under an empty label. Returning false
                // leaves the long click unconsumed.
                ClipData clip = ClipData.newPlainText("", message.message);
                clipboard.setPrimaryClip(clip);
                v.setBackgroundColor(Color.GRAY);
                return false;
            }
        });
        textViewDate.setText(Utils.getFormattedTime(messageDate));
        return row;
    }
}
