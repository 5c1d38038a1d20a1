/*
 * Renders an event-ticket pass from state that JalneNoServices holds in static fields: the decoded
 * bitmaps (logo, thumbnail, strip, background) and the parsed pass JSON in passcard_obj, which
 * must be set before this activity starts because it is dereferenced without a null check.
 * onCreate inflates the layout, shows or hides each image, and resolves the background, foreground
 * and label colors. It then fills fixed view slots from the "eventTicket" object: one header
 * field, one primary field, and up to four secondary and four auxiliary fields. Barcode type and
 * payload go into static fields of AndroidBarcodeView rather than onto the view instance. Missing
 * JSON keys are caught and leave views hidden, blank or at their layout defaults, so the screen
 * still opens.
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
 * Every view is filled once in onCreate; the activity keeps no other state.
 */
public class EventPassActivity extends BasePassActivity {

	/**
	 * Image views looked up in onCreate; each one with no matching bitmap is set to GONE so it
	 * takes no space.
	 */
	ImageView passCard, background ,logo, thumbnail, strip;
	/**
	 * Assigned only when the pass JSON has a "barcode" object.
	 */
	AndroidBarcodeView barcodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, or those lookups return
		// null.
		setContentView(R.layout.activity_event_pass);

		logo = (ImageView)findViewById(R.id.logo);
		passCard = (ImageView)findViewById(R.id.passCard);
		thumbnail = (ImageView)findViewById(R.id.thumbnail);
		background = (ImageView)findViewById(R.id.background);
		strip = (ImageView)findViewById(R.id.strip);
		
		if(JalneNoServices.logo!=null)
			logo.setImageBitmap(JalneNoServices.logo);
		else
			logo.setVisibility(View.GONE);
		
		if(JalneNoServices.thumbnail!=null){
			thumbnail.setImageBitmap(JalneNoServices.thumbnail);
		}
		else{
			thumbnail.setVisibility(View.GONE);
		}
		
		if(JalneNoServices.strip!=null){
			strip.setImageBitmap(JalneNoServices.strip);
		}
		else{
			strip.setVisibility(View.GONE);
		}
		
		// Stays null when "backgroundColor" is missing; it is only used when there is no
		// background bitmap.
		String backgroundColor=null;
		try {
			backgroundColor = (String)JalneNoServices.passcard_obj.get("backgroundColor") ;
		} catch (JSONException e) {
		}
		
		// With a background bitmap, a blurred copy (fastblur with 15) fills the background view;
		// without one, that view is hidden and the solid color goes onto passCard instead.
		if(JalneNoServices.background!=null){
			background.setImageBitmap(fastblur(JalneNoServices.background, 15));
		}
		else{
			background.setVisibility(View.GONE);
			passCard.setBackgroundColor(getRGBColor(backgroundColor));
		}
		
		String colorValue = null;
		try {
			colorValue = (String)JalneNoServices.passcard_obj.get("foregroundColor") ;
		} catch (JSONException e) {
		}
		int foreColor = getRGBColor(colorValue);
		// Reset so that a missing "labelColor" does not reuse the foreground value read just
		// above.
		colorValue = null;
		try {
			colorValue = JalneNoServices.passcard_obj.getString("labelColor");
		} catch (JSONException e) {
		}
		int labelColor = getRGBColor(colorValue);
		// Starts as an empty object so that, if "eventTicket" is missing, each later field lookup
		// throws a caught JSONException instead of a NullPointerException.
		JSONObject eventTicket = new JSONObject();
		
		try {
			eventTicket = (JSONObject) JalneNoServices.passcard_obj.get("eventTicket");
		} catch (JSONException e) {
		}
		
		FontFitTextView logoName = (FontFitTextView)findViewById(R.id.logoName);
		try{
			// Both an empty "logoText" and a missing key hide the title view.
			String s = (String) JalneNoServices.passcard_obj.get("logoText");
			if(s.length() > 0){
				logoName.setTextColor(foreColor);
				logoName.setText("");
				logoName.setText((String) JalneNoServices.passcard_obj.get("logoText"));
			}
			else{
				logoName.setVisibility(View.GONE);
			}
		}catch(JSONException e){
			logoName.setVisibility(View.GONE);
		}
		
