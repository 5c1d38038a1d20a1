/*
 * Fills the travel-pass layout from the pass JSON in the static JalneNoServices.passcard_obj, all
 * within onCreate. It first reads the background, foreground and label colors and turns them into
 * ints with the inherited getRGBColor, then applies the foreground and label colors to every value
 * and label view. Each section has its own try block, so a missing key or a short array only stops
 * that section. Barcode settings reach AndroidBarcodeView through its static fields, not through
 * the view instance. Field text goes through the inherited formatter and setAlignment helpers.
 */
package com.jalneno;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalneno.services.AndroidBarcodeView;
import com.jalneno.services.JalneNoServices;
import com.jalneno.utils.FontFitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders a boarding-pass style pass from the JSON in JalneNoServices.passcard_obj into a layout
 * with fixed slots: one header field, two primary, four secondary and four auxiliary fields.
 * Entries beyond those slots are never read.
 */
public class TravelPassActivity extends BasePassActivity {
	/**
	 * The view fields are looked up once in onCreate. barcodeView is assigned only when the JSON
	 * holds a "barcode" object.
	 */
	ImageView logo;
	ImageView passCard;
	ImageView thumbnail;
	ImageView background;
	AndroidBarcodeView barcodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the findViewById calls below, or they find no views.
		setContentView(R.layout.activity_travel_pass);
		logo = (ImageView) this.findViewById(R.id.logo);
		passCard = (ImageView) this.findViewById(R.id.passCard);
		thumbnail = (ImageView) this.findViewById(R.id.thumbnail);
		background = (ImageView) this.findViewById(R.id.background);

		// GONE removes the logo from the layout when no bitmap was loaded, so it takes no space.
		if (JalneNoServices.logo != null)
			logo.setImageBitmap(JalneNoServices.logo);
		else
			logo.setVisibility(View.GONE);

		// Set for every pass, but a recognised transitType below replaces it with a bundled
		// drawable.
		thumbnail.setImageBitmap(JalneNoServices.thumbnail);

		String backgroundColor = null;
		try {
			// A missing key leaves backgroundColor null, and that null is passed to getRGBColor.
			backgroundColor = (String) JalneNoServices.passcard_obj.get("backgroundColor");
		} catch (JSONException e5) {
		}
		int backColor = this.getRGBColor(backgroundColor);
		passCard.setBackgroundColor(backColor);

		String colorName = null;
		try {
			// colorName is reused for the label color below, so it is reset to null in between.
			colorName = (String) JalneNoServices.passcard_obj.get("foregroundColor");
		} catch (JSONException e5) {
		}
		int foreColor = this.getRGBColor(colorName);

		// Without this reset, a missing labelColor key would reuse the foreground color string.
		colorName = null;
		try {
			// getString is used here, while the other two colors use get with a cast.
			colorName = JalneNoServices.passcard_obj.getString("labelColor");
		} catch (JSONException e5) {
		}
		int labelColor = this.getRGBColor(colorName);

		// --- Boarding pass
		JSONObject boardingPass = new JSONObject();
		// boardingPass starts as an empty object. When the key is missing, the later lookups on it
		// throw JSONException, which each section catches, rather than working on a null
		// reference.
		try {
			boardingPass = (JSONObject) JalneNoServices.passcard_obj.get("boardingPass");
		} catch (JSONException e4) {
		}
		// Pick the thumbnail from the boarding pass transit type
		try {
			// A missing transitType throws JSONException, which is caught, so the thumbnail keeps
			// its earlier bitmap. The comparison ignores case, so "pktransittypeair" also selects
			// the air icon.
			String sTransit = (String) boardingPass.get("transitType");
			// A transit type outside these five keeps the bitmap already set from
			// JalneNoServices.thumbnail.
			if (sTransit.equalsIgnoreCase("PKTransitTypeAir"))
				thumbnail.setImageResource(R.drawable.pktransittypeair);
			else if (sTransit.equalsIgnoreCase("PKTransitTypeBus"))
				thumbnail.setImageResource(R.drawable.pktransittypebus);
			else if (sTransit.equalsIgnoreCase("PKTransitTypeBoat"))
				thumbnail.setImageResource(R.drawable.pktransittypeboat);
			else if (sTransit.equalsIgnoreCase("PKTransitTypeTrain"))
				thumbnail.setImageResource(R.drawable.pktransittypetrain);
			else if (sTransit.equalsIgnoreCase("PKTransitTypeGeneric"))
				thumbnail.setImageResource(R.drawable.pktransittypegeneric);
		} catch (JSONException e1) {
		}

