/*
 * Receives a broadcast and only logs a debug message; it reads nothing from the Intent and starts
 * no work.
 */
package com.jalneno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PassbookReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        
        Log.d("PassbookReciever", "Download done");
        
    }
}
