/*
 * Sends the current pass to an address by email: onCreate prefills the address field, and each
 * Send click hides the keyboard, copies the typed address into the email field and starts a new
 * ProgressTask. That task blocks the screen with a progress dialog, calls
 * JalneNoServices.emailPass off the main thread, then dismisses the dialog and shows a success
 * toast or JalneNoServices.errorMessage.
 */
package com.jalneno;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalneno.services.JalneNoServices;

import java.util.Set;

import org.json.JSONException;

/**
 * Emails the current pass (JalneNoServices.passid) to an address the user enters. The address
 * field is prefilled from JalneNoServices.email.
 */
public class EmailFriendActivity extends Activity {
	Button btnLinkToRegister;
	Button btnSend;
	EditText inputEmail;
	TextView loginErrorMsg;
	Intent dashboard;
	Set<String> tags;
	String email;
	String passid;
	String alias;
	TextView textView1;
	ImageView logoheader;
	LinearLayout scroller;
	TextView tos;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_friend);
		inputEmail = (EditText) findViewById(R.id.loginEmail);
		btnSend = (Button) findViewById(R.id.btnLogin);
		loginErrorMsg = (TextView) findViewById(R.id.login_error);
		textView1 = (TextView) findViewById(R.id.textView1);
		scroller = (LinearLayout) findViewById(R.id.scroller);
		
		inputEmail.setText(JalneNoServices.email);
		
		btnSend.requestFocus();

		// Send button click event: email the current pass
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
					      INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
				
				// Read on the UI thread before the task starts, because doInBackground reads this
				// field and not the view.
				email = inputEmail.getText().toString();
				
				ProgressTask emailTask = new ProgressTask();
				
				emailTask.execute(10);
			}
		});
	}
	
	
	public class ProgressTask extends AsyncTask<Integer, Integer, Boolean> {
		 ProgressDialog dialog;
		 /**
		  * onPostExecute reads this field, not its result parameter, to choose the toast; both
		  * hold the value doInBackground returned.
		  */
		 Boolean oktogo = false;
      @Override
      protected void onPreExecute() {
       dialog = new ProgressDialog(EmailFriendActivity.this);
       dialog.setMessage("Emailing Pass");
       dialog.setIndeterminate(true);
       // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
       dialog.setCancelable(false);
       dialog.show();
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected Boolean doInBackground(Integer... params) {
    		 try {
    			// A JSONException leaves oktogo false, so the failure toast shows
    			// JalneNoServices.errorMessage.
    			oktogo = JalneNoServices.emailPass(email, JalneNoServices.passid);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
       return oktogo;
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
      }


      @Override
      protected void onPostExecute(Boolean result) {
       dialog.dismiss();
       if (oktogo) {
    	   Toast.makeText(EmailFriendActivity.this, "Your pass was emailed!", Toast.LENGTH_SHORT).show();
       }
       else
    	   Toast.makeText(EmailFriendActivity.this, JalneNoServices.errorMessage, Toast.LENGTH_LONG).show();
       }
     }
}
