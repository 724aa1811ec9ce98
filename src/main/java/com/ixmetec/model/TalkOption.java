package com.ixmetec.model;

import android.view.View;

/**
 * One entry of the talk options dialog: its text and what a tap on it does.
 */
public class TalkOption {
	private String text;
	private View.OnClickListener listener;

	public TalkOption(String text, View.OnClickListener listener) {
		this.text = text;
		this.listener = listener;
	}

	public String getText() {
		return text;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}
