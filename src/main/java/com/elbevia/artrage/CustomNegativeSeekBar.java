/*
 * Wraps the shared slider layout so that its bar covers a signed range. It stores raw positions 0
 * to 200 and shows and returns them as -100 to 100: raw 150 shows "50%", and setProgress(-30)
 * stores raw 70. The constructor raises the bar's maximum and puts its own progress and
 * percent-tap listeners in place of the ones the parent installed. These listeners shift each
 * value by 100 before display or editing, and changeListener still receives the raw progress.
 * Tapping the percent label opens a dialog whose typed value is shifted, clamped and pushed back
 * as if a drag had finished.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.elbevia.artrage.oils.R;

public class CustomNegativeSeekBar extends CustomSeekBar {

    public CustomNegativeSeekBar(Context context) {
        this(context, null);
    }

    public CustomNegativeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomNegativeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The listener fields of this subclass are initialised after the parent constructor
        // returns but before this body runs. They are therefore ready here and replace the
        // parent's listeners, which would display the unshifted value.
        if(seekBar != null) {
            seekBar.setMax(200);
            seekBar.setOnSeekBarChangeListener(progressListener);
        }
        if(percentView != null)
            percentView.setOnClickListener(percentClickListener2);

        // The callbacks check self, so nothing reaches changeListener until construction
        // completes.
        self = this;
    }

    public void setBarWidth(int width)
    {
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        seekBar.setLayoutParams(barParams);
    }

    public void setOnSeekBarChangeListener(SeekBarListener listener)
    {
        changeListener = listener;
    }

    SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener()
    {
        // Receives the raw 0..200 position; only the label text is shifted, and changeListener
        // gets the raw value unchanged.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if(percentView != null)
                percentView.setText((progress-100)+"%");

            if(changeListener != null && self != null)
                changeListener.onProgressChanged(self, progress, fromUser);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if(changeListener != null && self != null)
                changeListener.onStopTrackingTouch(self);
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(changeListener != null && self != null)
                changeListener.onStartTrackingTouch(self);
        }
    };

    OnClickListener percentClickListener2 = new OnClickListener()
    {
        public void onClick(View view)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleView.getText());

            LayoutInflater inflater = LayoutInflater.from(context);
            final View dialog_layout = inflater.inflate(R.layout.change_seekbar_text, new LinearLayout(context), false);
            builder.setView(dialog_layout);
            final EditText input = (EditText) dialog_layout.findViewById(R.id.percentText);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // Pre-fills the field with the displayed value, so raw 80 appears as -20; the signed
            // input type set above lets a minus sign be typed.
            input.setText(""+(seekBar.getProgress() - 100));

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    int mVal;
                    try
                    {
                        // Empty text, non-numeric text or a number beyond int range falls into the
                        // catch, which keeps the current value.
                        mVal = Integer.parseInt(input.getText().toString());
                    }
                    catch(NumberFormatException nfe)
                    {
                        // keep the current value, expressed in the displayed range
                        mVal = seekBar.getProgress() - 100;
                    }
                    // Converts back to raw and clamps: "-250" gives -150 and then 0, shown as
                    // -100%, while "40" gives raw 140.
                    mVal += 100;
                    mVal = Math.max(0, Math.min(200, mVal));
                    if(mVal >= 0 && mVal <= 200)
                    {
                        // Detaching the listener while setting stops the bar from reporting this
                        // change as non-user. The label and changeListener are updated by hand
                        // below, with fromUser true and then a stop-tracking call, so listeners
                        // treat the edit like a finished drag.
                        seekBar.setOnSeekBarChangeListener(null);
                        seekBar.setProgress(mVal);
                        seekBar.setOnSeekBarChangeListener(progressListener);
                        percentView.setText((mVal-100)+"%");
                        if(changeListener != null && self != null)
                        {
                            changeListener.onProgressChanged(self, mVal, true);
                            changeListener.onStopTrackingTouch(self);
                        }
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);

            // Skips showing the dialog when the hosting activity is already finishing.
            if(context != null && context instanceof MainActivity && ((MainActivity)context).isFinishing())
                return;
            else if(context != null && context instanceof NewPaintingActivity && ((NewPaintingActivity)context).isFinishing())
                return;
            dialog.show();

            input.setOnKeyListener(new OnKeyListener()
            {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Enter on key-down hides the keyboard and clicks OK, which commits the typed
                    // value exactly as the button would.
                    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        posButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    };

    /**
     * Returns the displayed value, the inverse of setProgress below.
     */
    public int getProgress()
    {
        return seekBar.getProgress()-100;
    }

    public void setProgress(int progress)
    {
        // The bar clamps to 0..200, so setProgress(150) stores 200. progressListener then
        // refreshes the label when the position changes.
        seekBar.setProgress(progress+100);
    }
}
