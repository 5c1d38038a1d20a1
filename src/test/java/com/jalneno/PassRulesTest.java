/*
 * Checks small pieces of pass display logic without opening a pass: BasePassActivity's colour
 * parsing, value formatting and text alignment, FontFitTextView's shrinking of text to fit its
 * width, and SwipeDetector's rule for what counts as a swipe. The activity is only built, not set
 * up, which is enough for calling these helpers and for giving new views a context.
 */
package com.jalneno;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalneno.utils.FontFitTextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PassRulesTest extends AppTestBase {

	@Test
	public void coloursFormatsAndAlignmentsFollowThePass() throws Exception {
		// get() without setup returns the activity before its lifecycle runs, so onCreate is not
		// called.
		BasePassActivity screen = Robolectric.buildActivity(BasePassActivity.class).get();

		assertEquals(Color.rgb(20, 40, 120), screen.getRGBColor("rgb(20, 40, 120)"));
		// Both a null value and one that isn't an rgb triple, such as a colour name, fall back to
		// white.
		assertEquals(Color.WHITE, screen.getRGBColor(null));
		assertEquals(Color.WHITE, screen.getRGBColor("blue"));

		// formatter reads style keys such as currencyCode, dateStyle or timeStyle from the field
		// object and applies them to the value passed.
		assertEquals("$5.50", screen.formatter(field("p", "Price", "5.5").put("currencyCode", "USD"), "5.5"));
		assertEquals("Dec 24, 2026", screen.formatter(field("d", "Day", "").put("dateStyle", "PKDateStyleMedium"), "2026-12-24T18:30Z"));
		assertEquals("6:30 PM", screen.formatter(field("t", "Time", "").put("timeStyle", "PKDateStyleShort"), "2026-12-24T18:30Z"));
		// 19:30 at +01:00 is the same instant as 18:30Z above, so both give the same text.
		assertEquals("6:30 PM", screen.formatter(field("t", "Time", "").put("timeStyle", "PKDateStyleShort"), "2026-12-24T19:30:00+01:00"));
		// A value that doesn't parse as a date is returned unchanged.
		assertEquals("soon", screen.formatter(field("d", "Day", "").put("dateStyle", "PKDateStyleShort"), "soon"));
		// With no style key the value passes through as it is.
		assertEquals("Gold", screen.formatter(field("l", "Level", "Gold"), "Gold"));

		TextView view = new TextView(screen);
		String[] alignments = {"PKTextAlignmentLeft", "PKTextAlignmentCenter", "PKTextAlignmentRight", "PKTextAlignmentNatural"};
		int[] gravities = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT, Gravity.START};
		for (int i = 0; i < alignments.length; i++) {
			screen.setAlignment(view, alignments[i]);
			// Only the horizontal gravity bits are compared, so any vertical gravity setAlignment
			// leaves doesn't matter; Natural gives START.
			assertEquals(gravities[i], view.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
		}
	}

	@Test
	public void aLongLogoTextShrinksToItsWidth() {
		FontFitTextView logo = new FontFitTextView(Robolectric.buildActivity(BasePassActivity.class).get(), null);
		logo.setLayoutParams(new android.view.ViewGroup.LayoutParams(150, -2));
		float size = logo.getTextSize();
		// The view gets an exact width of 150 and a layout before any text is set, so the fitting
		// on setText has a width to fit into.
		logo.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		logo.layout(0, 0, 150, logo.getMeasuredHeight());
		logo.setText("Coffee");
		// A short word fits, so the size stays exactly as it was (delta 0).
		assertEquals(size, logo.getTextSize(), 0);

		logo.setText("A very long name of a coffee house");
		assertTrue(logo.getTextSize() < size);
		// The shrunk text, measured with the view's own paint, must be no wider than 150 pixels.
		assertTrue(logo.getPaint().measureText(logo.getText().toString()) <= 150);
	}

	@Test
	public void onlyAFarSidewaysMoveIsASwipe() {
		SwipeDetector detector = new SwipeDetector();
		// Each pair is the x and y distance from down to up: 250 sideways is a swipe, 50 is too
		// short, and 120 sideways with 300 vertical is not sideways.
		float[][] moves = {{250, 10}, {50, 5}, {120, 300}};
		boolean[] swipes = {true, false, false};
		for (int i = 0; i < moves.length; i++) {
			long t = SystemClock.uptimeMillis();
			// The down event is not consumed, so other touch handling still receives it.
			assertFalse(detector.onTouch(null, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
			detector.onTouch(null, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + moves[i][0], 10 + moves[i][1], 0));
			assertEquals(swipes[i], detector.swipeDetected());
		}
	}
}
