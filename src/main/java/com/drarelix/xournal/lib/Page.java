/*
 * Holds a page's layers, background, size in page units and owning Xournal, and builds pen and
 * highlighter strokes from captured points.
 */
package com.drarelix.xournal.lib;

import java.util.LinkedList;
import java.util.List;

public class Page {
	public List<Layer> layers;
	public Background background;
	public float width;
	public float height;
	public Xournal parentXournal;

	public Page() {
		this.layers = new LinkedList<Layer>();
	}

	/**
	 * Converts a screen point to page units in place by dividing by scaling: (200, 100) at scaling
	 * 2 becomes (100, 50).
	 */
	public Point rescalePoint(Point point, Float scaling) {
		point.x = point.x / scaling;
		point.y = point.y / scaling;
		return point;
	}

	public float getWidthHeightRatio() {
		return width/height;
	}

	public Stroke getPenStroke(Point[] points, int c) {
		Stroke s = new Stroke();
		s.coordinates = points;
		s.widths = new Float[] { 1f };
		s.tool = Stroke.PEN_TOOL;
		// tool is set before setColor because setColor reads it.
		s.setColor(c);
		return s;
	}

	public Stroke getHighlightStroke(Point[] points, int c) {
		Stroke s = new Stroke();
		s.coordinates = points;
		s.widths = new Float[]{ 20f };
		s.tool = Stroke.HIGHLIGHTER_TOOL;
		s.setColor(c);

		return s;
	}
}
