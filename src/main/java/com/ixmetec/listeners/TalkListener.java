/*
 * Click handler that opens TalkActivity for the user held by its UserListener base class and
 * passes that user as the "user" extra.
 */
package com.ixmetec.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixmetec.activity.TalkActivity;

public class TalkListener extends UserListener implements View.OnLongClickListener {

    public TalkListener() {}

    public TalkListener(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        // The intent is built with the application context but started from the held context.
        Intent intent = new Intent(context.getApplicationContext(), TalkActivity.class);
        intent.putExtra("user", user);
        context.startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