		// --- Logo text
		FontFitTextView logoName = (FontFitTextView) this.findViewById(R.id.logoName);
		try {
			// A missing logoText and an empty one give the same result: the view is hidden with
			// GONE.
			String s = (String) JalneNoServices.passcard_obj.get("logoText");
			if (s.length() > 0) {
				logoName.setTextColor(foreColor);
				logoName.setText("");
				// The value is read again from the JSON rather than reusing s. It is the same
				// string.
				logoName.setText((String) JalneNoServices.passcard_obj.get("logoText"));
			} else
				logoName.setVisibility(View.GONE);
		} catch (JSONException e) {
			logoName.setVisibility(View.GONE);
		}

		// The barcode data is static, so it must be cleared before parsing. Otherwise a pass
		// without a barcode would show the previous pass's barcode.
		AndroidBarcodeView.barcodeData = null;
		try {
			// With no "barcode" object, the rest of this block is skipped and the message view
			// keeps its layout text.
			JSONObject barcodeFields = (JSONObject) JalneNoServices.passcard_obj.get("barcode");
			TextView barcodeMessage = (TextView) this.findViewById(R.id.barcodeMessage);
			barcodeMessage.setTextColor(foreColor);
			// "altText" is optional; a missing one leaves the message empty.
			barcodeMessage.setText(barcodeFields.optString("altText"));
			barcodeView = (AndroidBarcodeView) this.findViewById(R.id.androidBarcodeView1);
			// A missing "format" key throws before barcodeID and barcodeData are written, so
			// barcodeData stays null. Example: {"format":"PKBarcodeFormatQR","message":"ABC"}
			// gives barcodeID 1 and barcodeData "ABC".
			String s = (String) barcodeFields.get("format");
			// barcodeID and barcodeData are static, so barcodeData is cleared above: a pass
			// without a barcode or "message" shows none. A format other than PDF417 or QR draws
			// nothing.
			if (s.equalsIgnoreCase("PKBarcodeFormatPDF417"))
				AndroidBarcodeView.barcodeID = 0;
			else if (s.equalsIgnoreCase("PKBarcodeFormatQR"))
				AndroidBarcodeView.barcodeID = 1;
			else
				AndroidBarcodeView.barcodeID = -1;
			// "message" is read last, after the format is matched. If "message" is missing,
			// barcodeID is already set but barcodeData stays null.
			AndroidBarcodeView.barcodeData = (String) barcodeFields.get("message");
		} catch (JSONException e4) {
		}
		// Set barcode message field
		try {
			// Sets altText again, this time with a strict get. If altText is missing, the
			// exception comes after setText(""), so the message stays empty, the same result as
			// the optString call above.
			JSONObject barcodeFields = (JSONObject) JalneNoServices.passcard_obj.get("barcode");
			TextView barcodeMessage = (TextView) this.findViewById(R.id.barcodeMessage);
			barcodeMessage.setText("");
			barcodeMessage.setText((String) barcodeFields.get("altText"));
		} catch (JSONException e4) {
		}
		// --- headerFields
		try {
			// Only the first header entry is shown. A missing headerFields key, or an empty array,
			// ends in the catch below.
			JSONArray headerFields = (JSONArray) boardingPass.get("headerFields");
			JSONObject headerField = (JSONObject) headerFields.get(0);

			TextView headerFieldValue0 = (TextView) this.findViewById(R.id.headerFieldValue0);
			TextView headerFieldName0 = (TextView) this.findViewById(R.id.headerFieldName0);
			headerFieldValue0.setTextColor(foreColor);
			headerFieldName0.setTextColor(labelColor);
			// formatter receives the whole field object along with its raw value string, so it can
			// read other keys of the field.
			headerFieldValue0.setText(formatter(headerField, headerField.getString("value")));
			headerFieldName0.setText(headerField.getString("label"));

			try {
				// This nested try catches any Exception, so a missing textAlignment key keeps the
				// default alignment without hiding the field.
				setAlignment(headerFieldValue0, headerField.getString("textAlignment"));
				setAlignment(headerFieldName0, headerField.getString("textAlignment"));
			} catch (Exception exc) {
			}
		} catch (JSONException e4) {
			// INVISIBLE, unlike GONE, keeps the header's space in the layout when the pass has no
			// header field.
			TextView headerFieldValue0 = (TextView) this.findViewById(R.id.headerFieldValue0);
			TextView headerFieldName0 = (TextView) this.findViewById(R.id.headerFieldName0);
			headerFieldValue0.setVisibility(View.INVISIBLE);
			headerFieldName0.setVisibility(View.INVISIBLE);
		}

