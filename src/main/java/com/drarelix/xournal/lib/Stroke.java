/*
 * Holds one stroke as page-unit points with either one shared width or one width per point, and
 * draws it at a given scale. For erasing, erase finds a point touched by an eraser move, and
 * splitStroke cuts the stroke there. Each stroke owns its Paint, which depends on tool, so tool
 * must be set before setColor.
 */
package com.drarelix.xournal.lib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class Stroke implements IContent {

	public static final String PEN_TOOL = "pen";
	public static final String HIGHLIGHTER_TOOL = "highlighter";
	public static final String ERASER_TOOL = "eraser";

	public Point[] coordinates;
	public Float[] widths;
	public String tool;

	private int index = 0;
	private int color;
	private Paint paint = new Paint();

	public Stroke() {
		paint.setAntiAlias(true);
	}

	public int getColor(){
		return color;
	}

	/**
	 * Highlighter strokes are drawn at alpha 128 of 255, about half opacity; other tools keep the
	 * colour's own alpha.
	 */
	public void setColor(int c) {
		this.color = c;
		paint.setColor(color);
		if (this.tool.equals(Stroke.HIGHLIGHTER_TOOL)) {
			paint.setAlpha(128);
		}
	}

	/**
	 * The eraser moves from (x, y) to (x + dX, y + dY). Returns the first point within fuzzy of
	 * either end of that move, or the later point of a segment the move crosses, or null if
	 * nothing is hit.
	 */
	public Point erase(float x, float y, float dX, float dY, float fuzzy) {
		Point p1;

		if (coordinates.length == 1) {
			p1 = coordinates[0];
			if (((Math.abs(p1.x - x) < fuzzy) && (Math.abs(p1.y - y) < fuzzy))
					|| ((Math.abs(p1.x - (x + dX)) < fuzzy) && (Math.abs(p1.y
							- (y + dY)) < fuzzy))) {
				return p1;
			}
		}

		Point p2;
		for (int i = 1; i < coordinates.length; i++) {
			p1 = coordinates[i - 1];
			p2 = coordinates[i];
			if (((Math.abs(p1.x - x) < fuzzy) && (Math.abs(p1.y - y) < fuzzy))
					|| ((Math.abs(p1.x - (x + dX)) < fuzzy) && (Math.abs(p1.y
							- (y + dY)) < fuzzy))) {
				return p1;
			}
			if (((Math.abs(p2.x - x) < fuzzy) && (Math.abs(p2.y - y) < fuzzy))
					|| ((Math.abs(p2.x - (x + dX)) < fuzzy) && (Math.abs(p2.y
							- (y + dY)) < fuzzy)))
				return p2;

			// segment intersection with the eraser movement
			float a = p2.x - p1.x;
			float b = p2.y - p1.y;

			// na and da are the crossing's positions along the eraser move and along the segment,
			// as fractions from 0 to 1. Parallel lines divide by zero, giving infinity or NaN,
			// which fails the range test.
			float na = p1.x * b - p1.y * a - x * b + y * a;
			na = na / (dX * b - dY * a);

			float da = x * dY - y * dX - p1.x * dY + p1.y * dX;
			da = da / (a * dY - b * dX);

			if ((0 - fuzzy <= na && na <= 1 + fuzzy)
					&& (0 - fuzzy <= da && da <= 1 + fuzzy)) {
				Log.v("Xournal", "dist: " + na + " type: " + this.tool);
				return p2;
			}
		}

		return null;
	}

	/**
	 * Point p is matched by identity: earlier points stay here, while p and all later points go to
	 * the returned stroke. If p is absent, null is returned; if p is the first point, this stroke
	 * is left with no points.
	 */
	public Stroke splitStroke(Point p) {

		List<Point> coords1 = new LinkedList<Point>();
		List<Point> coords2 = new LinkedList<Point>();

		boolean rest = false;
		Point p1;
		for (int i = 0; i < coordinates.length; i++) {
			p1 = coordinates[i];
			if (p1 == p)
				rest = true;
			if (!rest) {
				coords1.add(p1);
			} else {
				coords2.add(p1);
			}
		}

		coordinates = coords1.toArray(new Point[0]);
		Stroke s;
		s = new Stroke();
		s.tool = tool;
		s.coordinates = coords2.toArray(new Point[0]);
		// check points(hack for now)
		if (s.coordinates.length > 0) {
			if (widths.length == 1) {
				s.widths = widths;
			} else {

				List<Float> w1 = new LinkedList<Float>();
				List<Float> w2 = new LinkedList<Float>();
				rest = false;

				Float w;
				// Per-point widths are cut at the head's new length: with 5 widths and p at index
				// 2, widths 0 and 1 stay and widths 2 to 4 move.
				for (int i = 0; i < widths.length; i++) {
					w = widths[i];
					// widths from the split point on belong to the second part
					if (i == coordinates.length)
						rest = true;
					if (!rest)
						w1.add(w);
					else
						w2.add(w);
				}
				widths = w1.toArray(new Float[0]);
				s.widths = w2.toArray(new Float[0]);

			}
			s.setColor(getColor());
		} else {
			s = null;
		}

		return s;
	}

	/**
	 * Needs at least one point. The pen draws each segment as its own line at that segment's
	 * width, so a one-point pen stroke draws nothing.
	 */
	@Override
	public void draw(Canvas canvas, int width, int height, Float scaling) {

		// First point in array
		Point p1 = coordinates[0];
		Path path = new Path();

		path.moveTo(p1.x*scaling, p1.y*scaling);

		//
		// PEN TOOL
		//
		if (this.tool.equals(Stroke.PEN_TOOL)) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			for (index = 0;index < coordinates.length-1;index++) {
				// set line thickness
				if (widths.length > 1) {
					paint.setStrokeWidth(widths[index] * scaling);
				} else {
					paint.setStrokeWidth(widths[0] * scaling);
				}

				Point p2 = coordinates[index+1];
				canvas.drawLine(p1.x*scaling, p1.y*scaling, p2.x*scaling, p2.y*scaling,
						paint);
				p1 = p2;
			}
		}

		//
		// HIGHLIGHTER TOOL
		//
		if (this.tool.equals(Stroke.HIGHLIGHTER_TOOL)) {
			paint.setStyle(Paint.Style.STROKE);

			Point p2;
			for (index = 0;index < coordinates.length-1;index++) {

				// set line thickness
				if (widths.length > 1) {
					paint.setStrokeWidth(widths[index] * scaling);
				} else {
					paint.setStrokeWidth(widths[0] * scaling);
				}

				p2 = coordinates[index+1];
				// control point at the midpoint of the segment
				float cx1 = (p1.x + p2.x)/2.0f;
				float cy1 = (p1.y + p2.y)/2.0f;
				
				// With the control point at the midpoint, the curve follows the straight segment.
				// The path is drawn once, using the width set in the last pass.
				path.quadTo(cx1*scaling, cy1*scaling, p2.x*scaling, p2.y*scaling);
				
				p1 = p2;
			}
			canvas.drawPath(path,paint);

			// round stroke tips
			p1 = coordinates[0];
			p2 = coordinates[coordinates.length - 1];
			// Round caps are half-discs of diameter widths[0] at both ends, turned by the angle
			// from the first to the last point. For a left-to-right stroke (angle 0), the start
			// arc sweeps 90 to 270 degrees and the end arc sweeps 270 to 450.
			double angle = Math.atan2(p2.y - p1.y, p2.x - p1.x) / Math.PI * 180;
			
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			RectF pos = new RectF((p1.x - widths[0] / 2) * scaling,
					(p1.y - widths[0] / 2) * scaling, (p1.x + widths[0] / 2)
							* scaling, (p1.y + widths[0] / 2) * scaling);
			canvas.drawArc(pos, (float) (90 + angle), 180, false, paint);
			pos = new RectF((p2.x - widths[0] / 2) * scaling,
					(p2.y - widths[0] / 2) * scaling, (p2.x + widths[0] / 2)
							* scaling, (p2.y + widths[0] / 2) * scaling);
			canvas.drawArc(pos, (float) (270 + angle), 180, false, paint);
		}
	}
}
