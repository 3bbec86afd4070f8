/*
 * A compound slider made of a title, a SeekBar limited to 0..100 and a percent label, configured
 * from XML attributes. It reports changes to one SeekBarListener and passes itself as the source.
 * The inner bar's listener keeps the label in step with the position and forwards each start,
 * change and stop event, while the setters change the bar directly and refresh the label. Tapping
 * the label opens a number dialog whose value is parsed, clamped and applied with the bar listener
 * detached, then reported as a user change followed by a stop-tracking call. The subclass reuses
 * these fields and replaces both listeners to show a shifted range.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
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
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

public class CustomSeekBar extends LinearLayout
{
	/**
	 * The single receiver of forwarded events; setting a new one replaces the old one.
	 */
	SeekBarListener changeListener;
    int pendingProgress = -1;
	/**
	 * Points back to this view once construction ends; the listeners forward events only while it
	 * is set.
	 */
	CustomSeekBar self;
	SeekBar seekBar;
	TextView titleView;
	TextView percentView;
	Context context;
	
	public CustomSeekBar(Context context)
	{
		this(context, null);		
	}
	
	public CustomSeekBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        this.context = context;

        inflate(context, R.layout.custom_seek_bar, this);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        titleView = (TextView) findViewById(android.support.v4.R.id.title);
        percentView = (TextView) findViewById(R.id.percent);

        boolean disabled = false;
        int value = 0;

        if (attrs != null && seekBar != null)
        {
            // Attributes are read by position in the styleable array, so the indexes used below
            // must follow that array's attribute order.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSeekBar, 0, 0);

            // bar title
            String title = a.getString(3);
            if (title != null) {
                // A colon is appended, so a title "Size" is shown as "Size:".
                titleView.setText(title + ":");
            }
            // transparent background flag
            Boolean transparent = a.getBoolean(1, false);
            if (transparent) {
                LinearLayout container = (LinearLayout) findViewById(R.id.seekbar_container);
                container.setBackgroundColor(Color.TRANSPARENT);
            }
            // initial value
            value = a.getInt(2, 0);
            // disabled flag
            disabled = a.getBoolean(0, false);
            a.recycle();
        }
		
		// A disabled bar gets neither the progress listener nor the label tap handler, so it
		// neither forwards events nor opens the edit dialog.
		if(seekBar != null && !disabled)
			seekBar.setOnSeekBarChangeListener(seekBarListener);
		if(seekBar != null && disabled)
			seekBar.setEnabled(false);
		if(percentView != null && !disabled)
			percentView.setOnClickListener(percentClickListener);

        // Clamps the initial value to 0..100, so 150 becomes 100; with no attributes the bar
        // starts at 0.
        value = Math.max(0, Math.min(100, value));
        seekBar.setTag(getTag());
        // This may trigger seekBarListener, but changeListener is still null and self is unset, so
        // nothing is forwarded. The label is set directly so that disabled bars, which have no
        // listener, also show the value.
        seekBar.setProgress(value);
        percentView.setText(value + "%");
        seekBar.postInvalidate();
		
		self = this;
    }
	
	public void setBarWidth(int width)
	{
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		seekBar.setLayoutParams(barParams);
	}
	
	public void setOnSeekBarChangeListener(SeekBarListener l)
	{
		changeListener = l;
	}

    /**
     * The tag is stored on the percent label, not on this view.
     */
    @Override
    public void setTag(Object tag)
    {
        percentView.setTag(tag);
    }

    public void setTitle(int resId)
    {
        titleView.setText(resId);
    }

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        // fromUser is passed through, so listeners can tell drags apart from programmatic
        // setProgress calls.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            percentView.setText(progress+"%");

            if(changeListener != null && self != null)
                changeListener.onProgressChanged(self, progress, fromUser);
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if(changeListener != null && self != null)
                changeListener.onStopTrackingTouch(self);
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
            if(changeListener != null && self != null)
                changeListener.onStartTrackingTouch(self);
        }
    };

    OnClickListener percentClickListener = new OnClickListener()
    {
        public void onClick(View view)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleView.getText());

            LayoutInflater inflater = LayoutInflater.from(context);
            final View dialog_layout = inflater.inflate(R.layout.change_seekbar_text, new LinearLayout(context), false);
            builder.setView(dialog_layout);
            final EditText input = (EditText) dialog_layout.findViewById(R.id.percentText);
            input.setText(""+seekBar.getProgress());

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    int mVal;
                    try
                    {
                        // Empty text, non-numeric text or a number beyond int range is caught, and
                        // the current position is kept.
                        mVal = Integer.parseInt(input.getText().toString());
                    }
                    catch(NumberFormatException nfe)
                    {
                        mVal = seekBar.getProgress();
                    }
                    // Out-of-range input is clamped: "250" becomes 100 and "-5" becomes 0.
                    mVal = Math.max(0, Math.min(100, mVal));
                    if(mVal >= 0 && mVal <= 100)
                    {
                        // Detaching the listener keeps setProgress from firing a non-user change.
                        // The label and changeListener are updated by hand, with fromUser true and
                        // then a stop-tracking call, so the edit looks like a finished drag.
                        seekBar.setOnSeekBarChangeListener(null);
                        seekBar.setProgress(mVal);
                        seekBar.setOnSeekBarChangeListener(seekBarListener);
                        percentView.setText(mVal + "%");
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

            input.setOnKeyListener(new View.OnKeyListener()
            {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Enter on key-down hides the keyboard and clicks OK, which commits exactly as
                    // the button would.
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

            // Asks for the soft keyboard to show when the dialog window takes focus, so the number
            // can be typed at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    };

    public int getProgress()
    {
        return seekBar.getProgress();
    }

    public void setProgress(int progress)
    {
        // SeekBar clamps to its maximum, so setProgress(130) stores 100. The label is refreshed
        // from the stored value because no change callback fires when the position stays the same.
        seekBar.setProgress(progress);
        percentView.setText(seekBar.getProgress() + "%");
    }

    public float getProgressFloat()
    {
        // Maps 0..100 to 0.0..1.0, so 25 gives 0.25.
        return seekBar.getProgress()/100.f;
    }

    public void setProgressFloat(float progress)
    {
        // The cast truncates: 0.257 gives 25.7 and then 25.
        seekBar.setProgress((int) (progress * 100.f));
        percentView.setText(seekBar.getProgress() + "%");
    }
}
