/*
 * Builds the store card screen in one run of onCreate, reading the pass JSON and the logo and
 * strip bitmaps from static fields of JalneNoServices. It first turns the three color names into
 * ints through the base class getRGBColor. It then fills the views group by group: logo text,
 * barcode, header, primary, secondary and auxiliary fields. Each group sits in its own try block,
 * so a missing or malformed key ends only that group and the screen keeps whatever was set so far.
 * The barcode is passed on by writing the static barcodeID and barcodeData fields of
 * AndroidBarcodeView.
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
 * Shows a store card pass from JalneNoServices.passcard_obj. It fills the header, primary, up to
 * four secondary and up to four auxiliary slots from the "storeCard" dictionary. Any part the pass
 * lacks is left hidden or at its layout default.
 */
public class StorePassActivity extends BasePassActivity {
	ImageView  logo;
	ImageView  strip;
	ImageView  passCard;
	AndroidBarcodeView  barcodeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android throws if an activity skips super.onCreate; it runs here before the layout is
		// set or any view is looked up.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_store_pass);
		
		// These lookups only work after setContentView above; moved earlier, findViewById would
		// return null and each view would be null.
		logo=(ImageView) findViewById(R.id.logo);  
		strip=(ImageView) findViewById(R.id.strip);
		passCard=(ImageView) findViewById(R.id.passCard);
		barcodeView=(AndroidBarcodeView) findViewById(R.id.androidBarcodeView1);
		
		// The logo and strip bitmaps come from JalneNoServices' static fields. When either is
		// null its view is GONE, so the layout closes the gap.
		if (JalneNoServices.logo!=null){logo.setImageBitmap(JalneNoServices.logo);}
		else{
			logo.setVisibility(View.GONE);
		}
		if (JalneNoServices.strip!=null){strip.setImageBitmap(JalneNoServices.strip);}
		else{
			strip.setVisibility(View.GONE);
		}
		
		 String backgroundColor=null;
		try {
			// If backgroundColor is absent, get throws, the empty catch leaves null, and
			// getRGBColor below receives null; the color that yields is decided in the base class.
			backgroundColor=(String)JalneNoServices.passcard_obj.get("backgroundColor");
		} catch (JSONException e1) {
		}
		 passCard.setBackgroundColor(getRGBColor(backgroundColor));
		 
		 String foregroundColorName=null;
		 try {
			foregroundColorName=(String)JalneNoServices.passcard_obj.get("foregroundColor");
		} catch (JSONException e1) {
		}
		 int foreColor=getRGBColor(foregroundColorName);
		 
		 String labelColorName=null;
		 try {
			// getString, unlike the casts used for the other two colors, also accepts a non-string
			// value by turning it into text; a missing key still throws and leaves null.
			labelColorName=JalneNoServices.passcard_obj.getString("labelColor");
		} catch (JSONException e1) {
		}
		 int labelColor=getRGBColor(labelColorName);
		 
		 // Every field group below reads from this "storeCard" object. It stays empty when the key
		 // is absent, so the groups are left hidden.
		 JSONObject storeCard=new JSONObject();
		 try {
			 storeCard=(JSONObject) JalneNoServices.passcard_obj.get("storeCard");
		} catch (JSONException e1) {
		} 
		 
	
		 
		 
		 FontFitTextView logoName=(FontFitTextView) findViewById(R.id.logoName);
		 
		 try {
				// Three outcomes: a missing logoText key throws and hides the view, an empty
				// string also hides it, and any other text is shown in foreColor. GONE rather than
				// INVISIBLE frees the space the view would take.
				String s=(String) JalneNoServices.passcard_obj.get("logoText");
				if (s.length()> 0){
					logoName.setTextColor(foreColor);
					logoName.setText("");
					logoName.setText((String) JalneNoServices.passcard_obj.get("logoText"));
				}
				else {
					logoName.setVisibility(View.GONE);
				}
			} catch (JSONException e1) {
				logoName.setVisibility(View.GONE);
			}   
		 
		
		 //get barcode
			AndroidBarcodeView.barcodeData=null;
			// If the pass has no barcode object, get throws at once. barcodeData then stays null,
			// while barcodeID keeps whatever an earlier pass set, since both fields are static.
			try{
				JSONObject barcodeFields = (JSONObject) JalneNoServices.passcard_obj.get("barcode");
			
				 
				 TextView barcodeMessage=(TextView) findViewById(R.id.barcodeMessage);
				 barcodeMessage.setTextColor(foreColor);
				 // optString yields an empty string when altText is missing, so the message is
				 // blanked instead of jumping to the catch before the format is read.
				 barcodeMessage.setText(barcodeFields.optString("altText"));
				 barcodeView=(AndroidBarcodeView) findViewById(R.id.androidBarcodeView1);
				 // barcodeID and barcodeData are static on AndroidBarcodeView, so barcodeData is
				 // cleared above: a pass without a barcode shows none. Another format draws nothing.
				 String s=(String)barcodeFields.get("format");
				 // barcode id: 0 = PDF417, 1 = QR
				 if (s.equalsIgnoreCase("PKBarcodeFormatPDF417")){AndroidBarcodeView.barcodeID=0;}
				 else if (s.equalsIgnoreCase("PKBarcodeFormatQR")){AndroidBarcodeView.barcodeID=1;}
				 else {AndroidBarcodeView.barcodeID=-1;}
				 // message is read last, so barcodeData is set only when both format and message
				 // exist. With format PKBarcodeFormatQR and a message present, barcodeID is 1 and
				 // barcodeData holds that message.
				 AndroidBarcodeView.barcodeData=(String)barcodeFields.get("message");
			}
			catch (JSONException e1) {
			}
		
