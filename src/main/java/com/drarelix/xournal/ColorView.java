/*
 * Draws nothing of its own: setColor only sets the background colour, which callers read back from
 * the background ColorDrawable.
 */
package com.drarelix.xournal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colour swatch that shows the colour last set.
 */
public class ColorView extends View {

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }
}
