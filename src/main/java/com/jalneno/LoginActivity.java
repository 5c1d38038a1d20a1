/*
 * Collects an email and password, stores them in static JalneNoServices fields, and checks them
 * off the UI thread with ProgressTask. The button handler hides the keyboard, copies the inputs
 * into the activity fields and into JalneNoServices, then starts the task. ProgressTask calls
 * JalneNoServices.login in the background. On success it sets the logged-in and download flags and
 * replaces this screen with JalneNoActivity. On failure it clears those flags, shows the inputs
 * and toasts the service's error message.
 */
package com.jalneno;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Login screen. Credentials are prefilled from static JalneNoServices fields and written back on
 * submit.
 */
public class LoginActivity extends Activity {

    EditText inputEmail;
    EditText inputPassword;
    TextView loginErrorMsg;
    TextView textView1;
    Button btnLogin;
    Button btnLinkToRegister;
    /**
     * Written by the click handler before the task starts and read by doInBackground on its worker
     * thread.
     */
    String email;
    String password;
    LinearLayout scroller;
    ImageView logoheader;
    String alias;
    Intent dashboard;
    TextView tos;
    Set<String> tags;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.login);
        inputEmail = (EditText) findViewById(R.id.loginEmail);
        inputPassword = (EditText) findViewById(R.id.loginPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        loginErrorMsg = (TextView) findViewById(R.id.login_error);
        textView1 = (TextView) findViewById(R.id.textView1);
        scroller = (LinearLayout) findViewById(R.id.scroller);


        // Prefilled from the credentials last stored in JalneNoServices, which every submit
        // overwrites.
        inputEmail.setText(JalneNoServices.email);
        inputPassword.setText(JalneNoServices.password);

        btnLogin.requestFocus();

        // Listening to the login button
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(inputPassword.getWindowToken(), 0);
                email = inputEmail.getText().toString();
                password = inputPassword.getText().toString();
                // Stored before login runs, so the next prefill shows what was last tried, even
                // when login fails.
                JalneNoServices.email = email;
                JalneNoServices.password = password;

                ProgressTask progressTask = new ProgressTask();
                // The argument 10 is passed along, but doInBackground does not read params.
                progressTask.execute(10);

            }
        });

    }

    /**
     * finish removes the login screen, so Back from JalneNoActivity does not return here.
     */
    private void whatsNext() {
        dashboard = new Intent(getApplicationContext(),
                JalneNoActivity.class);
        startActivity(dashboard);
        finish();
    }

    public class ProgressTask extends AsyncTask<Integer, Integer, Boolean> {
        ProgressDialog dialog;
        /**
         * Starts false, so a JSONException from login leaves the result false and takes the
         * failure path.
         */
        Boolean oktogo = false;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setMessage("Verifying Credentials");
            dialog.setIndeterminate(true);
            // The dialog cannot be cancelled by the user; it closes only in onPostExecute.
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                oktogo = JalneNoServices.login(email, password);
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
            tags = new HashSet<String>();
            // Reads the field oktogo, which equals result because doInBackground returns it.
            if (oktogo) {
                JalneNoServices.loggedin = true;
                JalneNoServices.downloadNow = true;
                Toast.makeText(LoginActivity.this, "You are logged in, press menu to start downloading your passes.", Toast.LENGTH_LONG).show();
                whatsNext();
            }
            else {
                JalneNoServices.loggedin = false;
                JalneNoServices.downloadNow = false;
                // Makes the inputs, the button and textView1 visible for another attempt.
                inputEmail.setVisibility(View.VISIBLE);
                inputPassword.setVisibility(View.VISIBLE);
                btnLogin.setVisibility(View.VISIBLE);
                textView1.setVisibility(View.VISIBLE);
                // Shows whatever JalneNoServices.errorMessage holds at this point.
                Toast.makeText(LoginActivity.this, JalneNoServices.errorMessage, Toast.LENGTH_LONG).show();
            }
        }



    }



}
