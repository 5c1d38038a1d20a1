/*
 * Builds the coupon front of the current pass from the shared JSON in JalneNoServices.passcard_obj
 * and the logo and strip bitmaps stored beside it. onCreate first resolves the background,
 * foreground and label colors, then takes the coupon section, then fills the logo text, barcode,
 * header, primary, secondary and auxiliary fields in that order. Barcode format and message go to
 * AndroidBarcodeView through its static fields. Colors come from getRGBColor, value text from
 * formatter and alignment from setAlignment, all reached through this, so passcard_obj must be
 * populated before the activity is created.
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
 * Fills the coupon layout from JalneNoServices.passcard_obj. Each optional section has its own
 * try, so a missing key affects only that section.
 */
public class CouponPassActivity extends BasePassActivity {
	ImageView passCard;
	/**
	 * Assigned only inside the barcode try, after the barcode object and its altText lookup
	 * succeed; it stays null when the pass has no barcode.
	 */
	AndroidBarcodeView barcodeView;
	ImageView logo;
	ImageView strip;
	
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		setContentView(R.layout.activity_coupon_pass);
		
		logo = (ImageView)this.findViewById(R.id.logo);
		strip = (ImageView)this.findViewById(R.id.strip);
		passCard = (ImageView)this.findViewById(R.id.passCard);
		
		// Images absent from JalneNoServices are set to GONE so they take no layout space.
		if (JalneNoServices.logo != null)
			logo.setImageBitmap(JalneNoServices.logo);
		else
			logo.setVisibility(View.GONE);
		
		if (JalneNoServices.strip != null)
			strip.setImageBitmap(JalneNoServices.strip);
		else
			strip.setVisibility(View.GONE);
		
		String backgroundColor = null;
		
		// When the key is missing, backgroundColor stays null and getRGBColor receives null, so
		// that method's handling of null decides the color used.
		try {
			backgroundColor = (String)JalneNoServices.passcard_obj.get("backgroundColor");
		} catch (JSONException e) {
			// no color specified;
		}
		passCard.setBackgroundColor(this.getRGBColor(backgroundColor));
		
		int foregroundColor;
		String foregroundColorName = null;
		
		try {
			// get() with a String cast reaches the catch only for a missing key; a value of
			// another JSON type throws ClassCastException instead.
			foregroundColorName = (String)JalneNoServices.passcard_obj.get("foregroundColor");
		} catch (JSONException e) {
			// no color specified;
		}
				
		foregroundColor = this.getRGBColor(foregroundColorName);
		
		int labelColor;
		String labelColorName = null;
		
		try {
			// Unlike the casts above, getString turns a non-string value into its text form.
			labelColorName = JalneNoServices.passcard_obj.getString("labelColor");
		} catch (JSONException e) {
			// no color specified;
		}
		
		labelColor = this.getRGBColor(labelColorName);
		
		// Starts as an empty object so that, without a coupon key, each later coupon.get throws
		// JSONException and every field section takes its own missing-data branch rather than
		// failing on null.
		JSONObject coupon = new JSONObject();
		
		try {
			coupon = (JSONObject)JalneNoServices.passcard_obj.get("coupon");
		} catch (JSONException e) {
			// no coupon section
		}
		
		// logo text
		FontFitTextView logoName = (FontFitTextView)this.findViewById(R.id.logoName);
		
		try {
			// A missing logoText hides the view through the catch, and an empty one through the
			// else, so both cases remove it from the layout.
			String lt = (String)JalneNoServices.passcard_obj.get("logoText");
			
			if (lt.length() > 0) {
				logoName.setTextColor(foregroundColor);
				logoName.setText("");
				logoName.setText((String)JalneNoServices.passcard_obj.get("logoText"));
			}
			else
				logoName.setVisibility(View.GONE);
		} catch (JSONException e) {
			logoName.setVisibility(View.GONE);
		}
		
