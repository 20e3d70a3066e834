/*
 * Paints a page background either as a fill colour with optional ruled, lined or graph lines, or
 * as a page rendered from the parent Xournal's PDF core. Both branches first shrink the requested
 * size to the page's width-to-height ratio so the background is not stretched. The PDF branch
 * caches its rendered bitmap and re-renders only when the needed bitmap width changes.
 */
package com.drarelix.xournal.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

public class Background implements IContent {

	public static final String STYLE_PLAIN = "plain";
	public static final String STYLE_RULED = "ruled";
	public static final String STYLE_LINED = "lined";
	public static final String STYLE_GRAPH = "graph";
	public static final String PDF = "pdf";
	public static final String PIXMAP = "pixmap";
	public static final String SOLID = "solid";
	public static final String ABSOLUTE = "absolute";
	public static final String ATTACH = "attach";

	/**
	 * Ruling sizes are in page units and are multiplied by the draw scaling.
	 */
	public static final float RULING_THICKNESS = 1f;
	public static final int RULING_TOPMARGIN = 80;
	public static final int RULING_BOTTOMMARGIN = 24;
	public static final int RULING_LEFTMARGIN = 72;
	public static final int RULING_SPACING = 24;
	public static final float RULING_GRAPHSPACING = 14.17f;
	public static final int RULING_MARGINCOLOR = Color.parseColor("#ff0080");

	public static final int RULING_COLOR = Color.parseColor("#40a0ff");

	public Page parentPage;
	public String type;
	public String style;
	public int color;
	public String domain;
	public String filename;
	public int pageno;

	private Bitmap myBitmap;
	private int prevScaleWidth;

	public Background() {
		this.prevScaleWidth = 0;
	}

	/**
	 * Copies only the descriptive fields and binds the copy to p; the cached bitmap is not carried
	 * over, so the copy renders its own on its first draw.
	 */
	public Background getCopy(Page p) {
		Background b = new Background();
		b.parentPage = p;
		b.type = this.type;
		b.style = this.style;
		b.color = this.color;
		b.domain = this.domain;
		b.filename = this.filename;
		b.pageno = this.pageno;

		return b;
	}

	@Override
	public void draw(Canvas canvas, int width, int height, Float coordScale) {
		if (this.type.equals(SOLID)) {

			Log.d("xournal-background",
					"canvas: " + width + "|" + height);

			//correct canvas if diff-orientation
			double ratio = parentPage.getWidthHeightRatio();
			// Example: a 612x792 page (ratio about 0.773) on a 1080x1920 canvas. Since 1080 is not
			// above 1920 x 0.773, the height becomes 1080 / 0.773, about 1397.
			if (width > height * ratio) {
				width = (int) (height * ratio);
			} else {
				height = (int) (width / ratio);
			}

			// Pixels per page unit, for example 1080 / 612, about 1.76; the ruling pen is twice
			// RULING_THICKNESS times this.
			Float scaling = width / this.parentPage.width;

			canvas.drawColor(this.color);
			Paint paint = new Paint();
			paint.setColor(RULING_COLOR);
			paint.setStrokeWidth(RULING_THICKNESS * scaling * 2.0f);

			// compute ruling table
			switch (this.style) {
			case STYLE_PLAIN:
				// plain
				break;
			case STYLE_RULED:
				// ruled (24px spacing)
				for (int i = RULING_TOPMARGIN; i < (this.parentPage.height - RULING_BOTTOMMARGIN); i += RULING_SPACING) {
					canvas.drawLine(0, i * scaling, width, i * scaling, paint);
				}
				break;
			case STYLE_LINED:
				// ruled (24px spacing)
				for (int i = RULING_TOPMARGIN; i < (this.parentPage.height - RULING_BOTTOMMARGIN); i += RULING_SPACING) {
					canvas.drawLine(0, i * scaling, width, i * scaling, paint);
				}
				// extra: margin
				paint.setColor(RULING_MARGINCOLOR);
				canvas.drawLine(RULING_LEFTMARGIN * scaling, 0, RULING_LEFTMARGIN * scaling, height,
						paint);
				break;
			case STYLE_GRAPH:
				// The graph grid has lines every 14.17 units starting from 0, running across the
				// page's height and then its width.
				for (float i = 0; i < this.parentPage.height; i += RULING_GRAPHSPACING) {
					canvas.drawLine(0, scaling * i, width, scaling * i, paint);
				}
				for (float i = 0; i < this.parentPage.width; i += RULING_GRAPHSPACING) {
					canvas.drawLine(scaling * i, 0, scaling * i, height, paint);
				}
				break;
			}
		} else if (this.type.equals(PDF)) {
			//
			// pdf render
			//

			//scaling factor from the clip bounds
			Rect r = canvas.getClipBounds();
			// Ratio of the canvas width to the visible clip width. When the view is zoomed in 2x,
			// the clip is half as wide, so the bitmap is rendered at twice the fitted size.
			double scale = (double) canvas.getWidth() / r.width();

			if (this.parentPage.parentXournal.pdfCore != null) { // PDF loaded?
				this.parentPage.parentXournal.pdfCore.countPages();
				PointF pageSize = this.parentPage.parentXournal.pdfCore
						.getPageSize(this.pageno);

				//correct canvas if diff-orientation
				double ratio = parentPage.getWidthHeightRatio();
				if (width > height * ratio) {
					width = (int) (height * ratio);
				} else {
					height = (int) (width / ratio);
				}				
				
				int pageWidth = (int) (width * scale);
				int pageHeight = (int) (height * scale);

				// Capped at the canvas's maximum bitmap size, so the render never exceeds what the
				// canvas can draw.
				pageWidth = Math.min(pageWidth, canvas.getMaximumBitmapWidth());
				pageHeight = Math.min(pageHeight,
						canvas.getMaximumBitmapHeight());

				// recycle bitmap if canvas size changes
				if (pageWidth != prevScaleWidth) {
					myBitmap = null;
				}

				if (myBitmap == null) {
					
					Float scaling = width / pageSize.x * 2.0f;

					myBitmap = Bitmap.createBitmap(pageWidth, pageHeight,
							Bitmap.Config.ARGB_8888);

					parentPage.parentXournal.pdfCore.drawPage(myBitmap,
							this.pageno, pageWidth, pageHeight, 0, 0, pageWidth,
							pageHeight);

				}

				Paint mypaint = new Paint();
				// the bitmap is scaled into the target rect, so smooth it
				mypaint.setAntiAlias(true);
				canvas.drawBitmap(myBitmap, null,
						new Rect(0, 0, width, height), mypaint);
				prevScaleWidth = pageWidth;
			}
		}
	}
}
