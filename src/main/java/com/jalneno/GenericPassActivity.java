/*
 * Renders a generic pass from the JSON object and bitmaps held in static JalneNoServices fields,
 * all inside onCreate. It fills the logo and thumbnail images and resolves three colours through
 * getRGBColor. It then fills the logo text, the barcode, and the header, primary, secondary and
 * auxiliary field slots from the pass's "generic" object. Each section sits in its own try block,
 * so a missing key abandons only that section and later sections still run. The barcode format and
 * message are handed to AndroidBarcodeView through its static fields, not through the view
 * reference.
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
 * Shows a generic pass from the static JalneNoServices.passcard_obj and bitmaps. getRGBColor,
 * formatter and setAlignment are inherited from BasePassActivity or its ancestors.
 */
public class GenericPassActivity extends BasePassActivity {

	ImageView logo;
	/**
	 * Receives only the pass background colour; the image views around it take the static bitmaps.
	 */
	ImageView passCard;
	ImageView thumbnail;

	/**
	 * Looked up here and again in the barcode block, but the barcode content goes through static
	 * AndroidBarcodeView fields set below, not through this reference.
	 */
	AndroidBarcodeView barcodeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_pass);

		logo = (ImageView) findViewById(R.id.logo);
		passCard = (ImageView) findViewById(R.id.passCard);
		thumbnail = (ImageView) findViewById(R.id.thumbnail);
		barcodeView = (AndroidBarcodeView) findViewById(R.id.androidBarcodeView1);

		// GONE rather than INVISIBLE, so a pass without a logo or thumbnail gives up that space in
		// the layout.
		if (JalneNoServices.logo != null) {
			logo.setImageBitmap(JalneNoServices.logo);
		} else {
			logo.setVisibility(View.GONE);
		}

		if (JalneNoServices.thumbnail != null) {
			thumbnail.setImageBitmap(JalneNoServices.thumbnail);
		} else {
			thumbnail.setVisibility(View.GONE);
		}

		// Each colour key is optional. A missing key leaves colorName null, and getRGBColor receives
		// that null.
		String colorName = null;

		try {
			// get throws JSONException for a missing key, and that exception is swallowed; the
			// cast expects the value to be a JSON string.
			colorName = (String) JalneNoServices.passcard_obj.get("backgroundColor");
		} catch (JSONException e) {
		}

		passCard.setBackgroundColor(getRGBColor(colorName));

		// Reset before each lookup so that a missing key yields null instead of the previous
		// colour.
		colorName = null;

		try {
			colorName = (String) JalneNoServices.passcard_obj.get("foregroundColor");
		} catch (JSONException e) {
		}

		int foreColor = getRGBColor(colorName);

		colorName = null;

		try {
			// Unlike the casts above, getString also turns a non-string value into its string
			// form.
			colorName = JalneNoServices.passcard_obj.getString("labelColor");
		} catch (JSONException e) {
		}

		int labelColor = getRGBColor(colorName);

		// generic stays empty when the pass has no "generic" key, so its fields are left hidden.
		JSONObject generic = new JSONObject();

		try {
			// The header and primary catch blocks make their views INVISIBLE, but the secondary
			// and auxiliary catch blocks do nothing, so those slots keep the visibility set in the
			// layout.
			generic = (JSONObject) JalneNoServices.passcard_obj.get("generic");
		} catch (JSONException e) {
		}



		// logoName
		FontFitTextView logoName = (FontFitTextView) findViewById(R.id.logoName);
		try {
			// A missing logoText hides the view through the catch, and an empty string hides it
			// through the else branch, so both cases end as GONE.
			String s = (String) JalneNoServices.passcard_obj.get("logoText");

			if (s.length() > 0) {
				logoName.setTextColor(foreColor);
				logoName.setText("");
				logoName.setText((String) JalneNoServices.passcard_obj.get("logoText"));
			} else {
				logoName.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			logoName.setVisibility(View.GONE);
		}

		// barcode
		AndroidBarcodeView.barcodeData = null;
		try {
			// If "barcode" is missing, barcodeData stays null from the reset above, while
			// barcodeID keeps whatever value it last held.
			JSONObject barcodeFields = (JSONObject) JalneNoServices.passcard_obj.get("barcode");

			TextView barcodeMessage = (TextView) findViewById(R.id.barcodeMessage);

			barcodeMessage.setTextColor(foreColor);
			// optString gives an empty string when altText is missing, so the message view is
			// blanked instead of keeping the layout's text.
			barcodeMessage.setText(barcodeFields.optString("altText"));

			barcodeView = (AndroidBarcodeView) findViewById(R.id.androidBarcodeView1);

			// A missing format throws here, after altText is already set but before barcodeID and
			// barcodeData are assigned.
			String s = (String) barcodeFields.get("format");

			// Only PDF417 and QR are drawn. Any other format draws nothing.
			if (s.equalsIgnoreCase("PKBarcodeFormatPDF417"))
				AndroidBarcodeView.barcodeID = 0;
			else if (s.equalsIgnoreCase("PKBarcodeFormatQR"))
				AndroidBarcodeView.barcodeID = 1;
			else
				AndroidBarcodeView.barcodeID = -1;

			// barcodeID and barcodeData are static, so barcodeData is cleared above: a pass
			// without a barcode shows none.
			AndroidBarcodeView.barcodeData = (String) barcodeFields.get("message");
		} catch (JSONException e) {
		}

		try {
			// Reads altText again with get, which throws when it is absent, so the text is
			// replaced only when altText exists; otherwise the optString value above remains. The
			// text colour is set only in the first block.
			JSONObject barcodeFields = (JSONObject) JalneNoServices.passcard_obj.get("barcode");

			TextView barcodeMessage = (TextView) findViewById(R.id.barcodeMessage);

			barcodeMessage.setText("");

			barcodeMessage.setText((String) barcodeFields.get("altText"));
		} catch (JSONException e) {
		}


		// header
		try {
			// Only the first header entry is shown. A missing array, an empty array (get(0)
			// throws), or a missing value or label all land in the catch.
			JSONArray headerFields = (JSONArray) generic.get("headerFields");

			JSONObject headerField = (JSONObject) headerFields.get(0);

			TextView headerFieldValue0 = (TextView) findViewById(R.id.headerFieldValue0);

			TextView headerFieldName0 = (TextView) findViewById(R.id.headerFieldName0);

			headerFieldValue0.setTextColor(foreColor);
			headerFieldName0.setTextColor(labelColor);

			// formatter receives the whole field object along with its value string.
			headerFieldValue0.setText(formatter(headerField, headerField.getString("value")));
			headerFieldName0.setText(headerField.getString("label"));


            // Alignment is optional: any exception, including a missing textAlignment key, leaves
            // the views' current alignment.
            try {
                setAlignment(headerFieldValue0,headerField.getString("textAlignment"));
                setAlignment(headerFieldName0,headerField.getString("textAlignment"));
            } catch (Exception e) { }

		} catch (JSONException e) {
			TextView headerFieldValue0 = (TextView) findViewById(R.id.headerFieldValue0);

			TextView headerFieldName0 = (TextView) findViewById(R.id.headerFieldName0);

			// 4 is View.INVISIBLE, which hides the pair but keeps its space. If only the label was
			// missing, the value text set above is hidden as well.
			headerFieldValue0.setVisibility(4);
			headerFieldName0.setVisibility(4);
		}

		// primary
		try {

			// Same single-entry pattern as the header, except that no text colour is applied, so
			// these views keep the colours from the layout.
			JSONArray primaryFields = (JSONArray) generic.get("primaryFields");

			JSONObject primaryField = (JSONObject) primaryFields.get(0);

			TextView primaryFieldValue0 = (TextView) findViewById(R.id.primaryFieldValue0);

			TextView primaryFieldName0 = (TextView) findViewById(R.id.primaryFieldName0);


			primaryFieldValue0.setText(formatter(primaryField,     primaryField.getString("value")));
			primaryFieldName0.setText(primaryField.getString("label"));
			try {
				setAlignment(primaryFieldValue0,primaryField.getString("textAlignment"));
				setAlignment(primaryFieldName0,primaryField.getString("textAlignment"));
			} catch (Exception e) { }


		} catch (JSONException e) {
			TextView primaryFieldValue0 = (TextView) findViewById(R.id.primaryFieldValue0);

			TextView primaryFieldName0 = (TextView) findViewById(R.id.primaryFieldName0);

			primaryFieldValue0.setVisibility(4);
			primaryFieldName0.setVisibility(4);
		} // primary

		// sec
		try {
			// Up to four secondary entries fill fixed slots sec0 to sec3 inside one try block. The
			// first index that get cannot reach throws and ends the block. For example, with two
			// entries, slots 0 and 1 are filled and shown, get(2) throws, and slots 2 and 3 stay
			// as laid out.
			JSONArray secFields = (JSONArray) generic.get("secondaryFields");

			JSONObject secField = (JSONObject) secFields.get(0);
			TextView secFieldValue0 = (TextView) findViewById(R.id.secFieldValue0);
			TextView secFieldName0 = (TextView) findViewById(R.id.secFieldName0);
			LinearLayout secLayout = (LinearLayout) findViewById(R.id.sec0);

			secFieldValue0.setText(formatter(secField, secField.getString("value")));
			secFieldName0.setText(secField.getString("label"));
			secFieldValue0.setTextColor(foreColor);
			secFieldName0.setTextColor(labelColor);
			// Slot 0 makes only its container visible; slots 1 to 3 also set their two text views
			// VISIBLE.
			secLayout.setVisibility(View.VISIBLE);

			try {
				setAlignment(secFieldValue0,secField.getString("textAlignment"));
				setAlignment(secFieldName0,secField.getString("textAlignment"));
			} catch (Exception e) { }


			// The slot-0 variable names are reused and rebound to each later slot's views.
			secField = (JSONObject) secFields.get(1);
			secFieldValue0 = (TextView) findViewById(R.id.secFieldValue1);
			secFieldName0 = (TextView) findViewById(R.id.secFieldName1);
			secLayout = (LinearLayout) findViewById(R.id.sec1);

			secFieldValue0.setText(formatter(secField, secField.getString("value")));
			secFieldName0.setText(secField.getString("label"));
			secFieldValue0.setTextColor(foreColor);
			secFieldName0.setTextColor(labelColor);
			secFieldValue0.setVisibility(View.VISIBLE);
			secFieldName0.setVisibility(View.VISIBLE);
			secLayout.setVisibility(View.VISIBLE);

			try {
				setAlignment(secFieldValue0,secField.getString("textAlignment"));
				setAlignment(secFieldName0, secField.getString("textAlignment"));
			} catch (Exception e) { }


			secField = (JSONObject) secFields.get(2);
			secFieldValue0 = (TextView) findViewById(R.id.secFieldValue2);
			secFieldName0 = (TextView) findViewById(R.id.secFieldName2);
			secLayout = (LinearLayout) findViewById(R.id.sec2);

			secFieldValue0.setText(formatter(secField, secField.getString("value")));
			secFieldName0.setText(secField.getString("label"));
			secFieldValue0.setTextColor(foreColor);
			secFieldName0.setTextColor(labelColor);
			secFieldValue0.setVisibility(View.VISIBLE);
			secFieldName0.setVisibility(View.VISIBLE);
			secLayout.setVisibility(View.VISIBLE);

			try {
				setAlignment(secFieldValue0,secField.getString("textAlignment"));
				setAlignment(secFieldName0, secField.getString("textAlignment"));
			} catch (Exception e) { }

			// Fourth and last slot; entries past index 3 are never shown. A missing value or label
			// here or in any earlier entry also skips every entry after it.
			secField = (JSONObject) secFields.get(3);
			secFieldValue0 = (TextView) findViewById(R.id.secFieldValue3);
			secFieldName0 = (TextView) findViewById(R.id.secFieldName3);
			secLayout = (LinearLayout) findViewById(R.id.sec3);

			secFieldValue0.setText(formatter(secField, secField.getString("value")));
			secFieldName0.setText(secField.getString("label"));
			secFieldValue0.setTextColor(foreColor);
			secFieldName0.setTextColor(labelColor);
			secFieldValue0.setVisibility(View.VISIBLE);
			secFieldName0.setVisibility(View.VISIBLE);
			secLayout.setVisibility(View.VISIBLE);

			try {
				setAlignment(secFieldValue0,secField.getString("textAlignment"));
				setAlignment(secFieldName0, secField.getString("textAlignment"));
			} catch (Exception e) { }


		} catch (JSONException e) {
		} // sec

		// aux
		try {
			// Auxiliary entries follow the same four-slot scheme as the secondary ones, with
			// containers aux0 to aux3 and an empty catch.
			JSONArray auxFields = (JSONArray) generic.get("auxiliaryFields");

			JSONObject auxField = (JSONObject) auxFields.get(0);
			TextView auxFieldValue0 = (TextView) findViewById(R.id.auxFieldValue0);
			TextView auxFieldName0 = (TextView) findViewById(R.id.auxFieldName0);
			LinearLayout auxLayout = (LinearLayout) findViewById(R.id.aux0);

			auxFieldValue0.setText(formatter(auxField, auxField.getString("value")));
			auxFieldName0.setText(auxField.getString("label"));
			auxFieldValue0.setTextColor(foreColor);
			auxFieldName0.setTextColor(labelColor);
			// As with sec0, only the aux0 container is made visible here.
			auxLayout.setVisibility(View.VISIBLE);

			try {
				setAlignment(auxFieldValue0,auxField.getString("textAlignment"));
				setAlignment(auxFieldName0, auxField.getString("textAlignment"));
			} catch (Exception e) { }


			auxField = (JSONObject) auxFields.get(1);
			auxFieldValue0 = (TextView) findViewById(R.id.auxFieldValue1);
			auxFieldName0 = (TextView) findViewById(R.id.auxFieldName1);
			auxLayout = (LinearLayout) findViewById(R.id.aux1);

			auxFieldValue0.setText(formatter(auxField, auxField.getString("value")));
			auxFieldName0.setText(auxField.getString("label"));
			auxFieldValue0.setTextColor(foreColor);
			auxFieldName0.setTextColor(labelColor);
			auxLayout.setVisibility(View.VISIBLE);

			try {
				setAlignment(auxFieldValue0,auxField.getString("textAlignment"));
				setAlignment(auxFieldName0, auxField.getString("textAlignment"));
			} catch (Exception e) { }


			auxField = (JSONObject) auxFields.get(2);
			auxFieldValue0 = (TextView) findViewById(R.id.auxFieldValue2);
			auxFieldName0 = (TextView) findViewById(R.id.auxFieldName2);
			auxLayout = (LinearLayout) findViewById(R.id.aux2);

			auxFieldValue0.setText(formatter(auxField, auxField.getString("value")));
			auxFieldName0.setText(auxField.getString("label"));
			auxFieldValue0.setTextColor(foreColor);
			auxFieldName0.setTextColor(labelColor);
			auxFieldValue0.setVisibility(View.VISIBLE);
			auxFieldName0.setVisibility(View.VISIBLE);
			auxLayout.setVisibility(View.VISIBLE);

			try {
				setAlignment(auxFieldValue0,auxField.getString("textAlignment"));
				setAlignment(auxFieldName0, auxField.getString("textAlignment"));
			} catch (Exception e) { }


			// Index 3 is the last slot read, so any further auxiliary entries are ignored.
			auxField = (JSONObject) auxFields.get(3);
			auxFieldValue0 = (TextView) findViewById(R.id.auxFieldValue3);
			auxFieldName0 = (TextView) findViewById(R.id.auxFieldName3);
			auxLayout = (LinearLayout) findViewById(R.id.aux3);

			auxFieldValue0.setText(formatter(auxField, auxField.getString("value")));
			auxFieldName0.setText(auxField.getString("label"));
			auxFieldValue0.setTextColor(foreColor);
			auxFieldName0.setTextColor(labelColor);
			auxFieldValue0.setVisibility(View.VISIBLE);
			auxFieldName0.setVisibility(View.VISIBLE);
			auxLayout.setVisibility(View.VISIBLE);

			try {
				setAlignment(auxFieldValue0,auxField.getString("textAlignment"));
				setAlignment(auxFieldName0, auxField.getString("textAlignment"));
			} catch (Exception e) { }


		} catch (JSONException e) {
		} // aux

	}

}
