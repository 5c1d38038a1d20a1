package com.jalneno.services;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws the barcode of the pass being shown: barcodeData in the format barcodeID names.
 */
public class AndroidBarcodeView extends View {

	/** 0 = PDF417, 1 = QR; any other draws nothing */
	public static int barcodeID = 0;
	public static String barcodeData;

	private final Paint paint = new Paint();

	public AndroidBarcodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (barcodeData == null || (barcodeID != 0 && barcodeID != 1) || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		BarcodeFormat format = barcodeID == 1 ? BarcodeFormat.QR_CODE : BarcodeFormat.PDF_417;
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(barcodeData, format, 0, 0);
		} catch (WriterException e) {
			Log.e("AndroidBarcodeView", "cannot encode barcode", e);
			return;
		}
		// The code is scaled to fit the view, centred, on a white ground
		float scale = Math.min((float) getWidth() / matrix.getWidth(), (float) getHeight() / matrix.getHeight());
		float left = (getWidth() - scale * matrix.getWidth()) / 2;
		float top = (getHeight() - scale * matrix.getHeight()) / 2;
		canvas.drawColor(Color.WHITE);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				if (matrix.get(x, y)) {
					canvas.drawRect(left + x * scale, top + y * scale, left + (x + 1) * scale, top + (y + 1) * scale, paint);
				}
			}
		}
	}
}
