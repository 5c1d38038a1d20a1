package com.jalneno;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how passes get into the app; shown while a tab has none.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
