package com.ixmetec.activity;

/**
 * The users this user blocked, shown like the friend list; the chat holds unblock.
 */
public class UserBlockedActivity extends FriendListActivity {

	@Override
	protected String getListUri() {
		return "/user/block/list/";
	}

	@Override
	protected String getListParam() {
		return "usersBlocked";
	}
}