		// ---- primaryFields
			try {
				// Slot 0 is filled before get(1) runs. An array with one entry shows slot 0, and
				// slot 1 keeps its layout state when get(1) throws. Primary fields get no
				// setAlignment call.
				JSONArray primaryFields = (JSONArray) boardingPass.get("primaryFields");
				JSONObject primaryField = (JSONObject) primaryFields.get(0);
				TextView primaryFieldValue0 = (TextView) this.findViewById(R.id.primaryFieldValue0);
				TextView primaryFieldName0 = (TextView) this.findViewById(R.id.primaryFieldName0);
				primaryFieldValue0.setText(formatter(primaryField, primaryField.getString("value")));
				primaryFieldName0.setText(primaryField.getString("label"));
				primaryFieldValue0.setTextColor(foreColor);
				primaryFieldName0.setTextColor(labelColor);

				primaryField = (JSONObject) primaryFields.get(1);
				TextView primaryFieldValue1 = (TextView) this.findViewById(R.id.primaryFieldValue1);
				TextView primaryFieldName1 = (TextView) this.findViewById(R.id.primaryFieldName1);
				primaryFieldValue1.setText(formatter(primaryField, primaryField.getString("value")));
				primaryFieldName1.setText(primaryField.getString("label"));
				primaryFieldValue1.setTextColor(foreColor);
				primaryFieldName1.setTextColor(labelColor);
				// Slot 1 is made visible only after its text and colors are set, so it appears
				// only when a second primary entry exists.
				primaryFieldValue1.setVisibility(View.VISIBLE);
				primaryFieldName1.setVisibility(View.VISIBLE);
			} catch (JSONException e4) {
			}