		// barcode
		AndroidBarcodeView.barcodeData = null;
		try {
			JSONObject barcode = (JSONObject)JalneNoServices.passcard_obj.get("barcode");
			
			// altText is optional; a missing one leaves the message empty.
			TextView barcodeMessage = (TextView)this.findViewById(R.id.barcodeMessage);
			barcodeMessage.setTextColor(foregroundColor);
			barcodeMessage.setText(barcode.optString("altText"));						
			
			barcodeView = (AndroidBarcodeView)this.findViewById(R.id.androidBarcodeView1);
			
			// barcodeID and barcodeData are static on AndroidBarcodeView, not set on barcodeView
			// itself, so barcodeData is cleared above. A format other than PDF417 or QR draws
			// nothing.
			String s = (String)barcode.get("format");
			
			// The comparison ignores case: "PKBarcodeFormatQR" or "pkbarcodeformatqr" give
			// barcodeID 1, "PKBarcodeFormatPDF417" gives 0, and any other string gives -1.
			if (s.equalsIgnoreCase("PKBarcodeFormatPDF417"))
				AndroidBarcodeView.barcodeID = 0;
			else if (s.equalsIgnoreCase("PKBarcodeFormatQR"))
				AndroidBarcodeView.barcodeID = 1;
			else
				AndroidBarcodeView.barcodeID = -1;
			
			// Set last, so a missing format or message leaves barcodeData at the null assigned
			// before this try; a missing message can still leave barcodeID already set.
			AndroidBarcodeView.barcodeData = (String)barcode.get("message");
		} catch (JSONException e) {
			// no barcode
		}
		
		
		// Second pass over the barcode: it clears the message and sets altText read strictly, so a
		// missing altText leaves the empty text. When barcode itself is missing, neither block
		// touches barcodeMessage and it keeps its layout text.
		try {
			JSONObject barcode = (JSONObject)JalneNoServices.passcard_obj.get("barcode");
			
			TextView barcodeMessage = (TextView)this.findViewById(R.id.barcodeMessage);
			barcodeMessage.setText("");
			barcodeMessage.setText((String)barcode.get("altText"));						
		} catch (JSONException e) {
			// no barcode
		}
		
		// header field
		try {
			// Only the first header entry is shown. An empty array makes get(0) throw
			// JSONException, which, like a missing label or value, sends control to the catch that
			// hides both views.
			JSONArray fields = (JSONArray)coupon.get("headerFields");
			JSONObject field = (JSONObject)fields.get(0);
			
			TextView hfv = (TextView)this.findViewById(R.id.headerFieldValue0);
			TextView hfn = (TextView)this.findViewById(R.id.headerFieldName0);
			
			hfv.setTextColor(foregroundColor);
			hfn.setTextColor(labelColor);
			
			hfv.setText(this.formatter(field, field.getString("value")));
			hfn.setText(field.getString("label"));
			
			// Alignment is tried separately, so a missing textAlignment keeps the text and colors
			// already set instead of hiding the field.
			try {
				this.setAlignment(hfv,field.getString("textAlignment"));
				this.setAlignment(hfn,field.getString("textAlignment"));
			} catch (Exception e) {
				
			}
						
		} catch (JSONException e) {
			TextView hfv = (TextView)this.findViewById(R.id.headerFieldValue0);
			TextView hfn = (TextView)this.findViewById(R.id.headerFieldName0);
			
			// INVISIBLE, not GONE, so the header views keep their space and the layout does not
			// shift.
			hfv.setVisibility(View.INVISIBLE);
			hfn.setVisibility(View.INVISIBLE);
		}
		
		// primary field
		try {
			// No colors or alignment are applied to the primary field, so its views keep the text
			// colors and alignment from the layout, unlike the header, secondary and auxiliary
			// fields.
			JSONArray fields = (JSONArray)coupon.get("primaryFields");
			JSONObject field = (JSONObject)fields.get(0);
			
			TextView pfv = (TextView)this.findViewById(R.id.primaryFieldValue0);
			TextView pfn = (TextView)this.findViewById(R.id.primaryFieldName0);
			
			pfv.setText(this.formatter(field, field.getString("value")));
			pfn.setText(field.getString("label"));
			
		} catch (JSONException e) {
			TextView pfv = (TextView)this.findViewById(R.id.primaryFieldValue0);
			TextView pfn = (TextView)this.findViewById(R.id.primaryFieldName0);
			
			pfv.setVisibility(View.INVISIBLE);
			pfn.setVisibility(View.INVISIBLE);
		}
		
