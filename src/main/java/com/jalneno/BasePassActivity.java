package com.jalneno;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * What every pass screen shares: the pass's colours, field formats and alignment, and the blur of
 * an event ticket's background.
 */
public class BasePassActivity extends Activity {

	private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");

	/** Reads "rgb(r, g, b)"; a missing or unreadable colour gives white. */
	public int getRGBColor(String rgb) {
		Matcher m = rgb == null ? null : RGB.matcher(rgb.trim());
		if (m == null || !m.matches()) {
			return Color.WHITE;
		}
		return Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
	}

	/** Shows a field's value as its currencyCode or dateStyle/timeStyle ask, else as it is. */
	public String formatter(JSONObject field, String value) {
		try {
			if (field.has("currencyCode")) {
				NumberFormat f = NumberFormat.getCurrencyInstance();
				f.setCurrency(Currency.getInstance(field.getString("currencyCode")));
				return f.format(Double.parseDouble(value));
			}
			if (field.has("dateStyle") || field.has("timeStyle")) {
				Date date = parseDate(value);
				int dateStyle = style(field.optString("dateStyle"));
				int timeStyle = style(field.optString("timeStyle"));
				DateFormat f;
				if (dateStyle < 0) {
					f = DateFormat.getTimeInstance(timeStyle);
				} else if (timeStyle < 0) {
					f = DateFormat.getDateInstance(dateStyle);
				} else {
					f = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
				}
				return f.format(date);
			}
		} catch (Exception e) {
			// a value that does not read as its format is shown as it is
		}
		return value;
	}

	/** An ISO 8601 date and time, with or without seconds */
	private static Date parseDate(String value) throws ParseException {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value);
		} catch (ParseException e) {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.US).parse(value);
		}
	}

	private static int style(String name) {
		if (name.equals("PKDateStyleShort")) return DateFormat.SHORT;
		if (name.equals("PKDateStyleMedium")) return DateFormat.MEDIUM;
		if (name.equals("PKDateStyleLong")) return DateFormat.LONG;
		if (name.equals("PKDateStyleFull")) return DateFormat.FULL;
		return -1;
	}

	public void setAlignment(TextView view, String alignment) {
		if (alignment.equals("PKTextAlignmentLeft")) {
			view.setGravity(Gravity.LEFT);
		} else if (alignment.equals("PKTextAlignmentCenter")) {
			view.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (alignment.equals("PKTextAlignmentRight")) {
			view.setGravity(Gravity.RIGHT);
		} else if (alignment.equals("PKTextAlignmentNatural")) {
			view.setGravity(Gravity.START);
		}
	}

	/** A blurred copy of the bitmap: a box blur of the given radius, across and then down. */
	public Bitmap fastblur(Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		pix = blurPass(pix, w, h, radius, w, 1);
		pix = blurPass(pix, h, w, radius, 1, w);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** Averages each pixel with its neighbours along lines of the given length and step. */
	private static int[] blurPass(int[] pix, int length, int lines, int radius, int lineStep, int step) {
		int[] out = new int[pix.length];
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int p = pix[line * lineStep + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}
}
