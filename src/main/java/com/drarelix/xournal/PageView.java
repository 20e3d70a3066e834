/*
 * Draws one page: white fill, then the page background, a black border and every layer's strokes
 * and texts, under a pan and zoom set by posX, posY, scaleFactor and the scale point. All drawing
 * happens in onDraw, and the surface callbacks do nothing. Layer contents and intermediateStroke
 * are read under xojLock, so writers holding the same lock cannot change them mid-draw.
 */
package com.drarelix.xournal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarelix.xournal.lib.IContent;
import com.drarelix.xournal.lib.Layer;
import com.drarelix.xournal.lib.Page;

public class PageView extends SurfaceView implements SurfaceHolder.Callback {

    public Page p;
    public int pageIndex;
    protected float scaleFactor=1;
    protected float posX=0;
    protected float posY=0;
    protected float scalePointX=0;
    protected float scalePointY=0;
    protected Rect canvasClipping;
    protected Float myScale = 1f;
    protected IContent intermediateStroke;
    protected Object xojLock=new Object();

    public PageView(Context context) {
        super(context);
        init(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    protected void init(Context context) {
        getHolder().addCallback(this);
        invalidate();
        // SurfaceView skips onDraw by default; clearing this flag lets invalidate() reach doDraw.
        setWillNotDraw(false);
    }

    private void doDraw(Canvas canvas) {

        canvas.save();
        canvas.translate(posX,posY);
        // The pivot is the scale point shifted back by the pan, because the canvas has already
        // been translated.
        canvas.scale(scaleFactor,scaleFactor,scalePointX-posX,scalePointY-posY);

        canvas.drawColor(Color.WHITE);
        if (p != null) {
            // myScale fits the page into the view, as the background fits itself. Contents are
            // drawn at myScale, and the border is the page size times myScale.
            myScale = Math.min(getWidth() / p.width, getHeight() / p.height);
            p.background.draw(canvas,getWidth(),getHeight(),myScale);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0,0,p.width * myScale,p.height *myScale,paint);
            synchronized (xojLock) {
                for (Layer l : p.layers) {
                    for (IContent c : l.strokes) {
                        c.draw(canvas, getWidth(), getHeight(), myScale);
                    }
                    for (IContent c : l.texts) {
                        c.draw(canvas, getWidth(), getHeight(), myScale);
                    }
                }
                if (intermediateStroke!=null) {
                    intermediateStroke.draw(canvas, getWidth(), getHeight(), myScale);
                }
            }
        }
        // The clip bounds are read before restore, so they are in page coordinates after the pan
        // and zoom.
        canvasClipping = canvas.getClipBounds();
        canvas.restore();

    }
    @Override
    protected void onDraw(Canvas canvas) {
        doDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        //intentionally empty
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //intentionally empty
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        //intentionally empty
    }

    /**
     * Returns to no pan and scale 1, pivoting at the origin.
     */
    public void resetScrollAndScale() {
        posX=posY=0;
        scalePointX=scalePointY=0;
        scaleFactor=1;
    }

}