		// Cleared first because the field is static and would otherwise still hold the previous
		// pass's barcode when this pass has none.
		AndroidBarcodeView.barcodeData = null;
		try{
			JSONObject j = (JSONObject) JalneNoServices.passcard_obj.get("barcode");
			TextView barcodeMessage = (TextView)findViewById(R.id.barcodeMessage);
			barcodeMessage.setTextColor(foreColor);
			// optString yields an empty string when "altText" is missing, so this line never
			// throws.
			barcodeMessage.setText(j.optString("altText"));
			barcodeView = (AndroidBarcodeView)findViewById(R.id.androidBarcodeView1);
			String format = (String)j.get("format");
			// Maps the format name case-insensitively to an id: PDF417 gives 0, QR gives 1, and
			// any other name gives -1. If "message" is then missing, barcodeID keeps the new value
			// while barcodeData stays null.
			if(format.equalsIgnoreCase("PKBarcodeFormatPDF417"))
				AndroidBarcodeView.barcodeID = 0;
			else if(format.equalsIgnoreCase("PKBarcodeFormatQR"))
				AndroidBarcodeView.barcodeID = 1;
			else
				AndroidBarcodeView.barcodeID = -1;
			AndroidBarcodeView.barcodeData = (String)j.get("message");
		}catch(JSONException e){
		}
		
		
		// Sets the alt text again using get. When "altText" is missing, that call throws and the
		// text set by optString above stays on screen.
		try{
			JSONObject j = (JSONObject) JalneNoServices.passcard_obj.get("barcode");
			TextView barcodeMessage = (TextView)findViewById(R.id.barcodeMessage);
			barcodeMessage.setText("");
			barcodeMessage.setText((String) j.get("altText"));
		}catch(JSONException e){
		}
		
