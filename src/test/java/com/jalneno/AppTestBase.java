package com.jalneno;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalneno.server.JalneNoServer;
import com.jalneno.services.AndroidBarcodeView;
import com.jalneno.services.JalneNoServices;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the server stand-in on a free port (the app is pointed at it by the
 * jalneno.api.url setting before any app class loads), .pkpass files made in code, and waiting
 * for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	static final String USER = "ann@example.com";
	static final String PASSWORD = "secret";
	static final File SERVER_PASSES;
	static final File SERVER_MAIL;
	static final JalneNoServer SERVER;

	static {
		try {
			SERVER_PASSES = Files.createTempDirectory("passes").toFile();
			SERVER_MAIL = Files.createTempDirectory("mail").toFile();
			SERVER = new JalneNoServer(0, SERVER_PASSES, SERVER_MAIL, Collections.singletonMap(USER, PASSWORD));
			System.setProperty("jalneno.api.url", "http://127.0.0.1:" + SERVER.start());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Before
	public void resetAppState() {
		JalneNoServices.loggedin = false;
		JalneNoServices.passid = null;
		JalneNoServices.email = null;
		JalneNoServices.password = null;
		AndroidBarcodeView.barcodeData = null;
		SERVER.requests.clear();
		for (File f : SERVER_PASSES.listFiles()) {
			f.delete();
		}
	}

	/** A pass of the given style with a field in each slot, its colours and a barcode. */
	static JSONObject passJson(String style, String serial) throws Exception {
		JSONObject fields = new JSONObject()
				.put("headerFields", new JSONArray().put(field("points", "Points", "120")))
				.put("primaryFields", new JSONArray().put(field("name", "Member", "Ann Smith"))
						.put(field("dest", "To", "OSL")))
				.put("secondaryFields", new JSONArray().put(field("level", "Level", "Gold")))
				.put("auxiliaryFields", new JSONArray().put(field("since", "Since", "2012")))
				.put("backFields", new JSONArray().put(field("terms", "Terms", "Valid <always>")))
				.put("transitType", "PKTransitTypeAir");
		return new JSONObject()
				.put("formatVersion", 1)
				.put("passTypeIdentifier", "pass.com.example." + style)
				.put("serialNumber", serial)
				.put("description", style + " pass " + serial)
				.put("organizationName", "Example Org")
				.put("logoText", "Example " + style)
				.put("backgroundColor", "rgb(20, 40, 120)")
				.put("foregroundColor", "rgb(255, 255, 255)")
				.put("labelColor", "rgb(200, 200, 0)")
				.put("barcode", new JSONObject().put("format", "PKBarcodeFormatQR")
						.put("message", "CODE-" + serial).put("altText", "alt " + serial))
				.put(style, fields);
	}

	static JSONObject field(String key, String label, String value) throws Exception {
		return new JSONObject().put("key", key).put("label", label).put("value", value);
	}

	/** A .pkpass file: a zip holding pass.json (when given) and the named images. */
	static File pkpass(File file, JSONObject pass, String... images) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			if (pass != null) {
				zip.putNextEntry(new ZipEntry("pass.json"));
				zip.write(pass.toString().getBytes("UTF-8"));
			}
			for (String image : images) {
				zip.putNextEntry(new ZipEntry(image));
				zip.write(stripes());
			}
		}
		return file;
	}

	/** A PNG of black and white stripes, 4 pixels wide, 40 by 60 */
	static byte[] stripes() throws Exception {
		BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 60; y++) {
				image.setRGB(x, y, (x / 4) % 2 == 0 ? 0xffffff : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static File localFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	/** Starts the app as a file manager does when a .pkpass is opened with it. */
	static JalneNoActivity open(File pkpass) {
		JalneNoActivity activity = Robolectric.buildActivity(JalneNoActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(pkpass))).setup().get();
		waitFor(() -> activity.wd != null && JalneNoServices.getDb().hasPasses());
		return activity;
	}

	static JalneNoActivity launch() {
		return Robolectric.buildActivity(JalneNoActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Runs the main thread until the condition holds, at most 10 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static Activity embedded(JalneNoActivity activity) {
		return activity.getLocalActivityManager().getCurrentActivity();
	}
}