		// Secondary Fields
		try {
			// Up to four secondary slots are filled in order within this single try. The first
			// failing slot throws out of the whole block: an array of three entries fills sec0 to
			// sec2, then get(3) ends it and sec3 stays as the layout defines it, while earlier
			// slots keep what was set.
			JSONArray fields = (JSONArray)coupon.get("secondaryFields");
			JSONObject field0 = (JSONObject)fields.get(0);
			
			TextView sfv = (TextView)this.findViewById(R.id.secFieldValue0);
			TextView sfn = (TextView)this.findViewById(R.id.secFieldName0);
			LinearLayout sec = (LinearLayout)this.findViewById(R.id.sec0);
			
			sfv.setText(this.formatter(field0, field0.getString("value")));
			sfn.setText(field0.getString("label"));
			sfv.setTextColor(foregroundColor);
			sfn.setTextColor(labelColor);
			// The container becomes VISIBLE only after its value and label are read, so a slot
			// whose field fails is never shown by this code.
			sec.setVisibility(View.VISIBLE);
			
			try {
				this.setAlignment(sfv,field0.getString("textAlignment"));
				this.setAlignment(sfn,field0.getString("textAlignment"));
			} catch (Exception e) {
				
			}
			
			JSONObject field1 = (JSONObject)fields.get(1);
			
			TextView sfv1 = (TextView)this.findViewById(R.id.secFieldValue1);
			TextView sfn1 = (TextView)this.findViewById(R.id.secFieldName1);
			LinearLayout sec1 = (LinearLayout)this.findViewById(R.id.sec1);
			
			sfv1.setText(this.formatter(field1, field1.getString("value")));
			sfn1.setText(field1.getString("label"));
			sfv1.setTextColor(foregroundColor);
			sfn1.setTextColor(labelColor);
			
			// From slot 1 on, the text views are also made VISIBLE along with their container.
			sfv1.setVisibility(View.VISIBLE);
			sfn1.setVisibility(View.VISIBLE);
			sec1.setVisibility(View.VISIBLE);
			
			try {
				this.setAlignment(sfv1,field1.getString("textAlignment"));
				this.setAlignment(sfn1,field1.getString("textAlignment"));
			} catch (Exception e) {
				
			}
			
			JSONObject field2 = (JSONObject)fields.get(2);
			
			TextView sfv2 = (TextView)this.findViewById(R.id.secFieldValue2);
			TextView sfn2 = (TextView)this.findViewById(R.id.secFieldName2);
			LinearLayout sec2 = (LinearLayout)this.findViewById(R.id.sec2);
			
			sfv2.setText(this.formatter(field2, field2.getString("value")));
			sfn2.setText(field2.getString("label"));
			sfv2.setTextColor(foregroundColor);
			sfn2.setTextColor(labelColor);
			
			sfv2.setVisibility(View.VISIBLE);
			sfn2.setVisibility(View.VISIBLE);
			sec2.setVisibility(View.VISIBLE);
			
			try {
				this.setAlignment(sfv2,field2.getString("textAlignment"));
				this.setAlignment(sfn2,field2.getString("textAlignment"));
			} catch (Exception e) {
				
			}
			
			JSONObject field3 = (JSONObject)fields.get(3);
			
			TextView sfv3 = (TextView)this.findViewById(R.id.secFieldValue3);
			TextView sfn3 = (TextView)this.findViewById(R.id.secFieldName3);
			LinearLayout sec3 = (LinearLayout)this.findViewById(R.id.sec3);
			
			sfv3.setText(this.formatter(field3, field3.getString("value")));
			sfn3.setText(field3.getString("label"));
			sfv3.setTextColor(foregroundColor);
			sfn3.setTextColor(labelColor);
			
			sfv3.setVisibility(View.VISIBLE);
			sfn3.setVisibility(View.VISIBLE);
			sec3.setVisibility(View.VISIBLE);
			
			try {
				this.setAlignment(sfv3,field3.getString("textAlignment"));
				this.setAlignment(sfn3,field3.getString("textAlignment"));
			} catch (Exception e) {
				
			}
			
		} catch (JSONException e) {

		}
		
