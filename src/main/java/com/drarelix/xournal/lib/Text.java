/*
 * Draws one text item at a page-unit position and size in a font chosen by name.
 */
package com.drarelix.xournal.lib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class Text implements IContent {

	public float posX;
	public float posY;
	public float size;
	public String text;
	public String font;

	private Paint paint = new Paint();
	private int color;

	public void setColor(int c){
		this.color = c;
		paint.setColor(c);
	}

	public int getColor(){
		return color;
	}
	@Override
	public void draw(Canvas canvas, int width, int height, Float scaling) {

		Typeface tf = Typeface.create(font, Typeface.NORMAL);

		// set text size
		paint.setTextSize(this.size * scaling);
		paint.setTypeface(tf);
		paint.setTextAlign(Paint.Align.LEFT);
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		// Subtracting the bounds' left and top places the text's bounding box, not its baseline,
		// at the scaled position; top is negative for glyphs above the baseline.
		canvas.drawText(text, posX * scaling - r.left, posY * scaling - r.top, paint);

	}

}