		 //get barcode
		try{
			// This second read of the barcode runs after the first, so its altText wins. When
			// altText is absent, get throws and the empty text from optString above stays; when
			// present, the same text is set again.
			JSONObject barcodeFields = (JSONObject) JalneNoServices.passcard_obj.get("barcode");
		
				
				 TextView barcodeMessage=(TextView) findViewById(R.id.barcodeMessage);
				 barcodeMessage.setText("");
				 barcodeMessage.setText((String)barcodeFields.get("altText"));
		}
		catch (JSONException e1) {
		}
		 
		try{
			// Only the first header entry is used. An empty array makes get(0) throw, as does a
			// missing value or label. The catch then makes both views INVISIBLE, which keeps their
			// space in the layout, unlike GONE.
			JSONArray headerFields = (JSONArray) storeCard.get("headerFields");	 
		 JSONObject headerField = (JSONObject) headerFields.get(0); 
		 
		 TextView headerFieldValue0=(TextView) findViewById(R.id.headerFieldValue0);
		 TextView headerFieldName0=(TextView) findViewById(R.id.headerFieldName0);
		 
		 headerFieldValue0.setTextColor(foreColor);
		 headerFieldName0.setTextColor(labelColor);
		 
		 // formatter comes from the base class and gets both the field object and its raw value;
		 // its result is the text shown.
		 headerFieldValue0.setText(formatter(headerField,headerField.getString("value"))); 
		 headerFieldName0.setText(headerField.getString("label"));
		 
		 // Alignment is optional: a missing textAlignment throws here and is swallowed, leaving
		 // the layout's own alignment without hiding the field as the outer catch would.
		 try{
		 setAlignment (headerFieldValue0,headerField.getString("textAlignment"));
		 setAlignment (headerFieldName0,headerField.getString("textAlignment"));
		 }
		 catch (Exception e) {
		} 
		}
		catch (JSONException e) {
			TextView headerFieldValue0=(TextView) findViewById(R.id.headerFieldValue0);
			TextView headerFieldName0=(TextView) findViewById(R.id.headerFieldName0);
			headerFieldValue0.setVisibility(View.INVISIBLE);
			headerFieldName0.setVisibility(View.INVISIBLE);
		}
		 
		 
		try{
			// Unlike the header, this group sets neither foreColor nor labelColor, so the primary
			// texts keep the colors the layout gives them. Only entry 0 is read.
			JSONArray PrimaryFields = (JSONArray) storeCard.get("primaryFields");
		 
			JSONObject PrimaryField = (JSONObject) PrimaryFields.get(0);
		
		
			 TextView PrimaryFieldValue0=(TextView) findViewById(R.id.primaryFieldValue0);
			 TextView PrimaryFieldName0=(TextView) findViewById(R.id.primaryFieldName0);
			
			 PrimaryFieldValue0.setText(formatter(PrimaryField,PrimaryField.getString("value"))); 
			 PrimaryFieldName0.setText(PrimaryField.getString("label"));
		}
		catch (JSONException e) {
			TextView PrimaryFieldValue0=(TextView) findViewById(R.id.primaryFieldValue0);
			TextView PrimaryFieldName0=(TextView) findViewById(R.id.primaryFieldName0);
			PrimaryFieldValue0.setVisibility(View.INVISIBLE);
			PrimaryFieldName0.setVisibility(View.INVISIBLE);
		}
		 