		// ---- Secondary Fields
			try {
				// Slots are filled in order, and the first missing index ends the section.
				// Example: with two entries, sec0 and sec1 are filled, get(2) throws, and sec2 and
				// sec3 keep their layout state.
				JSONArray secFields = (JSONArray) boardingPass.get("secondaryFields");
				JSONObject secField = (JSONObject) secFields.get(0);
				TextView secFieldValue0 = (TextView) this.findViewById(R.id.secFieldValue0);
				TextView secFieldName0 = (TextView) this.findViewById(R.id.secFieldName0);
				LinearLayout secLayout = (LinearLayout) this.findViewById(R.id.sec0);
				secFieldValue0.setText(formatter(secField, secField.getString("value")));
				secFieldName0.setText(secField.getString("label"));
				secFieldValue0.setTextColor(foreColor);
				secFieldName0.setTextColor(labelColor);
				// Only the sec0 container is made visible here. For slots 1 to 3, the value and
				// label views are also set VISIBLE.
				secLayout.setVisibility(View.VISIBLE);

				try {
					setAlignment(secFieldValue0, secField.getString("textAlignment"));
					setAlignment(secFieldName0, secField.getString("textAlignment"));
				} catch (Exception exc) {
				}

				// Each slot's alignment try sits inside the outer try, so a missing textAlignment
				// never stops the next slot from being read.
				secField = (JSONObject) secFields.get(1);
				TextView secFieldValue1 = (TextView) this.findViewById(R.id.secFieldValue1);
				TextView secFieldName1 = (TextView) this.findViewById(R.id.secFieldName1);
				LinearLayout secLayout1 = (LinearLayout) this.findViewById(R.id.sec1);
				secFieldValue1.setText(formatter(secField, secField.getString("value")));
				secFieldName1.setText(secField.getString("label"));
				secFieldValue1.setTextColor(foreColor);
				secFieldName1.setTextColor(labelColor);
				secFieldValue1.setVisibility(View.VISIBLE);
				secFieldName1.setVisibility(View.VISIBLE);
				secLayout1.setVisibility(View.VISIBLE);
				try {
					setAlignment(secFieldValue1, secField.getString("textAlignment"));
					setAlignment(secFieldName1, secField.getString("textAlignment"));
				} catch (Exception exc) {
				}

				secField = (JSONObject) secFields.get(2);
				TextView secFieldValue2 = (TextView) this.findViewById(R.id.secFieldValue2);
				TextView secFieldName2 = (TextView) this.findViewById(R.id.secFieldName2);
				LinearLayout secLayout2 = (LinearLayout) this.findViewById(R.id.sec2);
				secFieldValue2.setText(formatter(secField, secField.getString("value")));
				secFieldName2.setText(secField.getString("label"));
				secFieldValue2.setTextColor(foreColor);
				secFieldName2.setTextColor(labelColor);
				secFieldValue2.setVisibility(View.VISIBLE);
				secFieldName2.setVisibility(View.VISIBLE);
				secLayout2.setVisibility(View.VISIBLE);
				try {
					setAlignment(secFieldValue2, secField.getString("textAlignment"));
					setAlignment(secFieldName2, secField.getString("textAlignment"));
				} catch (Exception exc) {
				}

				secField = (JSONObject) secFields.get(3);
				TextView secFieldValue3 = (TextView) this.findViewById(R.id.secFieldValue3);
				TextView secFieldName3 = (TextView) this.findViewById(R.id.secFieldName3);
				LinearLayout secLayout3 = (LinearLayout) this.findViewById(R.id.sec3);
				secFieldValue3.setText(formatter(secField, secField.getString("value")));
				secFieldName3.setText(secField.getString("label"));
				secFieldValue3.setTextColor(foreColor);
				secFieldName3.setTextColor(labelColor);
				secFieldValue3.setVisibility(View.VISIBLE);
				secFieldName3.setVisibility(View.VISIBLE);
				secLayout3.setVisibility(View.VISIBLE);
				try {
					setAlignment(secFieldValue3, secField.getString("textAlignment"));
					setAlignment(secFieldName3, secField.getString("textAlignment"));
				} catch (Exception exc) {
				}
			} catch (JSONException e4) {
			}

