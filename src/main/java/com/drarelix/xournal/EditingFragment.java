/*
 * Lets the user pick a drawing color with three channel seek bars and a group of preset radio
 * buttons. currentColor is the one shared value: every control rebuilds it, and setNewColor pushes
 * it to the ColorView preview and to the ColorListener. setColorListener must be called before
 * onActivityCreated, which sends the starting color to the listener at its end. setStartColor only
 * reaches the views if called before then.
 */
package com.drarelix.xournal;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class EditingFragment extends Fragment {

    /**
     * Stays black when setStartColor is not called.
     */
    private int currentColor = Color.BLACK;
    private ColorView colorView;
    private ColorListener colorListener;

    public void setStartColor(int color){
        currentColor = color;
    }

    private void setNewColor(int color){
        colorView.setColor(color);
        colorListener.setColor(color);
    }

    public void setColorListener(ColorListener colorListener){
        this.colorListener = colorListener;
    }

    public interface ColorListener {
        void setColor(int color);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("xournal","created editingfragment");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.editing_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        final SeekBar red = getView().findViewById(R.id.seekBarRed);
        final SeekBar green = getView().findViewById(R.id.seekBarGreen);
        final SeekBar blue = getView().findViewById(R.id.seekBarBlue);

        colorView  = getView().findViewById(R.id.colorView1);
        colorView.setColor(currentColor);

        red.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Each bar replaces only its own channel and keeps the other two from
                // currentColor, with full alpha from Color.rgb. For example, red 255, green 0,
                // blue 0 with the green bar moved to 128 gives 255, 128, 0.
                currentColor =  Color.rgb(progress, Color.green(currentColor), Color.blue(currentColor));
                setNewColor(currentColor);
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        green.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                currentColor =  Color.rgb(Color.red(currentColor), progress, Color.blue(currentColor));
                setNewColor(currentColor);
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        blue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                currentColor =  Color.rgb(Color.red(currentColor), Color.green(currentColor), progress);
                setNewColor(currentColor);
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        RadioGroup radioGroup = getView().findViewById(R.id.radioGroup1);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id not listed here leaves currentColor as it was.
                switch(checkedId){
                    case R.id.radioBlack:
                        currentColor = Color.BLACK;
                        break;
                    case R.id.radioWhite:
                        currentColor = Color.WHITE;
                        break;
                    case R.id.radioRed:
                        currentColor = Color.RED;
                        break;
                    case R.id.radioGreen:
                        currentColor = Color.GREEN;
                        break;
                    case R.id.radioBlue:
                        currentColor = Color.BLUE;
                        break;
                    case R.id.radioYellow:
                        currentColor = Color.YELLOW;
                        break;
                    case R.id.radioMagenta:
                        currentColor = Color.MAGENTA;
                        break;
                }
                // Moving the bars fires their change listeners, which rebuild currentColor from
                // itself and so keep the preset color. A bar already at the right value fires
                // nothing, which is why setNewColor is still called explicitly below.
                red.setProgress(Color.red(currentColor));
                green.setProgress(Color.green(currentColor));
                blue.setProgress(Color.blue(currentColor));

                setNewColor(currentColor);
            }
        });

        // The bars are set before the final push for the same reason, so the bars, preview and
        // listener all start in line with currentColor, whether it came from setStartColor or the
        // default.
        red.setProgress(Color.red(currentColor));
        green.setProgress(Color.green(currentColor));
        blue.setProgress(Color.blue(currentColor));

        setNewColor(currentColor);


        super.onActivityCreated(savedInstanceState);
    }
}
