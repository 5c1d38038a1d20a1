/*
 * Registers this device with GCM and then with the app's server for a given pass, or asks the
 * server side to unregister a serial number. Registration first checks for a connection and makes
 * sure a GCM id exists, requesting one when none is stored. It then hands the id and a fresh
 * random token to registeredPass, which sends them from a background AsyncTask through
 * ServerUtilities.register. Unregistered reads the stored id and calls ServerUtilities.unregister
 * in the same way. Both tasks are kept in the shared mRegisterTask field, which each clears when
 * it finishes.
 */
package com.jalneno.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import static com.jalneno.gcm.CommonUtilities.SENDER_ID;

import java.security.SecureRandom;

public class PassGCM {
	
	private Context _context;
	private AsyncTask<Void, Void, Void> mRegisterTask;
	private ConnectionDetector cd;
	
	public PassGCM(Context context){
		_context = context;	
	 	
	} 

	/**
	 * Returns false only when isConnectingToInternet() reports no connection; otherwise it starts
	 * the server request and returns true without waiting for that request.
	 */
	public boolean Registration(final String passTypeID, final String serialNo)
	{ 
	     
		
			cd =new ConnectionDetector(_context.getApplicationContext());
			
			// Check if Internet present
			if (cd.isConnectingToInternet()) {


				// Make sure the device has the proper dependencies.
				GCMRegistrar.checkDevice(_context);

				// Make sure the manifest was properly set.
				GCMRegistrar.checkManifest(_context);

				// Get GCM registration id
				final String regId = GCMRegistrar.getRegistrationId(_context);
				
				// Check if regid already presents
				if (regId.equals("")) {
					// Registration is not present, register now with GCM			
					GCMRegistrar.register(_context, SENDER_ID);
					Log.i("GCMJalneNo", "--------1: " + SENDER_ID);
					// GCMRegistrar.register starts an asynchronous request, so this second read
					// can still return the empty string, and that value is passed on as it is.
					final String regid = GCMRegistrar.getRegistrationId(_context);
					registeredPass(regid, passTypeID, serialNo);
				} else {
					// Device is already registered on GCM Server
					registeredPass(regId, passTypeID, serialNo);
				} 
			}else {
				// Internet connection is not present
				return false;
			}
		
		return true;
	      
	}
	
	public void registeredPass(final String regId, final String passTypeID, final String serialNo){
		       
        // Each of the 60 characters is drawn independently from these 36 symbols, so every call
        // makes a new token and each registration sends a different one.
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
		 StringBuilder sb = new StringBuilder();
		 SecureRandom random = new SecureRandom();
		 // 60-character random token sent along with the registration
		 for (int m = 0; m < 60; m++) {
		      char c = chars[random.nextInt(chars.length)];
		      sb.append(c);
		 }
		 final String token = sb.toString();

		 final Context context = _context;
	        // mRegisterTask holds only the latest task, so a second call before the first finishes
	        // replaces the reference without cancelling the earlier task.
	        mRegisterTask = new AsyncTask<Void, Void, Void>() {

	            @Override
	            protected Void doInBackground(Void... params) {
	            	 Log.i("GCMJalneNo", "--------3 FROM Async: " + regId);
	                ServerUtilities.register(context, passTypeID, serialNo, token, regId);
	                return null;
	            }

	            @Override
	            protected void onPostExecute(Void result) {
	                mRegisterTask = null;
	            }

	        };
	        mRegisterTask.execute(null, null, null);
		 
	}
	
	/**
	 * Returns true whether or not a connection was found; with no connection nothing is sent and
	 * no task is started.
	 */
	public boolean Unregistered(final String serialNo){
		
		cd =new ConnectionDetector(_context.getApplicationContext());
		
		// Check if Internet present
		if (cd.isConnectingToInternet()) {
			final String regId = GCMRegistrar.getRegistrationId(_context);
			
			final Context context = _context;
	        mRegisterTask = new AsyncTask<Void, Void, Void>() {

	            @Override
	            protected Void doInBackground(Void... params) {
	            	
	            	Log.i("GCMJalneNo", "UNREGISTERED: SerianNo:"+serialNo+", DEV: "+regId);
	                ServerUtilities.unregister(context, serialNo, regId);
	                return null;
	            }

	            @Override
	            protected void onPostExecute(Void result) {
	                mRegisterTask = null;
	            }

	        };
	        mRegisterTask.execute(null, null, null);
		}
		
        return true;
	}
}
