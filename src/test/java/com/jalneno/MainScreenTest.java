/*
 * Checks the main screen of JalneNoActivity: the five tab buttons, the pass list filtered by the
 * selected tab, the embedded help screen shown when a tab has no passes, and the back key. Each
 * test starts the activity through launch from AppTestBase and reaches the database through
 * JalneNoServices.getDb, so a pass added during a test appears after the next tab click. The two
 * static helpers are also used by PassTest to check which tab is highlighted.
 */
package com.jalneno;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.jalneno.services.DatabaseHandler;
import com.jalneno.services.JalneNoServices;

import org.junit.Test;

import static com.jalneno.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTestBase {

	/**
	 * Compares constant states rather than drawable objects, since each getDrawable call returns a
	 * new drawable that can still share the tabselectback state.
	 */
	static boolean highlighted(Button tab) {
		return tab.getBackground().getConstantState()
				== tab.getResources().getDrawable(R.drawable.tabselectback).getConstantState();
	}

	/**
	 * Passes only when the tab with tabId is highlighted and all four others are not, so a
	 * highlight left on a previous tab also fails.
	 */
	static void assertOnlyHighlighted(JalneNoActivity activity, int tabId) {
		for (int id : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5}) {
			assertEquals(id == tabId, highlighted((Button) activity.findViewById(id)));
		}
	}

	@Test
	public void startShowsStoreTabAnEmptyListAndHelp() {
		JalneNoActivity activity = launch();

		// All tabs share one parent, so texts on that parent gives their labels in layout order.
		assertEquals("[Store, Loyalty, Coupons, Events, Travel]", texts((View) activity.findViewById(R.id.button1).getParent()).toString());
		assertOnlyHighlighted(activity, R.id.button1);
		ListView list = (ListView) activity.findViewById(R.id.passlist);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(0, list.getAdapter().getCount());
		// With an empty list the help screen is embedded, and activity.wd is where its text is
		// read from.
		assertTrue(embedded(activity) instanceof HelpActivity);
		assertTrue(texts(activity.wd).get(0).startsWith("No passes here yet."));
	}

	@Test
	public void eachTabHighlightsItselfAndListsItsType() {
		JalneNoActivity activity = launch();
		// Only one coupon is stored, so the coupon tab must list one row and every other tab none.
		JalneNoServices.getDb().addPass("coupon", "Ten off", "01-01-2026", "Shop", "C1", "file:///x", "{}", null);
		String[] types = {"generic", "coupon", "eventTicket", "boardingPass", "storeCard"};
		// ids pairs with types by index; button1 comes last and switches back to storeCard.
		int[] ids = {R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button1};
		ListView list = (ListView) activity.findViewById(R.id.passlist);

		for (int i = 0; i < ids.length; i++) {
			activity.findViewById(ids[i]).performClick();
			assertOnlyHighlighted(activity, ids[i]);
			assertEquals(types[i], activity.passcardtype);
			boolean coupons = types[i].equals("coupon");
			assertEquals(coupons ? 1 : 0, list.getAdapter().getCount());
			if (coupons) {
				// A tab with passes shows no embedded screen, so wd is null.
				assertNull(activity.wd);
				// The list is measured and laid out by hand; without a layout it has no child
				// views and getChildAt(0) would return nothing.
				list.measure(400, 600);
				list.layout(0, 0, 400, 600);
				assertEquals("[Ten off, Shop]", texts(list.getChildAt(0)).toString());
			} else {
				assertTrue(embedded(activity) instanceof HelpActivity);
			}
		}
	}

	@Test
	public void updatingAStoredPassChangesOnlyItsRow() {
		launch();
		DatabaseHandler db = JalneNoServices.getDb();
		db.addPass("coupon", "Ten off", "01-01-2026", "Shop", "C1", "file:///c1", "{}", null);
		db.addPass("coupon", "Five off", "01-01-2026", "Shop", "C2", "file:///c2", "{}", null);
		// The id comes from the C1 row, so only that row should change while C2 keeps its old
		// name.
		db.updatePass(db.getPass("C1").get(0).get("id"), "coupon", "Twelve off", "02-01-2026", "Shop", "C1", "file:///c1", "{}", null);

		assertEquals("Twelve off", db.getPass("C1").get(0).get("passname"));
		assertEquals("Five off", db.getPass("C2").get(0).get("passname"));
	}

	@Test
	public void backKeyClosesTheEmbeddedScreen() {
		JalneNoActivity activity = launch();
		assertNotNull(activity.wd);

		// onKeyDown must report the back key as handled by closing the embedded screen, and the
		// activity must not finish.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(activity.wd);
		// The embedded view is removed, not hidden: mainframe holds only the pass list, at index
		// 0.
		assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.mainframe)).indexOfChild(activity.findViewById(R.id.passlist)));
		assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.mainframe)).getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.passlist).getVisibility());
		assertFalse(activity.isFinishing());
	}
}
