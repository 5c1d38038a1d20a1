package com.jalneno.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list of passes; JalneNoActivity keeps a field of this type.
 */
public class HorizontalListView extends ListView {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