		// ---------- Auxiliary Fields
			try {
				// Same slot-by-slot filling as the secondary fields.
				JSONArray auxFields = (JSONArray) boardingPass.get("auxiliaryFields");
				// As with the secondary fields, a missing auxiliaryFields key or an empty array
				// leaves every aux slot in its layout state.
				JSONObject auxField = (JSONObject) auxFields.get(0);
				TextView auxFieldValue0 = (TextView) this.findViewById(R.id.auxFieldValue0);
				TextView auxFieldName0 = (TextView) this.findViewById(R.id.auxFieldName0);
				LinearLayout auxLayout = (LinearLayout) this.findViewById(R.id.aux0);
				auxFieldValue0.setText(formatter(auxField, auxField.getString("value")));
				auxFieldName0.setText(auxField.getString("label"));
				auxFieldValue0.setTextColor(foreColor);
				auxFieldName0.setTextColor(labelColor);
				auxLayout.setVisibility(View.VISIBLE);
				try {
					setAlignment(auxFieldValue0, auxField.getString("textAlignment"));
					setAlignment(auxFieldName0, auxField.getString("textAlignment"));
				} catch (Exception exc) {
				}

				auxField = (JSONObject) auxFields.get(1);
				TextView auxFieldValue1 = (TextView) this.findViewById(R.id.auxFieldValue1);
				TextView auxFieldName1 = (TextView) this.findViewById(R.id.auxFieldName1);
				LinearLayout auxLayout1 = (LinearLayout) this.findViewById(R.id.aux1);
				auxFieldValue1.setText(formatter(auxField, auxField.getString("value")));
				auxFieldName1.setText(auxField.getString("label"));
				auxFieldValue1.setTextColor(foreColor);
				auxFieldName1.setTextColor(labelColor);
				auxLayout1.setVisibility(View.VISIBLE);
				try {
					setAlignment(auxFieldValue1, auxField.getString("textAlignment"));
					setAlignment(auxFieldName1, auxField.getString("textAlignment"));
				} catch (Exception exc) {
				}

				// Slots 2 and 3 set the value and label views VISIBLE as well as their container.
				// Slots 0 and 1 only make the container visible.
				auxField = (JSONObject) auxFields.get(2);
				TextView auxFieldValue2 = (TextView) this.findViewById(R.id.auxFieldValue2);
				TextView auxFieldName2 = (TextView) this.findViewById(R.id.auxFieldName2);
				LinearLayout auxLayout2 = (LinearLayout) this.findViewById(R.id.aux2);
				auxFieldValue2.setText(formatter(auxField, auxField.getString("value")));
				auxFieldName2.setText(auxField.getString("label"));
				auxFieldValue2.setTextColor(foreColor);
				auxFieldName2.setTextColor(labelColor);
				auxFieldValue2.setVisibility(View.VISIBLE);
				auxFieldName2.setVisibility(View.VISIBLE);
				auxLayout2.setVisibility(View.VISIBLE);
				try {
					setAlignment(auxFieldValue2, auxField.getString("textAlignment"));
					setAlignment(auxFieldName2, auxField.getString("textAlignment"));
				} catch (Exception exc) {
				}

				// Fourth and last aux slot. It is reached only when indexes 0 to 2 were all read
				// without an exception.
				auxField = (JSONObject) auxFields.get(3);
				TextView auxFieldValue3 = (TextView) this.findViewById(R.id.auxFieldValue3);
				TextView auxFieldName3 = (TextView) this.findViewById(R.id.auxFieldName3);
				LinearLayout auxLayout3 = (LinearLayout) this.findViewById(R.id.aux3);
				auxFieldValue3.setText(formatter(auxField, auxField.getString("value")));
				auxFieldName3.setText(auxField.getString("label"));
				auxFieldValue3.setTextColor(foreColor);
				auxFieldName3.setTextColor(labelColor);
				auxFieldValue3.setVisibility(View.VISIBLE);
				auxFieldName3.setVisibility(View.VISIBLE);
				auxLayout3.setVisibility(View.VISIBLE);
				try {
					setAlignment(auxFieldValue3, auxField.getString("textAlignment"));
					setAlignment(auxFieldName3, auxField.getString("textAlignment"));
				} catch (Exception exc) {
				}

			} catch (JSONException e1) {
			}
	}
}
