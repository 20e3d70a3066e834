/*
 * Common draw call for backgrounds, strokes and texts at a given scale.
 */
package com.drarelix.xournal.lib;

import android.graphics.Canvas;

public interface IContent {
	public void draw(Canvas canvas, int width, int height, Float factor);
}