		// Only the first header entry is used. A missing array or an empty one (org.json's get(0)
		// throws on an out-of-range index) makes both views INVISIBLE, which keeps their space in
		// the layout.
		try {
			JSONArray ja = (JSONArray) eventTicket.get("headerFields");
			JSONObject j = (JSONObject) ja.get(0);
			TextView headerFieldValue = (TextView)findViewById(R.id.headerFieldValue0);
			TextView headerFieldName = (TextView)findViewById(R.id.headerFieldName0);
			headerFieldValue.setTextColor(foreColor);
			headerFieldName.setTextColor(labelColor);
			// The value goes through the inherited formatter together with its field object; the
			// label is shown as given.
			headerFieldValue.setText(formatter(j, j.getString("value")));
			headerFieldName.setText(j.getString("label"));
			// The inner catch means a missing "textAlignment" only keeps the layout's alignment
			// and does not hide the field.
			try{
				setAlignment(headerFieldValue,j.getString("textAlignment"));
				setAlignment(headerFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
		} catch (JSONException e) {
			TextView headerFieldValue = (TextView)findViewById(R.id.headerFieldValue0);
			TextView headerFieldName = (TextView)findViewById(R.id.headerFieldName0);
			headerFieldValue.setVisibility(View.INVISIBLE);
			headerFieldName.setVisibility(View.INVISIBLE);
		}
		
		// Primary views get no text color here, so they keep whatever color the layout gives them.
		try {
			JSONArray ja = (JSONArray) eventTicket.get("primaryFields");
			JSONObject j = (JSONObject) ja.get(0);
			TextView primaryFieldValue = (TextView)findViewById(R.id.primaryFieldValue0);
			TextView primaryFieldName = (TextView)findViewById(R.id.primaryFieldName0);
			primaryFieldValue.setText(formatter(j, j.getString("value")));
			primaryFieldName.setText(j.getString("label"));
			try{
				setAlignment(primaryFieldValue,j.getString("textAlignment"));
				setAlignment(primaryFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
		} catch (JSONException e) {
			TextView primaryFieldValue = (TextView)findViewById(R.id.primaryFieldValue0);
			TextView primaryFieldName = (TextView)findViewById(R.id.primaryFieldName0);
			primaryFieldValue.setVisibility(View.INVISIBLE);
			primaryFieldName.setVisibility(View.INVISIBLE);
		}
		
		// The four secondary slots are filled in order inside one try. The first missing index
		// throws and skips the rest, so a two-entry array fills sec0 and sec1 and leaves sec2 and
		// sec3 untouched.
		try {
			JSONArray ja = (JSONArray) eventTicket.get("secondaryFields");
			JSONObject j = (JSONObject) ja.get(0);
			TextView secFieldValue = (TextView)findViewById(R.id.secFieldValue0);
			TextView secFieldName = (TextView)findViewById(R.id.secFieldName0);
			LinearLayout sec = (LinearLayout)findViewById(R.id.sec0);
			secFieldValue.setText(formatter(j, j.getString("value")));
			secFieldName.setText(j.getString("label"));
			secFieldValue.setTextColor(foreColor);
			secFieldName.setTextColor(labelColor);
			// A row container is made visible only after its value and label are set.
			sec.setVisibility(View.VISIBLE);
			try{
				setAlignment(secFieldValue,j.getString("textAlignment"));
				setAlignment(secFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
			
			j = (JSONObject) ja.get(1);
			secFieldValue = (TextView)findViewById(R.id.secFieldValue1);
			secFieldName = (TextView)findViewById(R.id.secFieldName1);
			sec = (LinearLayout)findViewById(R.id.sec1);
			secFieldValue.setText(formatter(j, j.getString("value")));
			secFieldName.setText(j.getString("label"));
			secFieldValue.setTextColor(foreColor);
			secFieldName.setTextColor(labelColor);
			secFieldValue.setVisibility(View.VISIBLE);
			secFieldName.setVisibility(View.VISIBLE);
			sec.setVisibility(View.VISIBLE);
			try{
				setAlignment(secFieldValue,j.getString("textAlignment"));
				setAlignment(secFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
			
			j = (JSONObject) ja.get(2);
			secFieldValue = (TextView)findViewById(R.id.secFieldValue2);
			secFieldName = (TextView)findViewById(R.id.secFieldName2);
			sec = (LinearLayout)findViewById(R.id.sec2);
			secFieldValue.setText(formatter(j, j.getString("value")));
			secFieldName.setText(j.getString("label"));
			secFieldValue.setTextColor(foreColor);
			secFieldName.setTextColor(labelColor);
			secFieldValue.setVisibility(View.VISIBLE);
			secFieldName.setVisibility(View.VISIBLE);
			sec.setVisibility(View.VISIBLE);
			try{
				setAlignment(secFieldValue,j.getString("textAlignment"));
				setAlignment(secFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
			
			j = (JSONObject) ja.get(3);
			secFieldValue = (TextView)findViewById(R.id.secFieldValue3);
			secFieldName = (TextView)findViewById(R.id.secFieldName3);
			sec = (LinearLayout)findViewById(R.id.sec3);
			secFieldValue.setText(formatter(j, j.getString("value")));
			secFieldName.setText(j.getString("label"));
			secFieldValue.setTextColor(foreColor);
			secFieldName.setTextColor(labelColor);
			secFieldValue.setVisibility(View.VISIBLE);
			secFieldName.setVisibility(View.VISIBLE);
			sec.setVisibility(View.VISIBLE);
			try{
				setAlignment(secFieldValue,j.getString("textAlignment"));
				setAlignment(secFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
			
		} catch (JSONException e) {
		}
		
		// Auxiliary fields follow the same in-order pattern as the secondary ones. With three
		// entries, ja.get(3) throws, aux3 is never touched, and the first three rows keep their
		// content.
		try {
			JSONArray ja = (JSONArray) eventTicket.get("auxiliaryFields");
			JSONObject j = (JSONObject) ja.get(0);
			TextView auxFieldValue = (TextView)findViewById(R.id.auxFieldValue0);
			TextView auxFieldName = (TextView)findViewById(R.id.auxFieldName0);
			LinearLayout aux = (LinearLayout)findViewById(R.id.aux0);
			auxFieldValue.setText(formatter(j, j.getString("value")));
			auxFieldName.setText(j.getString("label"));
			auxFieldValue.setTextColor(foreColor);
			auxFieldName.setTextColor(labelColor);
			aux.setVisibility(View.VISIBLE);
			try{
				setAlignment(auxFieldValue,j.getString("textAlignment"));
				setAlignment(auxFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
			
			j = (JSONObject) ja.get(1);
			auxFieldValue = (TextView)findViewById(R.id.auxFieldValue1);
			auxFieldName = (TextView)findViewById(R.id.auxFieldName1);
			aux = (LinearLayout)findViewById(R.id.aux1);
			auxFieldValue.setText(formatter(j, j.getString("value")));
			auxFieldName.setText(j.getString("label"));
			auxFieldValue.setTextColor(foreColor);
			auxFieldName.setTextColor(labelColor);
			aux.setVisibility(View.VISIBLE);
			try{
				setAlignment(auxFieldValue,j.getString("textAlignment"));
				setAlignment(auxFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
			
			j = (JSONObject) ja.get(2);
			auxFieldValue = (TextView)findViewById(R.id.auxFieldValue2);
			auxFieldName = (TextView)findViewById(R.id.auxFieldName2);
			aux = (LinearLayout)findViewById(R.id.aux2);
			auxFieldValue.setText(formatter(j, j.getString("value")));
			auxFieldName.setText(j.getString("label"));
			auxFieldValue.setTextColor(foreColor);
			auxFieldName.setTextColor(labelColor);
			auxFieldValue.setVisibility(View.VISIBLE);
			auxFieldName.setVisibility(View.VISIBLE);
			aux.setVisibility(View.VISIBLE);
			try{
				setAlignment(auxFieldValue,j.getString("textAlignment"));
				setAlignment(auxFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
			
			j = (JSONObject) ja.get(3);
			auxFieldValue = (TextView)findViewById(R.id.auxFieldValue3);
			auxFieldName = (TextView)findViewById(R.id.auxFieldName3);
			aux = (LinearLayout)findViewById(R.id.aux3);
			auxFieldValue.setText(formatter(j, j.getString("value")));
			auxFieldName.setText(j.getString("label"));
			auxFieldValue.setTextColor(foreColor);
			auxFieldName.setTextColor(labelColor);
			auxFieldValue.setVisibility(View.VISIBLE);
			auxFieldName.setVisibility(View.VISIBLE);
			aux.setVisibility(View.VISIBLE);
			try{
				setAlignment(auxFieldValue,j.getString("textAlignment"));
				setAlignment(auxFieldName,j.getString("textAlignment"));
			}catch(Exception e){
				
			}
			
		} catch (JSONException e) {
		}

	}

}
