/*
 * Turns touch input on a loaded page into zoom and pan, pen strokes, straight highlighter strokes
 * or erasing, depending on the current State. Each event is mapped from screen pixels to page
 * coordinates and checked against the page bounds. The branch for the state set through switchMode
 * then handles it. Between touch down and up, the field points carries the gesture in progress.
 * Pen and highlighter preview it in intermediateStroke and commit the finished stroke to layer 0,
 * while the eraser cuts strokes in every layer, all under xojLock. switchMode sets the color, and
 * setColor or switchColor replaces it.
 */
package com.drarelix.xournal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.drarelix.xournal.lib.Layer;
import com.drarelix.xournal.lib.Point;
import com.drarelix.xournal.lib.Stroke;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EditPageView extends PageView implements MainActivity.OnModeSwitchListener, EditingFragment.ColorListener {
	
	public enum State {
		pen, highlighter, hand, eraser
	}

	/**
	 * Starts in hand mode, so touches only zoom and pan until switchMode is called.
	 */
	private State currentState = State.hand;
	private ScaleGestureDetector scaleGestureDetector;

	private GestureDetector moveGestureDetector;
	private int color;
	/**
	 * Null outside a gesture; the MOVE and UP branches check it, so events arriving without a DOWN
	 * are ignored. For the eraser it holds only the previous position.
	 */
	private List<Point> points;

	
	public EditPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditPageView(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		// The detectors are only fed events in hand mode, and onTouchEvent checks them for null
		// before use.
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		moveGestureDetector = new GestureDetector(context, new GestureListener());
		this.invalidate();
	}


	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event){
		if (p == null) return true; // nothing loaded here
		ViewParent parent = getParent();
		// Keeps an enclosing view from taking over the gesture while drawing; it is released again
		// for touches off the page.
		parent.requestDisallowInterceptTouchEvent(true);

		int action = event.getActionMasked();

		Point newPoint = new Point();
		// Screen pixels become page units by undoing the zoom and adding the offset of the visible
		// area, then rescalePoint applies myScale: a touch at x 300 with scaleFactor 2 and
		// canvasClipping.left 50 gives 200 before rescaling.
		newPoint.x = (event.getX() / scaleFactor + canvasClipping.left);
		newPoint.y = (event.getY() / scaleFactor + canvasClipping.top);
		newPoint = p.rescalePoint(newPoint, myScale);
		
		Log.d("xournal-coords",newPoint.x + "|" + newPoint.y);
		Log.d("xournal-coords", "coord-scale: " + myScale);
		
		// Touches off the page are swallowed without drawing, so a stroke never gets points
		// outside 0..width or 0..height. A stroke lifted off the page still ends, at its last
		// point on the page.
		if (newPoint.x < 0 || newPoint.y < 0 || newPoint.x > p.width || newPoint.y > p.height) {
			if (action != MotionEvent.ACTION_UP || points == null) {
				parent.requestDisallowInterceptTouchEvent(false);
				return true;
			}
			// Here points is non-null, so the stroke ends by repeating its last point on the page.
			newPoint = points.get(points.size()-1);
		}

		switch(currentState){
		case hand:
			if (scaleGestureDetector != null){
				scaleGestureDetector.onTouchEvent(event);
			}
			if (moveGestureDetector != null){
				moveGestureDetector.onTouchEvent(event);
			}
			invalidate();
			return true;
		case pen:
			switch (action) {

			case MotionEvent.ACTION_DOWN:
				points = new LinkedList<>();
				points.add(newPoint);
				break;
			case MotionEvent.ACTION_MOVE:
				if (points != null){
					points.add(newPoint);
					synchronized (xojLock) {
						// The preview is rebuilt from every point so far on each move, so its cost
						// grows with the length of the stroke.
						intermediateStroke = p.getPenStroke(points.toArray(new Point[points.size()]), color);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (points != null){
					points.add(newPoint);
					synchronized (xojLock) {
						// Clearing the preview and adding the final stroke in one lock hold means
						// code taking xojLock sees either the preview or the committed stroke,
						// never both.
						intermediateStroke = null;
						p.layers.get(0).strokes.add(p.getPenStroke(points.toArray(new Point[points.size()]), color));
					}
				}
				points = null;
				break;
			}
			invalidate();
			return true;
		case highlighter:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				points = new LinkedList<>();
				points.add(newPoint);
				break;
			case MotionEvent.ACTION_MOVE:
				if (points == null) break;
				points.add(newPoint);
				// Only the first and latest points are used, so the highlighter always draws one
				// straight segment from where the touch began.
				Point p1 = points.get(0);
				Point p2 = points.get(points.size()-1);
				synchronized (xojLock){
					intermediateStroke = p.getHighlightStroke(new Point[]{p1,p2}, color);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (points == null) break;
				points.add(newPoint);
				Point p1fin = points.get(0);
				Point p2fin = points.get(points.size()-1);
				synchronized (xojLock){
					intermediateStroke = null;
					p.layers.get(0).strokes.add(p.getHighlightStroke(new Point[]{p1fin,p2fin}, color));
				}
				points = null;
				break;
			default:
				break;
			}
			invalidate();
			return true;
		case eraser:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				points = new ArrayList<>(1);
				points.add(newPoint);
				break;
			case MotionEvent.ACTION_MOVE:
				if (points == null) break;
				// The eraser sweeps the segment from the previous to the current touch position,
				// with 2f passed as width, so fast moves do not skip strokes between events.
				Point oldPoint = points.get(0);
				float distX = newPoint.x-oldPoint.x;
				float distY = newPoint.y-oldPoint.y;
				synchronized (xojLock){
					for(Iterator<Layer> layerIt = p.layers.iterator();layerIt.hasNext();) {
						Layer lay = layerIt.next();
						Iterator<Stroke> strokeIterator = lay.strokes.iterator();
						// Pieces split off are collected and added after the loop, because adding
						// to lay.strokes while its iterator runs would break the iteration.
						LinkedList<Stroke> strokesToAdd = new LinkedList<>();
						while (strokeIterator.hasNext()) {
							Stroke currentStroke = strokeIterator.next();
							Point toErase = currentStroke.erase(oldPoint.x,oldPoint.y,distX,distY,2f);
							if(toErase != null)
							{
								Stroke newStroke = currentStroke.splitStroke(toErase);
								if(newStroke != null) strokesToAdd.add(newStroke);
								// A stroke erased down to no coordinates is removed rather than
								// kept empty.
								if(currentStroke.coordinates.length == 0)
								strokeIterator.remove();
							}
						}
						lay.strokes.addAll(strokesToAdd);
					}
				}
				// The current point becomes the start of the next swept segment.
				points.set(0, newPoint);
				break;
			case MotionEvent.ACTION_UP:
				points = null;
				break;
			}
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public void switchMode(State newState) {
		currentState = newState;
		// Choosing a mode resets the color, yellow for the highlighter and black otherwise,
		// dropping any color chosen earlier.
		switch (currentState) {
		case highlighter:
			color = Color.YELLOW;
			break;
		default:
			color = Color.BLACK;
		}
	}

	public int getColor(){
		return color;
	}

	@Override
	public void setColor(int newColor) {
		color = newColor;
	}

	@Override
	public void switchColor(int newColor) {
		color = newColor;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The zoom step is multiplied in and then clamped: scaleFactor 4 times a step of 1.5
			// gives 6, stored as 5.0. The focus point is kept as the zoom center.
			scaleFactor *= detector.getScaleFactor();
			scalePointX = detector.getFocusX();
			scalePointY = detector.getFocusY();

			scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
			invalidate();
			return true;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			scaleFactor = 1f;
			posX = posY = 0;
			invalidate();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Finger movement is divided by the zoom, so at scaleFactor 2 a 100 pixel drag shifts
			// the page by 50 units. Subtracting the distance, which is previous minus current
			// position, moves the page with the finger.
			posX -= distanceX / scaleFactor;
			posY -= distanceY / scaleFactor;
			invalidate();
			return true;
		}
	}
}
