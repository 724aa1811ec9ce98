package com.ixmetec.listeners;

import android.content.Context;
import android.view.View;

import com.ixmetec.model.User;

/**
 * Base of the click handlers that UserArrayAdapter creates from their class for each row; the
 * adapter hands in the context and the row's user.
 */
public abstract class UserListener implements View.OnClickListener, View.OnLongClickListener {

    protected Context context;
    protected User user;

    public UserListener() {}

    public UserListener(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
