/*
 * Drives GCMIntentService with intents the way GCM would, then checks each event: a push naming a
 * stored pass downloads the new version from the test server, stores it, reports the update and
 * posts a notification; tapping that notification opens the updated pass; registration,
 * unregistration, deleted messages and errors reach their handlers; and the push popup shows its
 * message. deliver waits until the service stops itself, so every check runs after the intent is
 * fully handled.
 */
package com.jalneno;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.jalneno.gcm.CommonUtilities;
import com.jalneno.services.JalneNoServices;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import static com.jalneno.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

	/** Starts GCMIntentService with an intent, as GCM does, and waits until it is done. */
	static void deliver(Intent intent) {
		// create followed by startCommand starts the service like the system does; the wait ends
		// when the service calls stopSelf.
		ServiceController<GCMIntentService> controller = Robolectric.buildService(GCMIntentService.class, intent).create();
		controller.startCommand(0, 1);
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static boolean logged(String tag, String start) {
		// True if any log line under the tag starts with the given text.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
	}

	/** Stores pass P1, puts its new version on the server and pushes it. */
	static Notification pushUpdateOfAStoredPass() throws Exception {
		// The old version is stored first so the push finds a row for P1.
		open(pkpass(localFile("p1.pkpass"), passJson("storeCard", "P1")));
		JSONObject v2 = passJson("storeCard", "P1").put("description", "Card v2");
		v2.getJSONObject("storeCard").getJSONArray("primaryFields").getJSONObject(0).put("value", "Ann Jones");
		// The new version goes in the server's passes folder under the serial name, which the push
		// URL below points to.
		pkpass(new File(SERVER_PASSES, "P1.pkpass"), v2);

		deliver(new Intent().putExtra("serialNo", "P1")
				.putExtra("URL", System.getProperty("jalneno.api.url") + "/passes/P1.pkpass"));
		// Waits for both the new name in the database and the server's record of an update for P1.
		waitFor(() -> "Card v2".equals(JalneNoServices.getDb().getPass("P1").get(0).get("passname"))
				&& SERVER.updates.stream().anyMatch(u -> u.endsWith(" P1")));
		return shadowOf(notifications()).getAllNotifications().get(0);
	}

	@Test
	public void aPushForAStoredPassStoresTheNewVersionTellsTheServerAndNotifies() throws Exception {
		Notification notification = pushUpdateOfAStoredPass();

		// The update replaces the row, so there is still exactly one for P1.
		assertEquals(1, JalneNoServices.getDb().getPass("P1").size());
		assertEquals("Example Org", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("storeCard pass P1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A push for an unknown serial is ignored: no second notification and no server request
		// naming it.
		deliver(new Intent().putExtra("serialNo", "NOPE").putExtra("URL", System.getProperty("jalneno.api.url") + "/passes/NOPE.pkpass"));
		assertEquals(1, shadowOf(notifications()).size());
		assertTrue(SERVER.requests.stream().noneMatch(r -> r.contains("NOPE")));
	}

	@Test
	public void tappingTheNotificationOpensTheUpdatedPass() throws Exception {
		// The notification's pending intent carries the serial under NotifPassSerialNo.
		Intent tap = shadowOf(pushUpdateOfAStoredPass().contentIntent).getSavedIntent();
		assertEquals("P1", tap.getStringExtra("NotifPassSerialNo"));

		JalneNoActivity activity = Robolectric.buildActivity(JalneNoActivity.class, tap).setup().get();
		waitFor(() -> embedded(activity) instanceof StorePassActivity);
		assertTrue(texts(activity.wd).contains("Ann Jones"));
	}

	@Test
	public void theOtherGcmEventsReachTheirHandlers() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		launch();
		String regId = GCMRegistrar.getRegistrationId(app);
		// launch starts a service for registration; delivering that intent runs the registration
		// handler, which logs the id GCMRegistrar holds.
		deliver(shadowOf(app).getNextStartedService());
		assertTrue(logged("GCMIntentService2", "Device registered: regId = " + regId));

		GCMRegistrar.setRegisteredOnServer(app, true);
		deliver(new Intent().putExtra("unregistered", regId));
		// Unregistering clears the onServer flag; the default of true means a missing key would
		// also fail.
		assertFalse(app.getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", true));
		waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// The wake lock taken for the event must be released by the time the service is done.
		assertFalse(first.isHeld());

		deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		// Each event takes its own wake lock, so a new one replaces the first.
		waitFor(() -> ShadowPowerManager.getLatestWakeLock() != first);
		// The last DISPLAY_MESSAGE_ACTION broadcast carries the count of deleted messages.
		assertEquals("Delete: 3", shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(i.getAction()))
				.reduce((a, b) -> b).get().getStringExtra("message"));

		deliver(new Intent().putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(logged("GCMIntentService2", "Received error: SERVICE_NOT_AVAILABLE"));
	}

	@Test
	public void thePushPopupShowsTheMessageAndNotNowClosesIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationPopupActivity.class)
				.putExtra("pushmessage", "Your gate changed").putExtra("lead_type", "pass").putExtra("lead_id", "7");
		NotificationPopupActivity popup = Robolectric.buildActivity(NotificationPopupActivity.class, intent).setup().get();

		assertEquals("Your gate changed", ((TextView) popup.findViewById(R.id.message)).getText().toString());
		popup.findViewById(R.id.notnowButton).performClick();
		// Not now only closes the popup by finishing it.
		assertTrue(popup.isFinishing());
	}
}
