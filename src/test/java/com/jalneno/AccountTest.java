package com.jalneno;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.jalneno.services.JalneNoServices;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

	static List<String> menu(JalneNoActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/** Chooses a menu item and returns the screen it starts. */
	static <T extends android.app.Activity> T choose(JalneNoActivity activity, int item, Class<T> screen) {
		activity.onOptionsItemSelected(new RoboMenuItem(item));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	static LoginActivity submitLogin(JalneNoActivity activity, String email, String password) {
		LoginActivity login = choose(activity, 0, LoginActivity.class);
		((EditText) login.findViewById(R.id.loginEmail)).setText(email);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		ShadowToast.reset();
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return login;
	}

	/** The account holds a store card (id 101) and an event ticket (id 102). */
	static void serverHolds(String version) throws Exception {
		pkpass(new File(SERVER_PASSES, "101.pkpass"), passJson("storeCard", "R1").put("description", "Card " + version));
		pkpass(new File(SERVER_PASSES, "102.pkpass"), passJson("eventTicket", "R2"));
	}

	/** Logs in and retrieves the account's passes, as the user does from the menu. */
	static JalneNoActivity loggedInWithPasses() throws Exception {
		serverHolds("v1");
		LoginActivity login = submitLogin(launch(), USER, PASSWORD);
		JalneNoActivity main = Robolectric.buildActivity(JalneNoActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(3));
		waitFor(() -> JalneNoServices.getDb().getPass("R1").size() == 1 && JalneNoServices.getDb().getPass("R2").size() == 1);
		return main;
	}

	/** Opens the stored store card from its tab. */
	static void showStoreCard(JalneNoActivity main) {
		main.findViewById(R.id.button1).performClick();
		((ListView) main.findViewById(R.id.passlist)).performItemClick(null, 0, 0);
		waitFor(() -> main.wd != null && embedded(main) instanceof StorePassActivity);
	}

	@Test
	public void theMenuFollowsTheLoginAndTheShownServerPass() throws Exception {
		assertEquals("[Login to JalneNo]", menu(launch()).toString());

		JalneNoActivity main = loggedInWithPasses();
		main.findViewById(R.id.button1).performClick();
		assertEquals("[Retreive JalneNo Passes]", menu(main).toString());

		for (int i = 0; i < 2; i++) {
			showStoreCard(main);
			assertEquals("[Share this pass, Refresh this pass]", menu(main).toString());
			main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		}
		assertEquals("101", JalneNoServices.getDb().getPass("R1").get(0).get("passid"));
	}

	@Test
	public void theRightPasswordGoesOnToTheMainScreenLoggedIn() {
		LoginActivity login = submitLogin(launch(), USER, PASSWORD);

		assertTrue(login.isFinishing());
		assertEquals(JalneNoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(JalneNoServices.loggedin);
		assertEquals(USER, JalneNoServices.getDb().getUser().get(0).get("email"));
		assertNotEquals(PASSWORD, JalneNoServices.getDb().getUser().get(0).get("password"));
	}

	@Test
	public void aLoginGoesOnFromTheShownScreenWhenTheDeviceTurnsMeanwhile() {
		JalneNoActivity main = launch();
		main.onOptionsItemSelected(new RoboMenuItem(0));
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		((EditText) controller.get().findViewById(R.id.loginEmail)).setText(USER);
		((EditText) controller.get().findViewById(R.id.loginPassword)).setText(PASSWORD);
		ShadowToast.reset();
		controller.get().findViewById(R.id.btnLogin).performClick();
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		waitFor(() -> ShadowToast.getLatestToast() != null);

		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldShowsTheServersMessageAndStays() {
		String[][] tries = {{USER, "guess", "Incorrect email or password"}, {USER, "", "Please enter your email and password"}};
		for (String[] t : tries) {
			LoginActivity login = submitLogin(launch(), t[0], t[1]);

			assertEquals(t[2], ShadowToast.getTextOfLatestToast());
			assertFalse(login.isFinishing());
			assertFalse(JalneNoServices.loggedin);
			assertNull(JalneNoServices.passdata);
		}
	}

	@Test
	public void retrieveStoresEveryPassOfTheAccountUnderItsServerId() throws Exception {
		JalneNoActivity main = loggedInWithPasses();

		assertEquals("101", JalneNoServices.getDb().getPass("R1").get(0).get("passid"));
		assertEquals("102", JalneNoServices.getDb().getPass("R2").get(0).get("passid"));
		assertTrue(new File(JalneNoServices.getRootDirectory() + "R2.pkpass").isFile());
		main.findViewById(R.id.button4).performClick();
		assertEquals(1, ((ListView) main.findViewById(R.id.passlist)).getAdapter().getCount());
	}

	@Test
	public void refreshDownloadsTheShownPassAgainAndReplacesItsRow() throws Exception {
		JalneNoActivity main = loggedInWithPasses();
		showStoreCard(main);
		serverHolds("v2");
		SERVER.requests.clear();

		main.onOptionsItemSelected(new RoboMenuItem(2));
		waitFor(() -> "Card v2".equals(JalneNoServices.getDb().getPass("R1").get(0).get("passname")));

		assertEquals(1, JalneNoServices.getDb().getPass("R1").size());
		assertEquals("101", JalneNoServices.getDb().getPass("R1").get(0).get("passid"));
		assertTrue(SERVER.requests.stream().anyMatch(r -> r.startsWith("/api/pass?") && r.endsWith("id=101")));
	}

	@Test
	public void shareAsksTheServerToEmailTheShownPass() throws Exception {
		JalneNoActivity main = loggedInWithPasses();
		showStoreCard(main);
		EmailFriendActivity share = choose(main, 1, EmailFriendActivity.class);
		EditText address = (EditText) share.findViewById(R.id.loginEmail);
		assertEquals(USER, address.getText().toString());

		String[][] tries = {{"nobody", "Please enter a valid email address"}, {"bob@example.com", "Your pass was emailed!"}};
		for (String[] t : tries) {
			address.setText(t[0]);
			ShadowToast.reset();
			share.findViewById(R.id.btnLogin).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(t[1], ShadowToast.getTextOfLatestToast());
		}
		File[] sent = SERVER_MAIL.listFiles((dir, name) -> name.endsWith("-101.txt"));
		assertEquals(1, sent.length);
		assertEquals("To: bob@example.com\nPass: 101\n", new String(Files.readAllBytes(sent[0].toPath()), "UTF-8"));
	}
}
