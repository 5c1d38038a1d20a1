/*
 * Shows a pushed message on its own screen. It reads pushmessage, lead_type and lead_id from the
 * launching Intent's extras, and the not-now button closes the screen.
 */
package com.jalneno;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NotificationPopupActivity extends Activity {

	TextView message;
	Button notnowButton;
	Button viewleadButton;
	TextView status_text;
	String lead_type;
	String lead_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificationpopup);

		message = (TextView) findViewById(R.id.message);
		status_text = (TextView) findViewById(R.id.status_text);

		viewleadButton = (Button) findViewById(R.id.viewleadButton);
		notnowButton = (Button) findViewById(R.id.notnowButton);

		// getExtras returns null when the Intent carries no extras, so whoever starts this screen
		// must supply them.
		Bundle extra = getIntent().getExtras();

		String pushmessage = extra.getString("pushmessage");

		lead_type = extra.getString("lead_type");
		lead_id = extra.getString("lead_id");

		message.setText(pushmessage);

		notnowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				NotificationPopupActivity.this.finish();
			}
		});

		viewleadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}

}
