/*
 * Maps screen-off and screen-on broadcasts to offline and online presence for the connected user.
 */
package com.ixmetec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixmetec.model.User;

public class ScreenReceiver extends BroadcastReceiver {
	/**
	 * Last screen action seen, read by the connection service; it stays empty until the first
	 * screen broadcast after registration.
	 */
	public static String screenStatus = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			User.setPresence(context, User.OFFLINE, false);
			screenStatus = Intent.ACTION_SCREEN_OFF;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			User.setPresence(context, User.ONLINE, false);
			screenStatus = Intent.ACTION_SCREEN_ON;
		}
	}

}
