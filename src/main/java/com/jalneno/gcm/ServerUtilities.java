/*
 * Sends pass registration, deletion and update requests to the server as HTTP GETs and keeps
 * GCMRegistrar's registered-on-server flag in step. Each request is built from SERVER_URL plus an
 * endpoint path and query parameters, and goes through getHTTP. getHTTP returns the response body,
 * or null on an I/O failure; only register looks at that result. register and updateLog run on the
 * calling thread, while deleteLog wraps its request in its own AsyncTask. Listeners learn of
 * changes through CommonUtilities.displayMessage broadcasts.
 */
package com.jalneno.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Register this device/pass pair within the server.
	 *
	 */
	public static void register(final Context context, final String passTypeID, final String serialNo, final String token, String regId) {
		Log.i(CommonUtilities.TAG, "registering PassBook (serialNo = " + serialNo +")");
		String serverUrl = CommonUtilities.SERVER_URL;
		serverUrl += "/api/push.registrations";
		// For regId "R1", passTypeID "pass.t", serialNo "42" and token "abc" this gives SERVER_URL
		// + "/api/push.registrations?deviceID=R1&passTypeID=pass.t&serialNo=42&token=abc". Values
		// are appended without URL encoding, so they must not contain characters such as & or
		// spaces.
		String queryRegistered = serverUrl+"?"+"deviceID="+regId+"&passTypeID="+passTypeID+"&serialNo="+serialNo+"&token="+token;
		// A null result means the request threw an IOException; the flag and the broadcast below
		// are then skipped. Any non-null body, even an empty one, counts as success.
		if (getHTTP(queryRegistered) == null) {
			return;
		}
		GCMRegistrar.setRegisteredOnServer(context, true);
		CommonUtilities.displayMessage(context, "string.server_registered");
	}

	/**
	 * Marks this device as no longer registered on the server.
	 */
	public static void unregister(final Context context, final String serialNo, final String regId) {
		// Only the local flag is cleared and a broadcast sent; this method sends no request to the
		// server.
		GCMRegistrar.setRegisteredOnServer(context, false);
		CommonUtilities.displayMessage(context, "string.server_unregistered");
	}
	
	public static void deleteLog(final Context context, final String serialNo, final String regId) {
		// The request runs in a background AsyncTask and this method returns at once. The
		// response, including a null failure, is ignored, and the task always yields true.
		AsyncTask<String, Void, Boolean> mDeleteTask = new AsyncTask<String, Void, Boolean>() {
			@Override
			protected void onPostExecute(Boolean result) {}
			
			@Override
			protected Boolean doInBackground(String... args) {
				Log.i(CommonUtilities.TAG, "unregistering pass (" + serialNo + " - " + regId + ")");
				String serverUrl = CommonUtilities.SERVER_URL;
				serverUrl += "/api/push.delete";
				String queryUnregistered = serverUrl + "?" + "deviceID=" + regId + "&serialNo=" + serialNo;
				getHTTP(queryUnregistered);

				return true;
			}
		};
		mDeleteTask.execute(null, null, null);
	}
	
	public static void updateLog(final Context context, final String serialNo, final String regId) {
  
    	// Unlike deleteLog, the GET runs on the calling thread and blocks it for up to the connect
    	// and read timeouts. Its result is discarded.
    	Log.i(CommonUtilities.TAG, "update pass (serial pass = " + serialNo + ")");
        String serverUrl = CommonUtilities.SERVER_URL;
        serverUrl += "/api/push.update";
        String queryUnregistered = serverUrl+"?"+"deviceID="+regId+"&serialNo="+serialNo;
        getHTTP(queryUnregistered);
	}
	
	/**
	 * Returns the whole response body decoded as ISO-8859-1, with a newline appended after every
	 * line. A body "ok" comes back as "ok\n" and an empty body as "". It returns null if building
	 * or running the request throws an IOException, a MalformedURLException included.
	 */
	private static String getHTTP(String containerURL) {
		String url = containerURL;
      	// Stays null when the request fails
      	String result = null;
		try {
	        HttpParams httpParameters = new BasicHttpParams();
	        // Set the timeout in milliseconds until a connection is established.
	        int timeoutConnection = 3000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 4000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        // A new client is built on each call, so connections are not reused between requests.
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        HttpGet httpget = new HttpGet(url);
	        HttpResponse response = httpclient.execute(httpget);
	        HttpEntity entity = response.getEntity();

	        InputStream inputStream = entity.getContent();
	        // The reader's buffer holds only 8 characters, so longer bodies are read through many
	        // small refills.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	        
	        inputStream.close();
	        result = sb.toString();
		}catch (MalformedURLException e) {
			Log.i(CommonUtilities.TAG, e.getMessage());
	        System.out.println(e.getMessage());
		}catch (IOException e) {
			Log.i(CommonUtilities.TAG, e.getMessage());
	        System.out.println(e.getMessage());
		}
		return result;
	}

}
