/*
 * Wraps a pass's JSON object and reads four of its top-level string fields when it is built. The
 * public static strings name JSON keys and pass styles. They are not final, so any code can
 * reassign them and change which keys later constructors read. With a non-null object, the
 * constructor reads the description, format version, pass type identifier and serial number, and
 * throws JSONException if any key is absent. A null object leaves every field null.
 */
package com.jalneno.services;

import org.json.JSONException;
import org.json.JSONObject;

public class Pass {
	// PASS KEYS
	public static String DESCRIPTION = "description";
	public static String FORMAT_VERSION = "formatVersion";
	public static String PASS_TYPE_IDENTIFIER = "passTypeIdentifier";
	public static String SERIAL_NUMBER = "serialNumber";
	public static String BOARDING_PASS_STYLE = "boardingPass";
	public static String COUPON_STYLE= "coupon";
	public static String EVENT_TICKET= "eventTicket";
	public static String GENERIC_PASS= "generic";
	public static String STORECARD = "storeCard";
	public static String PRIMARY_FIELD = "primaryField";
	public static String SECONDARY_FIELD = "secondaryField";
	public static String AUX_FIELD = "auxillaryField";
	public static String BARCODE = "barcode";
	public static String TRANSIT_TYPE = "transitType";
	
	// In Pass Fields
	public static String KEY = "key";
	public static String LABEL = "label";
	public static String VALUE = "value";
	
	
	// PASS INFO
	private JSONObject data;
	private String description;
	private String formatVersion;
	private String passTypeIdentifier;
	private String serialNumber;
	
	private String pass_style;
	private String pass_style_data;

	
	public Pass(JSONObject raw_data) throws JSONException{
		if(raw_data != null){
			// The object is stored without copying, so getData returns the caller's JSONObject.
			// Later edits to it do not change the four strings cached below.
			data = raw_data; 
			
			
			description = data.getString(DESCRIPTION);
			formatVersion = data.getString(FORMAT_VERSION);
			passTypeIdentifier = data.getString(PASS_TYPE_IDENTIFIER);
			serialNumber = data.getString(SERIAL_NUMBER);
			
		}
		
	}
	
	private String determinePassStyle(){ 
		return "";
	}

	public JSONObject getData() {
		return data;
	}


	public String getDescription() {
		return description;
	}
	

	public String getFormatVersion() {
		return formatVersion;
	}
	

	public String getPassTypeIdentifier() {
		return passTypeIdentifier;
	}
	

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getPass_style() {
		return pass_style;
	}
	
	

}