		// Auxiliary Fields
		try {
			// Same four-slot pattern as the secondary block, on the aux views and with the same
			// early exit: for example, a one-entry array shows only aux0 and get(1) ends the
			// block.
			JSONArray fields = (JSONArray)coupon.get("auxiliaryFields");
			JSONObject field0 = (JSONObject)fields.get(0);
			
			TextView sfv = (TextView)this.findViewById(R.id.auxFieldValue0);
			TextView sfn = (TextView)this.findViewById(R.id.auxFieldName0);
			LinearLayout sec = (LinearLayout)this.findViewById(R.id.aux0);
			
			sfv.setText(this.formatter(field0, field0.getString("value")));
			sfn.setText(field0.getString("label"));
			sfv.setTextColor(foregroundColor);
			sfn.setTextColor(labelColor);
			sec.setVisibility(View.VISIBLE);
			
			try {
				this.setAlignment(sfv,field0.getString("textAlignment"));
				this.setAlignment(sfn,field0.getString("textAlignment"));
			} catch (Exception e) {
				
			}
							
			JSONObject field1 = (JSONObject)fields.get(1);
			
			TextView sfv1 = (TextView)this.findViewById(R.id.auxFieldValue1);
			TextView sfn1 = (TextView)this.findViewById(R.id.auxFieldName1);
			LinearLayout sec1 = (LinearLayout)this.findViewById(R.id.aux1);
			
			sfv1.setText(this.formatter(field1, field1.getString("value")));
			sfn1.setText(field1.getString("label"));
			sfv1.setTextColor(foregroundColor);
			sfn1.setTextColor(labelColor);
			sec1.setVisibility(View.VISIBLE);
			
			try {
				this.setAlignment(sfv1,field1.getString("textAlignment"));
				this.setAlignment(sfn1,field1.getString("textAlignment"));
			} catch (Exception e) {
				
			}
									
			JSONObject field2 = (JSONObject)fields.get(2);
			
			TextView sfv2 = (TextView)this.findViewById(R.id.auxFieldValue2);
			TextView sfn2 = (TextView)this.findViewById(R.id.auxFieldName2);
			LinearLayout sec2 = (LinearLayout)this.findViewById(R.id.aux2);
			
			sfv2.setText(this.formatter(field2, field2.getString("value")));
			sfn2.setText(field2.getString("label"));
			sfv2.setTextColor(foregroundColor);
			sfn2.setTextColor(labelColor);
			
			sfv2.setVisibility(View.VISIBLE);
			sfn2.setVisibility(View.VISIBLE);
			sec2.setVisibility(View.VISIBLE);
			
			try {
				this.setAlignment(sfv2,field2.getString("textAlignment"));
				this.setAlignment(sfn2,field2.getString("textAlignment"));
			} catch (Exception e) {
				
			}
									
			JSONObject field3 = (JSONObject)fields.get(3);
			
			TextView sfv3 = (TextView)this.findViewById(R.id.auxFieldValue3);
			TextView sfn3 = (TextView)this.findViewById(R.id.auxFieldName3);
			LinearLayout sec3 = (LinearLayout)this.findViewById(R.id.aux3);
			
			sfv3.setText(this.formatter(field3, field3.getString("value")));
			sfn3.setText(field3.getString("label"));
			sfv3.setTextColor(foregroundColor);
			sfn3.setTextColor(labelColor);
			
			sfv3.setVisibility(View.VISIBLE);
			sfn3.setVisibility(View.VISIBLE);
			sec3.setVisibility(View.VISIBLE);
			
			try {
				this.setAlignment(sfv3,field3.getString("textAlignment"));
				this.setAlignment(sfn3,field3.getString("textAlignment"));
			} catch (Exception e) {
				
			}
			
		} catch (JSONException e) {
			
		}
	}
}
