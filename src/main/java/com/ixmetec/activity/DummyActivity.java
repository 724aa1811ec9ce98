/*
 * Activity that finishes itself as soon as it is created, without setting any layout.
 */
package com.ixmetec.activity;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
	
	public DummyActivity() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
	
}