		//sec fields
		try{
		// All four secondary slots share one try, so they fill in order and stop at the first
		// failure. With a two-entry array, slots 0 and 1 fill, get(2) throws, and slots 2 and 3
		// keep the visibility the layout gives them. The catch is empty, so nothing already shown
		// is hidden again.
		JSONArray SecFields = (JSONArray) storeCard.get("secondaryFields");
		 
		//sec 0
		JSONObject SecField = (JSONObject) SecFields.get(0);
		 
		TextView SecFieldValue0=(TextView) findViewById(R.id.secFieldValue0);
		TextView SecFieldName0=(TextView) findViewById(R.id.secFieldName0);
		LinearLayout SecLayout0=(LinearLayout) findViewById(R.id.sec0);
		
		SecFieldValue0.setText(formatter(SecField,SecField.getString("value"))); 
		SecFieldName0.setText(SecField.getString("label"));
		SecFieldValue0.setTextColor(foreColor);
		SecFieldName0.setTextColor(labelColor);
		
		// The container is shown only after value and label were read; if either key is missing,
		// the exception skips this line and the container keeps its layout default. Slot 0 makes
		// only the container visible, while slots 1 to 3 also set their two text views.
		SecLayout0.setVisibility(View.VISIBLE);
		try{
		setAlignment (SecFieldValue0,SecField.getString("textAlignment"));
		setAlignment (SecFieldName0,SecField.getString("textAlignment"));
		}
		catch (Exception e) {
		}
		//sec 1
		JSONObject SecField1 = (JSONObject) SecFields.get(1);
		TextView SecFieldValue1=(TextView) findViewById(R.id.secFieldValue1);
		TextView SecFieldName1=(TextView) findViewById(R.id.secFieldName1);
		LinearLayout SecLayout1=(LinearLayout) findViewById(R.id.sec1);
					
		SecFieldValue1.setText(formatter(SecField1,SecField1.getString("value"))); 
		SecFieldName1.setText(SecField1.getString("label"));
		SecFieldValue1.setTextColor(foreColor);
		SecFieldName1.setTextColor(labelColor);
		SecFieldValue1.setVisibility(View.VISIBLE);
		SecFieldName1.setVisibility(View.VISIBLE);
		SecLayout1.setVisibility(View.VISIBLE);
		try{
			setAlignment (SecFieldValue1,SecField1.getString("textAlignment"));
			setAlignment (SecFieldName1,SecField1.getString("textAlignment"));
			}
			catch (Exception e) {
			}
		
		//sec 2
		JSONObject SecField2 = (JSONObject) SecFields.get(2);
			
		TextView SecFieldValue2=(TextView) findViewById(R.id.secFieldValue2);
		TextView SecFieldName2=(TextView) findViewById(R.id.secFieldName2);
		LinearLayout SecLayout2=(LinearLayout) findViewById(R.id.sec2);
		SecFieldValue2.setText(formatter(SecField2,SecField2.getString("value"))); 
		SecFieldName2.setText(SecField2.getString("label"));
		SecFieldValue2.setTextColor(foreColor);
		SecFieldName2.setTextColor(labelColor);
		SecFieldValue2.setVisibility(View.VISIBLE);
		SecFieldName2.setVisibility(View.VISIBLE);
		SecLayout2.setVisibility(View.VISIBLE);
		try{
		setAlignment (SecFieldValue2,SecField2.getString("textAlignment"));
		setAlignment (SecFieldName2,SecField2.getString("textAlignment"));
		}
		catch (Exception e) {
		}
		//sec 3
		JSONObject SecField3 = (JSONObject) SecFields.get(3);
				
		TextView SecFieldValue3=(TextView) findViewById(R.id.secFieldValue3);
		TextView SecFieldName3=(TextView) findViewById(R.id.secFieldName3);
		LinearLayout SecLayout3=(LinearLayout) findViewById(R.id.sec3);
		SecFieldValue3.setText(formatter(SecField3,SecField3.getString("value"))); 
		SecFieldName3.setText(SecField3.getString("label"));
		SecFieldValue3.setTextColor(foreColor);
		SecFieldName3.setTextColor(labelColor);
		SecFieldValue3.setVisibility(View.VISIBLE);
		SecFieldName3.setVisibility(View.VISIBLE);
		// Slot 3 is the last one filled; any secondary entries past index 3 are never read.
		SecLayout3.setVisibility(View.VISIBLE);
		try{
		setAlignment (SecFieldValue3,SecField3.getString("textAlignment"));
		setAlignment (SecFieldName3,SecField3.getString("textAlignment"));
		}
		catch (Exception e) {
		}
		
		}
		catch (JSONException e) {
			
		}
		 try{
				// The auxiliary slots follow the secondary pattern: one shared try, filled in
				// order from index 0. They stop at the first entry that is missing or lacks value
				// or label, and the empty catch hides nothing.
				JSONArray AuxFields = (JSONArray) storeCard.get("auxiliaryFields");
			 
			 
			//aux 0
			JSONObject AuxField = (JSONObject) AuxFields.get(0);
			 
			TextView AuxFieldValue0=(TextView) findViewById(R.id.auxFieldValue0);
			TextView AuxFieldName0=(TextView) findViewById(R.id.auxFieldName0);
			LinearLayout AuxLayout0=(LinearLayout) findViewById(R.id.aux0);
			AuxFieldValue0.setText(formatter(AuxField,AuxField.getString("value"))); 
			AuxFieldName0.setText(AuxField.getString("label"));
			AuxFieldValue0.setTextColor(foreColor);
			AuxFieldName0.setTextColor(labelColor);
			// Aux slots 0 and 1 make only their container visible; slots 2 and 3 below also mark
			// their two text views VISIBLE.
			AuxLayout0.setVisibility(View.VISIBLE);
			try{
			setAlignment (AuxFieldValue0,AuxField.getString("textAlignment"));
			setAlignment (AuxFieldName0,AuxField.getString("textAlignment"));
			}
			catch (Exception e) {
			}
			//aux 1
			JSONObject AuxField1 = (JSONObject) AuxFields.get(1);
			TextView AuxFieldValue1=(TextView) findViewById(R.id.auxFieldValue1);
			TextView AuxFieldName1=(TextView) findViewById(R.id.auxFieldName1);
			LinearLayout AuxLayout1=(LinearLayout) findViewById(R.id.aux1);
			
			AuxFieldValue1.setText(formatter(AuxField1,AuxField1.getString("value"))); 
			AuxFieldName1.setText(AuxField1.getString("label"));
			AuxFieldValue1.setTextColor(foreColor);
			AuxFieldName1.setTextColor(labelColor);
			AuxLayout1.setVisibility(View.VISIBLE);
			try{
			setAlignment (AuxFieldValue1,AuxField1.getString("textAlignment"));
			setAlignment (AuxFieldName1,AuxField1.getString("textAlignment"));
			}
			catch (Exception e) {
			}
			//aux 2
			JSONObject AuxField2 = (JSONObject) AuxFields.get(2);
				
			TextView AuxFieldValue2=(TextView) findViewById(R.id.auxFieldValue2);
			TextView AuxFieldName2=(TextView) findViewById(R.id.auxFieldName2);
			LinearLayout AuxLayout2=(LinearLayout) findViewById(R.id.aux2);
			AuxFieldValue2.setText(formatter(AuxField2,AuxField2.getString("value"))); 
			AuxFieldName2.setText(AuxField2.getString("label"));
			AuxFieldValue2.setTextColor(foreColor);
			AuxFieldName2.setTextColor(labelColor);
			AuxFieldValue2.setVisibility(View.VISIBLE);
			AuxFieldName2.setVisibility(View.VISIBLE);
			AuxLayout2.setVisibility(View.VISIBLE);
			try{
			setAlignment (AuxFieldValue2,AuxField2.getString("textAlignment"));
			setAlignment (AuxFieldName2,AuxField2.getString("textAlignment"));
			}
			catch (Exception e) {
			}
			
			//aux 3
			JSONObject AuxField3 = (JSONObject) AuxFields.get(3);
					
			TextView AuxFieldValue3=(TextView) findViewById(R.id.auxFieldValue3);
			TextView AuxFieldName3=(TextView) findViewById(R.id.auxFieldName3);
			LinearLayout AuxLayout3=(LinearLayout) findViewById(R.id.aux3);
			AuxFieldValue3.setText(formatter(AuxField3,AuxField3.getString("value"))); 
			AuxFieldName3.setText(AuxField3.getString("label"));
			AuxFieldValue3.setTextColor(foreColor);
			AuxFieldName3.setTextColor(labelColor);
			AuxFieldValue3.setVisibility(View.VISIBLE);
			AuxFieldName3.setVisibility(View.VISIBLE);
			// This is the last auxiliary slot; entries past index 3 in auxiliaryFields are never
			// read.
			AuxLayout3.setVisibility(View.VISIBLE);
			try{
			setAlignment (AuxFieldValue3,AuxField3.getString("textAlignment"));
			setAlignment (AuxFieldName3,AuxField3.getString("textAlignment"));
			}
			catch (Exception e) {
			}
			
			}
			catch (JSONException e) {
				
			}
			 
			
	}
}
