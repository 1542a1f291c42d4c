package com.pelberen.nexttransityorkviva.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.pelberen.nexttransityorkviva.Utils;

/**
 * Makes marker icons: a text on a plain bubble with a pointer below it. The style picks the
 * bubble's colour.
 */
public class IconGenerator {

	// bubble colours by style; styles out of range use the first
	private static final int[] STYLE_COLOURS = { Color.WHITE, Color.WHITE, Color.RED,
			Color.BLUE, Color.rgb(0x2C, 0xA7, 0xCE), Color.rgb(0x2E, 0x7D, 0x32),
			Color.rgb(0x6A, 0x1B, 0x9A), Color.rgb(0xEF, 0x6C, 0x00) };

	private Context context;
	private int colour = STYLE_COLOURS[0];

	public IconGenerator(Context context) {
		this.context = context;
	}

	public void setStyle(int style) {
		colour = STYLE_COLOURS[(style >= 0 && style < STYLE_COLOURS.length) ? style : 0];
	}

	/**
	 * The text on the bubble. The pointer's tip is at the bottom centre of the bitmap.
	 */
	public Bitmap makeIcon(String text) {
		float padding = Utils.dipToPixels(context, 6);
		float pointer = Utils.dipToPixels(context, 8);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(Utils.dipToPixels(context, 14));
		// dark text on the white bubble, white text on the coloured ones
		textPaint.setColor(colour == Color.WHITE ? Color.BLACK : Color.WHITE);
		Paint.FontMetrics metrics = textPaint.getFontMetrics();

		int width = (int) Math.ceil(textPaint.measureText(text) + 2 * padding);
		int bubbleHeight = (int) Math.ceil(metrics.descent - metrics.ascent + 2 * padding);
		Bitmap bitmap = Bitmap.createBitmap(width, bubbleHeight + (int) pointer, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bubblePaint.setColor(colour);
		canvas.drawRoundRect(new RectF(0, 0, width, bubbleHeight), padding, padding, bubblePaint);
		Path tip = new Path();
		tip.moveTo(width / 2f - pointer, bubbleHeight);
		tip.lineTo(width / 2f + pointer, bubbleHeight);
		tip.lineTo(width / 2f, bubbleHeight + pointer);
		tip.close();
		canvas.drawPath(tip, bubblePaint);

		canvas.drawText(text, padding, padding - metrics.ascent, textPaint);
		return bitmap;
	}

	public float getAnchorU() {
		return 0.5f;
	}

	public float getAnchorV() {
		return 1f;
	}

}
