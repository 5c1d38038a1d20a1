/*
 * Lists stored passes by type and embeds the chosen pass's screen in a frame through the
 * ActivityGroup's LocalActivityManager. A pass can arrive as the launching intent's URI, as
 * notification extras, as a list tap, or from a server sync. loadPassView reads content: and file:
 * URIs locally and hands other URIs to DownloadManager, whose completion receiver calls
 * loadPassView again with the local file. processPassNoOpen parses the pass into static
 * JalneNoServices fields, copies it to the root directory under its serial number and replaces its
 * database row; processPass then registers the pass for push messages and embeds the screen
 * matching its type. The field wd holds the embedded decor view: when it is non-null a screen
 * covers the list, and each path that embeds removes the old view first.
 */
package com.jalneno;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.jalneno.gcm.ConnectionDetector;
import com.jalneno.gcm.PassGCM;
import com.jalneno.gcm.ServerUtilities;
import com.jalneno.gcm.WakeLocker;
import com.jalneno.gui.HorizontalListView;
import com.jalneno.services.PassAdapter;
import com.jalneno.services.JalneNoServices;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalneNoActivity extends ActivityGroup {

    /**
     * Set only by processPass; the back button switches between this screen and the one in intent.
     */
    Intent backIntent;
    /**
     * Starts as the launching intent, then is replaced by processPass and loadHelp with the intent
     * of the embedded screen, which is what the back button's second tap restores.
     */
    Intent intent;
    Button storeButton;
    Button loyaltyButton;
    Button couponButton;
    Button eventButton;
    Button travelButton;
    ImageView downloadbutton;
    ImageView backbutton;
    ArrayList<HashMap<String, String>> data;
    PassAdapter adapter;
    ListView list;
    ProgressDialog mProgressDialog;
    /**
     * Pass type of the selected tab (storeCard, generic, coupon, eventTicket or boardingPass);
     * used to reload data after a delete or a sync.
     */
    String passcardtype = "storeCard";

    /**
     * Decor view of the screen now embedded in mainframe, or null while the list is shown; the
     * list's tap handler and the Back key both test it.
     */
    View wd;
    /**
     * Row last tapped or swiped; the delete dialog's Yes handler reads it when pressed, not when
     * the dialog was built.
     */
    HashMap<String, String> sfile;

    HorizontalListView passList;
    /**
     * Data of the launching intent at first; the sync tasks overwrite it with each downloaded
     * file's URI.
     */
    Uri uri;

    /**
     * Receiver most recently registered by loadPassView for a download; onDestroy unregisters it.
     */
    DownloadCompleteReceiver mReceiver;
    FrameLayout mainframe;
    /**
     * DownloadManager that DownloadCompleteReceiver queries; copied from dm when a download is
     * queued.
     */
    DownloadManager mDManager;
    DownloadManager dm;
    /**
     * Id returned for the last queued download; the receiver takes the id from the broadcast
     * instead.
     */
    long enqueue;
    Handler mHandler;
    /**
     * True while the front of the card is embedded; processPass resets it for each pass.
     */
    Boolean frontOfCard = true;

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    static JSONObject json_obj;
    ConnectionDetector cd;
    /**
     * GCM registration id read in onCreate; sent to the server with each pass deletion.
     */
    String regId;

    /**
     * Receiving push messages
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                // Wakes the device for an incoming push message by acquiring the wake lock, then
                // releases it at once.
                @Override
                public void onReceive(Context context, Intent intent) {
                    String newMessage = intent.getExtras().getString("message");

                    // Waking up mobile if it is sleeping
                    WakeLocker.acquire(getApplicationContext());

                    // Releasing wake lock
                    WakeLocker.release();
                }
            };

    /**
     * The inflated items are cleared by onPrepareOptionsMenu each time the menu is prepared, so
     * that method decides what is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.menubar, menu);
        return true;
    }

    /**
     * Rebuilds the menu from login state and the embedded screen each time it opens; item ids 0 to
     * 3 match the cases in onOptionsItemSelected.
     */
    public final boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        if (!JalneNoServices.loggedin) {
            menu.add(0, 0, 0, "Login to JalneNo");
        }

        // Share and Refresh need a server pass on screen: passid is set only by a list tap on a
        // stored server pass, and tabs or opened files clear it.
        if (JalneNoServices.passid != null && wd != null && JalneNoServices.loggedin && (data != null || data.size() == 0)) {
            menu.add(1, 1, 0, "Share this pass");
            menu.add(1, 2, 1, "Refresh this pass");
        } else if (JalneNoServices.loggedin && (data != null || data.size() == 0)) {
            menu.add(2, 3, 0, "Retreive JalneNo Passes");
        }

        return true;
    }

    /**
     * Dispatches on the item ids assigned in onPrepareOptionsMenu; every item is reported as
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        SynchPassTask passSynchTask;
        Intent myIntent;

        switch (item.getItemId()) {
            case 0:
                myIntent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(myIntent);
                break;
            case 1:
                myIntent = new Intent(getApplicationContext(), EmailFriendActivity.class);
                startActivity(myIntent);
                break;
            // Refresh starts a background resync of this pass by its server id and, without
            // waiting, reopens the file at filelocation and hides the list.
            case 2:
                passSynchTask = new SynchPassTask();
                passSynchTask.execute(JalneNoServices.email, JalneNoServices.password, JalneNoServices.passid);
                String uriString = "file://" + JalneNoServices.filelocation;
                loadPassView(Uri.parse(uriString));
                list.setVisibility(ListView.INVISIBLE);
                backbutton.setVisibility(ImageView.VISIBLE);
                break;
            // Retrieve downloads and stores every pass the server lists for the saved credentials.
            case 3:
                SynchTask synchTask = new SynchTask();
                synchTask.execute(JalneNoServices.email, JalneNoServices.password);
                break;
        }
        return true;
    }

    /**
     * Sets up views, the push receiver, GCM and the database, opens a pass given by URI or by
     * notification extras, wires every listener, then shows help when nothing is stored.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_hound);
        cd = new ConnectionDetector(getApplicationContext());


        // Registered only with a connection; onDestroy's unregister sits in a try block, which
        // absorbs the error when it was never registered.
        if (cd.isConnectingToInternet()) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter(
                    "com.jalneno.DISPLAY_MESSAGE"));
        }


        // An empty id means the device is not yet registered, so registration is started; the new
        // id arrives asynchronously, and regId stays empty for this run.
        regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            Log.i("GCMJalneNo", "--------1: YOUR_GCM_SENDER_ID");
        }

        mainframe = (FrameLayout) findViewById(R.id.mainframe);
        intent = getIntent();
        uri = intent.getData();
        storeButton = (Button) findViewById(R.id.button1);
        loyaltyButton = (Button) findViewById(R.id.button2);
        couponButton = (Button) findViewById(R.id.button3);
        eventButton = (Button) findViewById(R.id.button4);
        travelButton = (Button) findViewById(R.id.button5);
        backbutton = (ImageView) findViewById(R.id.backbutton);
        downloadbutton = (ImageView) findViewById(R.id.downloadbutton);
        list = (ListView) findViewById(R.id.passlist);

        // The context and database manager must be set before getDb is called below.
        JalneNoServices.setContext(getApplicationContext());
        JalneNoServices.loadDBManager();

        // The list starts on storeCard, matching the initial passcardtype.
        data = JalneNoServices.getDb().getPassess("storeCard");
        adapter = new PassAdapter(this, "");

        adapter.updateData(data);
        adapter.notifyDataSetChanged();
        list.setAdapter(adapter);
        list.setVisibility(ListView.VISIBLE);
        backbutton.setVisibility(ImageView.INVISIBLE);

        // Probes for DownloadManager only to log whether it exists; NoClassDefFoundError is thrown
        // where the class is absent, and startup continues either way.
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Log.i("JalneNoActivity", "DownloadManager available! " + downloadManager.toString());
        } catch (NoClassDefFoundError e1) {
            String lastErrorMsg = "DownloadManager not found, this app requires Android 2.3 or above!";
            Log.e("JalneNoActivity", lastErrorMsg);
        }

        // Opened with a pass URI: hide the list and clear passid so the pass is stored without a
        // server id.
        if (uri != null) {
            list.setVisibility(ListView.INVISIBLE);
            backbutton.setVisibility(ImageView.VISIBLE);
            JalneNoServices.passid = null;
            loadPassView(uri);
        }

        String NotifPassSerialNo = intent.getStringExtra("NotifPassSerialNo");
        String NotifPassUrl = intent.getStringExtra("NotifPassUrl");
        Log.i("JalneNoActivity", "Pass Serial No:  " + NotifPassSerialNo + " URL: " + NotifPassUrl);
        if (NotifPassSerialNo != null && NotifPassUrl != null && isPlainFileName(NotifPassSerialNo)) {
            String uriString = "file://" + JalneNoServices.getRootDirectory() + NotifPassSerialNo + ".pkpass";
            Uri uriGCM = Uri.parse(uriString);
            resetTabs();
            // Drops any embedded screen so the pass replaces it instead of stacking on it.
            if (wd != null) {
                mainframe.removeView(wd);
                wd = null;
            }
            JalneNoServices.passid = null;
            loadPassView(uriGCM);
            list.setVisibility(ListView.INVISIBLE);
            backbutton.setVisibility(ImageView.VISIBLE);
        }

        list.setTextFilterEnabled(true);
        list.setClickable(true);

        // Opens the system list of downloads.
        downloadbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDownloadFiles();
            }
        });

        // Toggles the embedded screen between the back of the card (backIntent) and the front
        // (intent). frontOfCard records which side is showing and starts as true for each pass
        // processed, so the first tap shows the back.
        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (frontOfCard) {
                    LocalActivityManager mgr = getLocalActivityManager();
                    Window w = mgr.startActivity("unique_per_activity_string",
                            backIntent);
                    if (wd != null) {
                        mainframe.removeView(wd);
                    }
                    wd = w != null ? w.getDecorView() : null;
                    if (wd != null) {
                        mainframe.addView(wd);
                        // The 30-pixel top padding is applied on every path that embeds a screen.
                        mainframe.setPadding(0, 30, 0, 0);
                    }
                    frontOfCard = false;
                } else {
                    LocalActivityManager mgr = getLocalActivityManager();
                    Window w = mgr.startActivity("unique_per_activity_string",
                            intent);
                    if (wd != null) {
                        mainframe.removeView(wd);
                    }
                    wd = w != null ? w.getDecorView() : null;
                    if (wd != null) {
                        mainframe.addView(wd);
                        mainframe.setPadding(0, 30, 0, 0);
                    }
                    frontOfCard = true;
                }
            }
        });

        // The touch listener records the gesture so the click handler can ask swipeDetected()
        // whether to delete or open the row.
        final SwipeDetector swipeDetector = new SwipeDetector();

        list.setOnTouchListener(swipeDetector);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adaptview, View clickedview, int position, long id) {
                if (swipeDetector.swipeDetected()) {
                    // Kept in a field because the Yes handler runs later and reads the row from
                    // there.
                    sfile = data.get(position);
                    // Built before the dialog, with the same root-plus-serial naming that
                    // processPassNoOpen uses for stored copies.
                    final String spassFile = "file://" + JalneNoServices.getRootDirectory() + sfile.get("serialnumber") + ".pkpass";
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(clickedview.getContext());

                    // set title
                    alertDialogBuilder.setTitle("Delete File");

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("Would you like to delete this pass?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // delete the pass and refresh the list
                                    String serialNo = sfile.get("serialnumber");
                                    // Only a successful database delete goes on to log the
                                    // deletion on the server, remove the file and refresh;
                                    // otherwise the list stays as it was.
                                    if (JalneNoServices.getDb().deleteOldPass(serialNo)) {
                                        ServerUtilities.deleteLog(getApplicationContext(), serialNo, regId);
                                        // The serial is joined onto the root directory, so one
                                        // with a path part is not used to delete a file.
                                        if (isPlainFileName(serialNo)) {
                                            JalneNoServices.delFile(spassFile);
                                        }
                                        // Reloads the current tab, so the deleted row disappears
                                        // even when the tab has other passes.
                                        data = JalneNoServices.getDb().getPassess(passcardtype);
                                        adapter.updateData(data);
                                        adapter.notifyDataSetChanged();
                                    }

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                } else {
                    if (wd == null) {
                        sfile = data.get(position);
                        JalneNoServices.passid = sfile.get("passid");
                        loadPassView(Uri.parse(sfile.get("filelocation")));
                        list.setVisibility(ListView.INVISIBLE);
                        backbutton.setVisibility(ImageView.VISIBLE);
                    }

                }
            }
        });

        // Each tab handler clears highlights, marks its own button, removes any embedded screen,
        // clears passid, loads its pass type and shows the list.
        travelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetTabs();
                travelButton.setBackgroundResource(R.drawable.tabselectback);
                if (wd != null) {
                    mainframe.removeView(wd);
                    wd = null;
                }
                JalneNoServices.passid = null;
                passcardtype = "boardingPass";
                data = JalneNoServices.getDb().getPassess(passcardtype);
                adapter.updateData(data);
                adapter.notifyDataSetChanged();
                list.setVisibility(ListView.VISIBLE);
                backbutton.setVisibility(ImageView.INVISIBLE);
                // With no passes of this type, the help screen is embedded and wd is set, so list
                // taps are ignored until Back removes it.
                if (data == null || data.size() == 0) {
                    loadHelp();
                }
            }
        });

        storeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetTabs();
                storeButton.setBackgroundResource(R.drawable.tabselectback);
                if (wd != null) {
                    mainframe.removeView(wd);
                    wd = null;
                }
                JalneNoServices.passid = null;
                passcardtype = "storeCard";
                data = JalneNoServices.getDb().getPassess(passcardtype);
                adapter.updateData(data);
                adapter.notifyDataSetChanged();
                list.setVisibility(ListView.VISIBLE);
                backbutton.setVisibility(ImageView.INVISIBLE);
                if (data == null || data.size() == 0) {
                    loadHelp();
                }
            }
        });

        loyaltyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetTabs();
                loyaltyButton.setBackgroundResource(R.drawable.tabselectback);
                if (wd != null) {
                    mainframe.removeView(wd);
                    wd = null;
                }
                JalneNoServices.passid = null;
                // The loyalty tab lists passes of type generic.
                passcardtype = "generic";
                data = JalneNoServices.getDb().getPassess(passcardtype);
                adapter.updateData(data);
                adapter.notifyDataSetChanged();
                list.setVisibility(ListView.VISIBLE);
                backbutton.setVisibility(ImageView.INVISIBLE);
                if (data == null || data.size() == 0) {
                    loadHelp();
                }
            }
        });

        couponButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetTabs();
                couponButton.setBackgroundResource(R.drawable.tabselectback);
                if (wd != null) {
                    mainframe.removeView(wd);
                    wd = null;
                }
                JalneNoServices.passid = null;
                passcardtype = "coupon";
                data = JalneNoServices.getDb().getPassess(passcardtype);
                adapter.updateData(data);
                adapter.notifyDataSetChanged();
                list.setVisibility(ListView.VISIBLE);
                backbutton.setVisibility(ImageView.INVISIBLE);
                if (data == null || data.size() == 0) {
                    loadHelp();
                }
            }
        });

        eventButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetTabs();
                eventButton.setBackgroundResource(R.drawable.tabselectback);
                if (wd != null) {
                    mainframe.removeView(wd);
                    wd = null;
                }
                JalneNoServices.passid = null;
                passcardtype = "eventTicket";
                data = JalneNoServices.getDb().getPassess(passcardtype);
                adapter.updateData(data);
                adapter.notifyDataSetChanged();
                list.setVisibility(ListView.VISIBLE);
                backbutton.setVisibility(ImageView.INVISIBLE);
                if (data == null || data.size() == 0) {
                    loadHelp();
                }
            }
        });


        // Help is shown on start only when the database holds no pass of any type.
        if (!JalneNoServices.getDb().hasPasses()) {
            loadHelp();
        }

    }


    /**
     * True only when the name has no directory part: ABC passes, while a/b fails because its file
     * name is b; null fails.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && new File(name).getName().equals(name);
    }

    /**
     * Opens the system downloads screen for the user to pick a pass file.
     */
    private void showDownloadFiles() {
        Intent i = new Intent();
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(i);
    }

    private void closeApplication() {
        System.out.println("closeApplication ");
        finish();
    }


    /**
     * Looks up the media store's DATA column for a content: URI and returns the first row's value.
     * With no row the cursor cannot be read and an exception is thrown, which the caller's handler
     * turns into the error toast.
     */
    public String getRealPathFromURI(Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, // Which columns to return
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null); // Order-by clause
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Reads title, URI, media type, size and local URI of the finished download, looked up by its
     * id, into a Bundle, then opens the downloaded pass.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only completion broadcasts are handled; the download is looked up by the id in the
            // broadcast.
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long download_id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(download_id);
                Cursor c = mDManager.query(query);

                // If no row matches the id, nothing happens and the progress dialog stays up.
                if (c.moveToFirst()) {
                    Bundle d = new Bundle();
                    d.putString("title", c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                    d.putString("uri", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
                    d.putString("media_type", c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                    d.putString("total_size", c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    d.putString("local_image_uri", c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    // The finished download's local URI is handed back to loadPassView, whose
                    // local branch handles both content: and file: schemes.
                    mProgressDialog.dismiss();
                    loadPassView(Uri.parse(d.getString("local_image_uri")));
                }
            }
        }
    }

    /**
     * content: and file: URIs are read locally and opened. Any other scheme is handed to
     * DownloadManager, and the returned id is kept in enqueue; DownloadCompleteReceiver opens the
     * file when it is done. Any exception shows a toast and returns to the list.
     */
    private void loadPassView(Uri uri) {
        // Nothing happens for a null URI; any exception thrown on this thread shows a toast and
        // brings back the list.
        try {
            if (uri != null) {
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setMessage("Opening Pass...");
                    mProgressDialog.show();
                    // The thread only posts the work to the UI thread, so processPass and its view
                    // changes run there; sleep is the static Thread.sleep and pauses the UI thread
                    // 10 ms first.
                    Thread t = new Thread() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        sleep(10);
                                        processPass(uri);
                                    } catch (Exception e) {
                                        // A failed parse or copy brings the list back and shows a
                                        // short toast.
                                        e.printStackTrace();
                                        list.setVisibility(ListView.VISIBLE);
                                        backbutton.setVisibility(ImageView.INVISIBLE);
                                        Context context = getApplicationContext();
                                        CharSequence text = "Error loading pass";
                                        int duration = Toast.LENGTH_SHORT;

                                        Toast toast = Toast.makeText(context, text, duration);
                                        toast.show();
                                    }
                                }
                            });
                            // Called on the worker thread just after posting, not after the posted
                            // work finishes.
                            mProgressDialog.dismiss();
                        }
                    };
                    t.start();
                } else {
                    // Any other scheme, such as http:, is queued for download, with a new
                    // completion receiver registered for it.
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setMessage("Downloading Pass...");
                    mProgressDialog.show();
                    dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                    DownloadManager.Request request = new DownloadManager.Request(
                            uri);
                    enqueue = dm.enqueue(request);
                    mDManager = dm;
                    mReceiver = new DownloadCompleteReceiver();
                    registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Context context = getApplicationContext();
            CharSequence text = "Error downloading pass";
            int duration = Toast.LENGTH_SHORT;
            list.setVisibility(ListView.VISIBLE);
            backbutton.setVisibility(ImageView.INVISIBLE);
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    /**
     * Stores a local pass with server id sid without embedding it, then reloads the current tab.
     * The sync tasks call it from their background threads, and the work is posted to the UI
     * thread; URIs of other schemes are ignored.
     */
    private void loadPassViewNoMessage(Uri uri, String sid) {
        try {
            if (uri != null) {
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {

                    Thread t = new Thread() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        sleep(10);
                                        processPassNoOpen(uri, sid);
                                        data = JalneNoServices.getDb().getPassess(passcardtype);
                                        adapter.updateData(data);
                                        adapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Context context = getApplicationContext();
                                        CharSequence text = "Error loading pass";
                                        int duration = Toast.LENGTH_SHORT;

                                        Toast toast = Toast.makeText(context, text, duration);
                                        toast.show();
                                    }
                                }
                            });
                        }
                    };
                    t.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Embeds the help screen in place of any current screen and makes it the intent the back
     * button would restore.
     */
    private void loadHelp() {
        LocalActivityManager mgr = getLocalActivityManager();
        intent = new Intent().setClass(this, HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window w = mgr.startActivity("unique_per_activity_string",
                intent);
        if (wd != null) {
            mainframe.removeView(wd);
        }
        wd = w != null ? w.getDecorView() : null;
        if (wd != null) {
            mainframe.addView(wd);
            mainframe.setPadding(0, 30, 0, 0);
        }
    }

    /**
     * Parses the pass, checks its serial number, copies it to its stored location and replaces its
     * database row; it embeds nothing.
     */
    private void processPassNoOpen(Uri uri, String sid) throws Exception {

        // Format of the date saved with the pass as the day it was added.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date date = new Date();

        // A content: URI names no file; the media store gives the file's path.
        String path = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? getRealPathFromURI(uri) : uri.getPath();
        JalneNoServices.loadPKPass(path);
        // loadPKPass fills the static JalneNoServices fields read below. A serial number with a
        // path part stops processing before anything is copied or stored.
        if (!isPlainFileName(JalneNoServices.serialnumber)) {
            throw new Exception("Invalid pass serial number");
        }
        // Stored copies live at root directory plus serial number plus .pkpass.
        final String spassFile = "file://" + JalneNoServices.getRootDirectory() + JalneNoServices.serialnumber + ".pkpass";
        String uriString = "file://" + JalneNoServices.filelocation;
        // A file opened from elsewhere is copied there and filelocation is updated, so the
        // database row always points at the root copy; a file already there is not copied. For
        // example, a synced pass7.pkpass with serial S1 is copied to <root>S1.pkpass.
        if (!uriString.equals(spassFile)) {
            JalneNoServices.copy(path, spassFile);
            JalneNoServices.filelocation = Uri.parse(spassFile).getPath();
            uriString = spassFile;
        }
        // Clears the tab highlights; processPass marks the one matching the pass.
        resetTabs();

        // Deleting by serial before adding keeps one row per serial, so reopening or refreshing a
        // pass replaces it.
        JalneNoServices.getDb().deleteOldPass(JalneNoServices.serialnumber);
        JalneNoServices.getDb().addPass(JalneNoServices.passtype, JalneNoServices.description, sdf.format(date), JalneNoServices.organization, JalneNoServices.serialnumber, uriString, JalneNoServices.strPassJSON, sid);
    }

    /**
     * Stores the pass, registers it for push updates, then embeds the screen for its type.
     */
    private void processPass(Uri uri) throws Exception {
        LocalActivityManager mgr = getLocalActivityManager();
        // A stored server pass keeps its server id (passid); a pass opened from a file has none.
        processPassNoOpen(uri, JalneNoServices.passid);

        // passTypeIdentifier comes from the pass JSON parsed by loadPKPass and, with the serial
        // number, identifies the pass for push registration.
        String passTypeIdentifier = JalneNoServices.passcard_obj.get("passTypeIdentifier").toString();
        PassGCM GCM = new PassGCM(this);
        GCM.Registration(passTypeIdentifier, JalneNoServices.serialnumber);
        Log.i("-------", "Open pass and reg: " + passTypeIdentifier);

        // The screen and tab are picked by passtype, ignoring case; a type matching none embeds
        // nothing and leaves wd as it was.
        if (JalneNoServices.passtype.equalsIgnoreCase("storeCard")) {
            intent = new Intent().setClass(this, StorePassActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            storeButton.setBackgroundResource(R.drawable.tabselectback);
            Window w = mgr.startActivity("unique_per_activity_string", intent);
            if (wd != null) {
                mainframe.removeView(wd);
            }
            wd = w != null ? w.getDecorView() : null;
            if (wd != null) {
                mainframe.addView(wd);
                mainframe.setPadding(0, 30, 0, 0);
            }
        } else if (JalneNoServices.passtype.equalsIgnoreCase("coupon")) {
            intent = new Intent().setClass(this, CouponPassActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            couponButton.setBackgroundResource(R.drawable.tabselectback);
            Window w = mgr.startActivity("unique_per_activity_string", intent);
            if (wd != null) {
                mainframe.removeView(wd);
            }
            wd = w != null ? w.getDecorView() : null;
            if (wd != null) {
                mainframe.addView(wd);
                mainframe.setPadding(0, 30, 0, 0);
            }
        } else if (JalneNoServices.passtype.equalsIgnoreCase("generic")) {
            intent = new Intent().setClass(this, GenericPassActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loyaltyButton.setBackgroundResource(R.drawable.tabselectback);
            Window w = mgr.startActivity("unique_per_activity_string", intent);
            if (wd != null) {
                mainframe.removeView(wd);
            }
            wd = w != null ? w.getDecorView() : null;
            if (wd != null) {
                mainframe.addView(wd);
                mainframe.setPadding(0, 30, 0, 0);
            }
        } else if (JalneNoServices.passtype.equalsIgnoreCase("eventTicket")) {
            intent = new Intent().setClass(this, EventPassActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            eventButton.setBackgroundResource(R.drawable.tabselectback);
            Window w = mgr.startActivity("unique_per_activity_string", intent);
            if (wd != null) {
                mainframe.removeView(wd);
            }
            wd = w != null ? w.getDecorView() : null;
            if (wd != null) {
                mainframe.addView(wd);
                mainframe.setPadding(0, 30, 0, 0);
            }
        } else if (JalneNoServices.passtype.equalsIgnoreCase("boardingPass")) {
            intent = new Intent().setClass(this, TravelPassActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            travelButton.setBackgroundResource(R.drawable.tabselectback);
            Window w = mgr.startActivity("unique_per_activity_string", intent);
            if (wd != null) {
                mainframe.removeView(wd);
            }
            wd = w != null ? w.getDecorView() : null;
            if (wd != null) {
                mainframe.addView(wd);
                mainframe.setPadding(0, 30, 0, 0);
            }
        }
        // The back screen is prepared for the back button, and frontOfCard is reset so the first
        // tap shows the back.
        backIntent = new Intent().setClass(this, BackPassActivity.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        frontOfCard = true;
    }

    /**
     * Both receivers are unregistered in one try block, so an error from the first skips the
     * second and is only logged.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Returns every tab button to the unselected background.
     */
    private void resetTabs() {
        storeButton.setBackgroundResource(R.drawable.tabback);
        loyaltyButton.setBackgroundResource(R.drawable.tabback);
        couponButton.setBackgroundResource(R.drawable.tabback);
        eventButton.setBackgroundResource(R.drawable.tabback);
        travelButton.setBackgroundResource(R.drawable.tabback);
    }

    /**
     * Back first closes an embedded screen and shows the list again; only with nothing embedded
     * does the default handling run.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wd != null) {
            mainframe.removeView(wd);
            wd = null;
            list.setVisibility(ListView.VISIBLE);
            backbutton.setVisibility(ImageView.INVISIBLE);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Logs in, downloads every pass the server lists to the root directory as pass<id>.pkpass and
     * stores each through loadPassViewNoMessage. onPostExecute dismisses the dialog whatever the
     * result.
     */
    public class SynchTask extends AsyncTask<String, Integer, Boolean> {

        ProgressDialog mProgressDialog;
        Boolean oktogo = false;

        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(JalneNoActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading Passes...");
            mProgressDialog.show();
        }

        protected void onCancelled() {
        }

        protected Boolean doInBackground(final String... args) {
            String user;
            String pwd;

            Boolean oktogo = false;
            String sid;

            try {
                user = args[0];
                pwd = args[1];
                // login fills JalneNoServices.passdata; null means there is no pass list to sync.
                JalneNoServices.login(user, pwd);
                if (JalneNoServices.passdata == null) {
                    oktogo = false;
                } else {
                    JSONArray alist = JalneNoServices.passdata;
                    for (int i = 0; i < alist.length(); i++) {
                        sid = alist.getJSONObject(i).getString("id");
                        // The id becomes part of a file name, so ids with a path part are skipped;
                        // an id of 7 gives pass7.pkpass.
                        if (!isPlainFileName(sid)) {
                            continue;
                        }
                        // passid is overwritten on each pass and ends holding the last id.
                        JalneNoServices.passid = sid;
                        JalneNoServices.downloadFile(sid, "pass" + sid + ".pkpass");
                        String uriString = "file://" + JalneNoServices.getRootDirectory() + "pass" + sid + ".pkpass";
                        uri = Uri.parse(uriString);
                        // The parse and store run later on the UI thread, possibly after the loop
                        // has moved on, so sid is passed explicitly instead of being read from
                        // passid.
                        loadPassViewNoMessage(uri, sid);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return oktogo;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Boolean oktogo) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Same steps as SynchTask for the single server id in args[2]; the Refresh menu item runs it
     * with the current passid.
     */
    public class SynchPassTask extends AsyncTask<String, Integer, Boolean> {

        ProgressDialog mProgressDialog;
        Boolean oktogo = false;

        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(JalneNoActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Loading Passes...");
            mProgressDialog.show();

        }

        protected void onCancelled() {
        }

        protected Boolean doInBackground(final String... args) {
            String user;
            String pwd;

            Boolean oktogo = false;
            String sid = "";


            try {
                user = args[0];
                pwd = args[1];
                JalneNoServices.login(user, pwd);

                if (JalneNoServices.passdata == null) {
                    oktogo = false;
                } else {
                    // The id is read only after a successful login, and one with a path part is
                    // not downloaded.
                    sid = args[2];
                    if (isPlainFileName(sid)) {
                        JalneNoServices.downloadFile(sid, "pass" + sid + ".pkpass");
                        String uriString = "file://" + JalneNoServices.getRootDirectory() + "pass" + sid + ".pkpass";
                        uri = Uri.parse(uriString);
                        loadPassViewNoMessage(uri, sid);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return oktogo;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Boolean oktogo) {
            mProgressDialog.dismiss();

        }

    }


}
