/*
 * Exercises the full path of a pkpass file: opening it from a file, a content URI or a downloaded
 * web link, storing a copy and a database row, registering with the test server, picking the
 * screen class for its style, drawing its barcode, flipping to the back fields, reopening from the
 * list, deleting by swipe and rejecting damaged files. STYLES, SCREENS and TABS are parallel
 * arrays, so index i gives a style, the screen that shows it and the tab that lists it. Loading
 * runs in the background, so tests wait with waitFor before checking; draw and darkPixels turn a
 * barcode view into a count of black pixels.
 */
package com.jalneno;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalneno.services.AndroidBarcodeView;
import com.jalneno.services.JalneNoServices;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static com.jalneno.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PassTest extends AppTestBase {

	static final String[] STYLES = {"storeCard", "coupon", "generic", "eventTicket", "boardingPass"};
	static final Class<?>[] SCREENS = {StorePassActivity.class, CouponPassActivity.class, GenericPassActivity.class,
			EventPassActivity.class, TravelPassActivity.class};
	static final int[] TABS = {R.id.button1, R.id.button3, R.id.button2, R.id.button4, R.id.button5};

	/** Draws a view into a bitmap of its own size after laying it out at the given width. */
	static Bitmap draw(View view, int width) {
		// Width is exact and height fixed at 200, so the drawn size doesn't depend on the view's
		// own wishes.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// The bitmap takes the laid-out size, so layout must come first; createBitmap throws on a
		// zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static int darkPixels(Bitmap bitmap) {
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// Only fully opaque black counts, so grey edge pixels don't inflate the number.
				n += bitmap.getPixel(x, y) == Color.BLACK ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void openingAPassStoresCopiesRegistersAndShowsItInItsStyle() throws Exception {
		for (int i = 0; i < STYLES.length; i++) {
			String serial = "S" + i;
			// All four images are included so that the image views of every style have something
			// to show.
			File file = pkpass(localFile("download" + i + ".pkpass"), passJson(STYLES[i], serial),
					"logo.png", "strip.png", "thumbnail.png", "background.png");
			JalneNoActivity activity = open(file);

			assertEquals(1, JalneNoServices.getDb().getPass(serial).size());
			assertEquals(STYLES[i], JalneNoServices.getDb().getPass(serial).get(0).get("passtype"));
			File copy = new File(JalneNoServices.getRootDirectory() + serial + ".pkpass");
			// The copy is named by serial in the root directory and must equal the opened file
			// byte for byte.
			assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
			assertEquals("file://" + copy.getPath(), JalneNoServices.getDb().getPass(serial).get(0).get("filelocation"));
			MainScreenTest.assertOnlyHighlighted(activity, TABS[i]);
			String passType = "pass.com.example." + STYLES[i];
			// Registration with the server happens in the background, so the test waits until the
			// server records this pass type.
			waitFor(() -> SERVER.registrations.containsValue(passType));

			assertEquals(SCREENS[i], embedded(activity).getClass());
			List<String> texts = texts(activity.wd);
			for (String shown : new String[]{"Example " + STYLES[i], "Points", "120", "Member", "Ann Smith",
					"Level", "Gold", "Since", "2012", "alt " + serial}) {
				assertTrue(STYLES[i] + " shows " + shown + " in " + texts, texts.contains(shown));
			}
			TextView level = (TextView) activity.wd.findViewById(R.id.secFieldValue0);
			// The first secondary field shows its value in white and its label in rgb(200, 200,
			// 0).
			assertEquals(Color.WHITE, level.getCurrentTextColor());
			assertEquals(Color.rgb(200, 200, 0), ((TextView) activity.wd.findViewById(R.id.secFieldName0)).getCurrentTextColor());
			assertEquals(View.GONE, activity.wd.findViewById(R.id.sec1).getVisibility());
			// AndroidBarcodeView keeps the last barcode message in a static field, which is read
			// directly here.
			assertEquals("CODE-" + serial, com.jalneno.services.AndroidBarcodeView.barcodeData);
			// Over 100 black pixels at a width of 300 shows that bars were actually drawn.
			assertTrue(darkPixels(draw(activity.wd.findViewById(R.id.androidBarcodeView1), 300)) > 100);

			ImageView thumbnail = (ImageView) activity.wd.findViewById(R.id.thumbnail);
			if (STYLES[i].equals("eventTicket")) {
				Bitmap blurred = ((BitmapDrawable) ((ImageView) activity.wd.findViewById(R.id.background)).getDrawable()).getBitmap();
				// In the blurred background, rows 2 and 57 must have a low byte strictly between
				// 40 and 215, neither near black nor near white.
				for (int y : new int[]{2, 57}) {
					int grey = blurred.getPixel(4, y) & 0xff;
					assertTrue("blurred: " + grey, grey > 40 && grey < 215);
				}
			} else if (STYLES[i].equals("boardingPass")) {
				assertTrue(texts.contains("OSL"));
				// Boarding passes show the air transit icon as thumbnail, compared pixel by pixel
				// with sameAs.
				assertTrue(((BitmapDrawable) activity.getResources().getDrawable(R.drawable.pktransittypeair)).getBitmap()
						.sameAs(((BitmapDrawable) thumbnail.getDrawable()).getBitmap()));
			} else if (!STYLES[i].equals("generic")) {
				assertEquals(View.VISIBLE, activity.wd.findViewById(R.id.strip).getVisibility());
			}
		}
	}

	@Test
	public void eachPassShowsOnlyItsOwnBarcode() throws Exception {
		for (int i = 0; i < STYLES.length; i++) {
			// A pass with the default barcode is opened first, so each later pass must replace the
			// static barcode data rather than inherit it.
			open(pkpass(localFile("qr.pkpass"), passJson(STYLES[i], "Q" + i)));
			JSONObject noAltText = passJson(STYLES[i], "N" + i)
					.put("barcode", new JSONObject().put("format", "PKBarcodeFormatPDF417").put("message", "ONLY-" + i));
			open(pkpass(localFile("noalt.pkpass"), noAltText));
			assertEquals("ONLY-" + i, AndroidBarcodeView.barcodeData);
			// barcodeID is expected to be 0 for this PDF417 barcode.
			assertEquals(0, AndroidBarcodeView.barcodeID);

			JSONObject aztec = passJson(STYLES[i], "A" + i)
					.put("barcode", new JSONObject().put("format", "PKBarcodeFormatAztec").put("message", "AZ-" + i));
			JalneNoActivity activity = open(pkpass(localFile("aztec.pkpass"), aztec));
			// An Aztec barcode draws nothing at all: zero black pixels.
			assertEquals(0, darkPixels(draw(activity.wd.findViewById(R.id.androidBarcodeView1), 300)));

			JSONObject none = passJson(STYLES[i], "X" + i);
			none.remove("barcode");
			open(pkpass(localFile("none.pkpass"), none));
			// With no barcode key the static data is reset to null instead of keeping the previous
			// message.
			assertNull(AndroidBarcodeView.barcodeData);
		}
	}

	/** The front shown again after a retrieve or a push loaded a pass of another style */
	@Test
	public void theFrontOfAPassShowsWithoutFieldsWhenTheLoadedPassLacksItsStyle() throws Exception {
		for (int i = 0; i < STYLES.length; i++) {
			JalneNoActivity activity = open(pkpass(localFile("front.pkpass"), passJson(STYLES[i], "F" + i)));
			// (i + 1) % STYLES.length picks the next style; for the last index, 4, it wraps to 0,
			// storeCard.
			String other = STYLES[(i + 1) % STYLES.length];
			// Loading the other pass replaces the current pass without changing the screen.
			JalneNoServices.loadPKPass(pkpass(localFile("other.pkpass"), passJson(other, "O" + i)).getPath());
			activity.findViewById(R.id.backbutton).performClick();
			// Two clicks go to the back and then to the front again, which rebuilds the front from
			// the newly loaded pass.
			activity.findViewById(R.id.backbutton).performClick();

			// The screen class still matches the first style, while the text comes from the other
			// pass, which has no fields under that style key, so "Points" is absent.
			assertEquals(SCREENS[i], embedded(activity).getClass());
			assertTrue(texts(activity.wd).contains("Example " + other));
			assertFalse(texts(activity.wd).contains("Points"));
		}
	}

	/** The system's media store: gives the file path of a content: URI. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Set by a test before the activity starts; every query returns it.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Whatever the arguments, the result is one row whose _data column holds path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
			cursor.addRow(new Object[]{path});
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aContentUriFromTheMediaStoreIsOpened() throws Exception {
		MediaStoreProvider.path = pkpass(localFile("mail.pkpass"), passJson("coupon", "M1"), "logo.png").getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		JalneNoServices.passid = "99"; // left by a server pass shown before
		JalneNoActivity activity = Robolectric.buildActivity(JalneNoActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/file/12"))).setup().get();
		// The pass is read in the background; wait until it is both embedded and stored.
		waitFor(() -> activity.wd != null && JalneNoServices.getDb().hasPasses());

		assertEquals(CouponPassActivity.class, embedded(activity).getClass());
		assertTrue(new File(JalneNoServices.getRootDirectory() + "M1.pkpass").isFile());
		// The leftover passid must not be stored with a pass opened from a file.
		assertNull(JalneNoServices.getDb().getPass("M1").get(0).get("passid"));
	}

	@Test
	public void theBackButtonFlipsToTheBackFieldsAndToTheFront() throws Exception {
		JSONObject pass = passJson("storeCard", "B1");
		// An extra back field with % and # checks that such characters reach the HTML as they are.
		pass.getJSONObject("storeCard").getJSONArray("backFields").put(field("deal", "Deal", "50% off #1"));
		JalneNoActivity activity = open(pkpass(localFile("a.pkpass"), pass));
		View flip = activity.findViewById(R.id.backbutton);
		assertEquals(View.VISIBLE, flip.getVisibility());

		flip.performClick();
		assertEquals(BackPassActivity.class, embedded(activity).getClass());
		// The back screen shows the back fields as HTML in a WebView; the shadow returns the data
		// last loaded into it.
		String html = shadowOf(((BackPassActivity) embedded(activity)).webView1).getLastLoadDataWithBaseURL().data;
		// The angle brackets in the Terms value appear escaped as HTML entities.
		assertTrue(html, html.contains("<h3>Terms</h3><font size=-2>Valid &lt;always&gt;</font>"));
		assertTrue(html, html.contains("<h3>Deal</h3><font size=-2>50% off #1</font>"));

		flip.performClick();
		assertEquals(StorePassActivity.class, embedded(activity).getClass());
		assertTrue(texts(activity.wd).contains("Ann Smith"));
	}

	@Test
	public void aStoredPassOpensFromItsTabAgainAndAgainAndStaysWhole() throws Exception {
		File file = pkpass(localFile("b.pkpass"), passJson("generic", "G1"), "logo.png");
		JalneNoActivity activity = open(file);
		File stored = new File(JalneNoServices.getRootDirectory() + "G1.pkpass");
		ListView list = (ListView) activity.findViewById(R.id.passlist);

		// Two rounds check that reopening a stored pass neither rewrites its file nor adds a row.
		for (int i = 0; i < 2; i++) {
			// Back closes the open pass so the tab list is shown again.
			activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
			activity.findViewById(R.id.button2).performClick();
			assertEquals(1, list.getAdapter().getCount());
			// Clicking row 0 opens the first pass; loading is asynchronous, so the test waits for
			// wd.
			list.performItemClick(null, 0, 0);
			waitFor(() -> activity.wd != null);
			assertEquals(GenericPassActivity.class, embedded(activity).getClass());
			assertTrue(texts(activity.wd).contains("Ann Smith"));
		}
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored.toPath()));
		assertEquals(1, JalneNoServices.getDb().getPass("G1").size());
	}

	/**
	 * Lays the list out at 400 by 600 so rows exist, drags 300 pixels to the right across the
	 * first row, then idles the main looper for a second so delayed handling runs.
	 */
	static void swipeFirstRow(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 600);
		long t = SystemClock.uptimeMillis();
		// y starts at 20, inside the first row, and drifts only 2 pixels, so the move is sideways.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 22, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 350, 22, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void aSwipeAsksAndYesDeletesRowFileAndServerRecordWhileNoKeepsAll() throws Exception {
		JalneNoActivity activity = open(pkpass(localFile("c.pkpass"), passJson("coupon", "D1")));
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		activity.findViewById(R.id.button3).performClick();
		ListView list = (ListView) activity.findViewById(R.id.passlist);
		File stored = new File(JalneNoServices.getRootDirectory() + "D1.pkpass");

		swipeFirstRow(list);
		// The swipe must ask for confirmation before deleting anything.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Would you like to delete this pass?", shadowOf(dialog).getMessage().toString());
		// No keeps the row and the stored file.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(stored.isFile());
		assertNull(activity.wd);

		swipeFirstRow(list);
		// Each swipe shows a new dialog rather than reusing the old one.
		assertTrue(ShadowDialog.getLatestDialog() != dialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(JalneNoServices.getDb().hasPasses());
		assertFalse(stored.exists());
		// The server is told about the deletion, with the serial, in the background.
		waitFor(() -> SERVER.requests.stream().anyMatch(r -> r.startsWith("/api/push.delete?") && r.contains("serialNo=D1")));

		// on the first screen, before any tab is tapped
		open(pkpass(localFile("s1.pkpass"), passJson("storeCard", "S1")));
		open(pkpass(localFile("s2.pkpass"), passJson("storeCard", "S2")));
		// A fresh main screen opens on the storeCard tab, so both stored cards are listed.
		ListView first = (ListView) launch().findViewById(R.id.passlist);
		swipeFirstRow(first);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Deleting the first of the two rows leaves the other one.
		assertEquals(1, first.getAdapter().getCount());
	}

	@Test
	public void aWebLinkGoesToDownloadManagerOpensWhenDownloadedAndTheDownloadsButtonOpensTheSystemList() throws Exception {
		Uri link = Uri.parse("https://passes.example.com/ticket.pkpass");
		JalneNoActivity activity = Robolectric.buildActivity(JalneNoActivity.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		DownloadManager dm = (DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		// The enqueue field holds the download id, and the request under it must carry the
		// original link.
		assertEquals(link, shadowOf(shadowOf(dm).getRequest(activity.enqueue)).getUri());
		ProgressDialog downloading = activity.mProgressDialog;
		// the system downloads the link to a file and tells the app
		shadowOf(dm).getRequest(activity.enqueue).setTitle("ticket.pkpass")
				.setDestinationUri(Uri.fromFile(pkpass(localFile("ticket.pkpass"), passJson("coupon", "W1"))));
		// The completion broadcast carries that same id so the activity handles this download.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.enqueue));
		waitFor(() -> embedded(activity) instanceof CouponPassActivity);
		// The progress dialog captured before the download is closed once the pass is shown.
		assertFalse(downloading.isShowing());

		activity.findViewById(R.id.downloadbutton).performClick();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The manifest registers PassbookReceiver for download completion broadcasts.
		assertEquals(PassbookReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryBroadcastReceivers(done, 0).get(0).activityInfo.name);
		new PassbookReceiver().onReceive(activity, done);
		// Called directly, the receiver logs that the download is done.
		assertTrue(ShadowLog.getLogsForTag("PassbookReciever").get(0).msg.equals("Download done"));
	}

	@Test
	public void aDamagedFileShowsAnErrorAndStoresNothing() throws Exception {
		File notAZip = localFile("bad.pkpass");
		Files.write(notAZip.toPath(), "not a zip".getBytes());
		// A null pass JSON builds a zip without pass.json; with the non-zip file above, the loop
		// covers both damaged forms.
		File noPassJson = pkpass(localFile("nojson.pkpass"), null, "logo.png");
		for (File file : new File[]{notAZip, noPassJson}) {
			ShadowToast.reset();
			JalneNoActivity activity = Robolectric.buildActivity(JalneNoActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
			// The error arrives as a toast after loading in the background.
			waitFor(() -> ShadowToast.getLatestToast() != null);

			assertEquals("Error loading pass", ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.passlist).getVisibility());
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.backbutton).getVisibility());
			assertFalse(JalneNoServices.getDb().hasPasses());
			// No pkpass copy may be left in the root directory.
			assertEquals(0, new File(JalneNoServices.getRootDirectory()).list((dir, name) -> name.endsWith(".pkpass")).length);
		}
	}
}
