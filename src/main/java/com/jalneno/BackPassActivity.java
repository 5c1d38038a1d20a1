/*
 * Renders the back of the current pass as a simple HTML page: onCreate walks the shared array
 * JalneNoServices.passcard_back_obj, turns each entry into an escaped heading and small value
 * text, and loads the page into a WebView.
 */
package com.jalneno;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalneno.services.JalneNoServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the back of the current pass as HTML built from JalneNoServices.passcard_back_obj.
 */
public class BackPassActivity extends BasePassActivity {
	ImageView passCard;
	
	WebView webView1;
	EditText editText1;
	
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		setContentView(R.layout.activity_back_pass);
		
		passCard = (ImageView)this.findViewById(R.id.passCard);
		
		webView1 = (WebView)this.findViewById(R.id.webView1);
		String backgroundColor = null;
		
		try {
			backgroundColor = (String)JalneNoServices.passcard_obj.get("backgroundColor");
		} catch (JSONException e) {
			// no color specified;
		}
				
		JSONArray backFields = JalneNoServices.passcard_back_obj;
		
		String html = "<html><body>";
		
		// Each entry becomes an h3 label, a smaller value and a line break; for example
		// {label:"Terms", value:"A & B"} adds <h3>Terms</h3><font size=-2>A &amp; B</font><br>. A
		// JSONException is printed and the loop moves on to the next index.
		for (int i = 0; i < backFields.length(); i++) {
			JSONObject field;
			
			try {
				field = backFields.getJSONObject(i);
				
			    html = html + "<h3>";
			    html = html + TextUtils.htmlEncode(field.getString("label"));
			    html = html + "</h3><font size=-2>";			    
			    html = html + TextUtils.htmlEncode(field.getString("value"));
			    html = html + "</font><br>";				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		html = html + "</body></html>";
		
		// The page comes from the string itself, with null base and history URLs.
		webView1.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		
	}
}
