package com.jalneno.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalneno.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per stored pass: its name and organization.
 */
public class PassAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	public PassAdapter(Context context, String type) {
		this.context = context;
	}

	public void updateData(ArrayList<HashMap<String, String>> data) {
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item, parent, false);
		((TextView) row.findViewById(R.id.title)).setText(data.get(position).get("passname"));
		((TextView) row.findViewById(R.id.textView2)).setText(data.get(position).get("organization"));
		return row;
	}
}
