/*
 * Receives GCM callbacks. It logs registration, tells the server on unregistration, and, for each
 * push message carrying "serialNo" and "URL" extras, refreshes the stored pass and shows a
 * notification. generateNotification first looks the serial up in the local database and does
 * nothing when it is absent. Otherwise it starts a background task that downloads the .pkpass,
 * loads it through JalneNoServices (which fills that class's static fields such as serialnumber,
 * filelocation and strPassJSON), stores it under its own serial, replaces the database row and
 * reports to the server. The notification is posted right after the task starts, without waiting
 * for it to finish.
 */
package com.jalneno;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jalneno.gcm.CommonUtilities;
import com.jalneno.gcm.ServerUtilities;
import com.jalneno.services.JalneNoServices;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService2";

	public GCMIntentService() {
		// The sender id passed to GCMBaseIntentService.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		Log.i(TAG, "Your device registred with GCM");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		
		// Passes "1" through to the server call along with the registration id that was just
		// revoked.
		ServerUtilities.unregister(context, "1", registrationId);
	}
	
	/**
	 * The running pass-update task; every new message replaces it, and onPostExecute clears it.
	 */
	public static AsyncTask<String, Void, Boolean> mRegisterTask;

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Both values come from the push payload and go straight into generateNotification.
		Log.i(TAG, "Received message serialNo: "+ intent.getExtras().getString("serialNo") + " URL:"+ intent.getExtras().getString("URL"));
		String serialNo = intent.getExtras().getString("serialNo");
		String URL = intent.getExtras().getString("URL");
		generateNotification(context, serialNo, URL);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		CommonUtilities.displayMessage(context, "Delete: " + total);
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Resolves both paths canonically and accepts only targets strictly inside the root. For
	 * example, a serial of "/../../x" builds "pass/../../x.pkpass", which resolves to root's
	 * parent and returns false.
	 */
	private static boolean isInRootDirectory(String fileName) throws IOException {
		File root = new File(JalneNoServices.getRootDirectory()).getCanonicalFile();
		File target = new File(root, fileName).getCanonicalFile();
		return target.getPath().startsWith(root.getPath() + File.separator);
	}

	// Downloads the updated pass in the background and shows a notification for it
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String serialNo, String URL) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		String passName = null;
		String organization = null;
		ArrayList<HashMap<String, String>> pass = null;
		
		try {
			pass = JalneNoServices.getDb().getPass(serialNo);
		}catch(Exception e) {
			Log.i(TAG, "Pass not found: " + e.getMessage());
		}
		
		// An unknown serial, or a failed lookup, ends here with no download and no notification.
		if (pass != null && pass.size() != 0)  
		{
        	passName =  pass.get(0).get("passname");
        	organization = pass.get(0).get("organization");
		}else {
			return;
		}
		
		final String origSerialNo = serialNo;
		final String origURL = URL;
		// Read on the calling thread and captured so the background task can report it.
		final String regId = GCMRegistrar.getRegistrationId(context);
		final Context appContext = context;
		mRegisterTask = new AsyncTask<String, Void, Boolean>() {
			
			Boolean oktogo = false;
			
			@Override
            protected void onPostExecute(Boolean result) {
                mRegisterTask = null;
            }

			@Override
			protected Boolean doInBackground(String... params) {
				oktogo = false;
				try 
				{
					String serialNo = params[0];
					String URL = params[1];
					// The file name comes from the push message, so it is checked before anything
					// is written.
					if (!isInRootDirectory("pass"+serialNo+".pkpass")) {
						Log.i(TAG, "Invalid pass serial number: " + serialNo);
						return oktogo;
					}
					if (!JalneNoServices.downloadFileGCM(serialNo, URL, "pass"+serialNo+".pkpass")) {
						return oktogo;
					}
					String filetmp = "file://" + JalneNoServices.getRootDirectory() + "pass"+serialNo+".pkpass";
					Uri fileUri = Uri.parse(filetmp);
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
					Date datetmp = new Date();
					// Loading the file sets JalneNoServices' static fields. The serial inside the
					// pass can differ from the pushed one, so it is checked again before being
					// used as a file name.
					JalneNoServices.loadPKPass(fileUri.getPath());
					if (!isInRootDirectory(JalneNoServices.serialnumber + ".pkpass")) {
						Log.i(TAG, "Invalid pass serial number: " + JalneNoServices.serialnumber);
						return oktogo;
					}
					String spassFile = "file://" + JalneNoServices.getRootDirectory() + JalneNoServices.serialnumber + ".pkpass";
					String filelocation =  "file://" + JalneNoServices.filelocation;
					// Copies only when the loaded file is not already at the serial-named path,
					// then points filelocation at that copy.
					if (!filelocation.equals(spassFile)) {
						JalneNoServices.copy(fileUri.getPath(), spassFile);
						JalneNoServices.filelocation = Uri.parse(spassFile).getPath();
						filelocation = spassFile;
					}
						
					// Delete followed by add replaces the stored row; the pushed serial is saved
					// as the last column.
					JalneNoServices.getDb().deleteOldPass(JalneNoServices.serialnumber);
					JalneNoServices.getDb().addPass(JalneNoServices.passtype, JalneNoServices.description, 
							sdf.format(datetmp), JalneNoServices.organization, JalneNoServices.serialnumber, filelocation, 
							JalneNoServices.strPassJSON, serialNo);
					Log.i("GCM Intent - update log ",serialNo + " - " + regId);
					ServerUtilities.updateLog(appContext, serialNo, regId);
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				return oktogo;
			}
        };
        // The trailing null becomes params[2], which doInBackground never reads.
        mRegisterTask.execute(origSerialNo, origURL, null);
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The pass name is used as the ticker; below, organization is the title and pass name the
		// text.
		Notification notification = new Notification(icon, passName, when);

		Intent notificationIntent = new Intent(context, JalneNoActivity.class);
		Log.i("GCM Intent - serialNo",origSerialNo);
		notificationIntent.putExtra("NotifPassSerialNo", origSerialNo);
		notificationIntent.putExtra("NotifPassUrl", origURL);

		// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras always
		// carry the latest serial and URL.
		PendingIntent intent = PendingIntent.getActivity(context, 1,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, organization, passName, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Use default vibration
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// A fixed id of 0 means each new update notification replaces the previous one.
		notificationManager.notify(0, notification);
	}

}
