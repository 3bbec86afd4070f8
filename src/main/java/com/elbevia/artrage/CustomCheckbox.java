/*
 * A labeled check box: a LinearLayout that inflates custom_checkbox into itself, takes its label
 * from a layout attribute, and sends its selected state to the inner CheckBox.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

public class CustomCheckbox extends LinearLayout {
    Context context;
    CheckBox checkBox;
    TextView title;

    public CustomCheckbox(Context context) {
        this(context, null);
    }

    /**
     * Every constructor ends here. The label is the first CustomCheckbox styleable attribute with
     * a colon appended. Without attrs, or without that attribute, the inflated text stays.
     */
    public CustomCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflate(context, R.layout.custom_checkbox, this);
        this.checkBox = (CheckBox) findViewById(R.id.checkBox);
        this.title = (TextView) findViewById(android.support.v4.R.id.title);
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CustomCheckbox, 0, 0);
            String text = array.getString(0);
            if (text != null) {
                this.title.setText(text + ":");
            }
            array.recycle();
        }
    }

    public CustomCheckbox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setTitle(int resId) {
        if (this.title != null) {
            this.title.setText(resId);
        }
    }

    /**
     * Reports the inner box's selected flag, which setSelected and toggle keep equal to its
     * checked state.
     */
    @Override
    public boolean isSelected() {
        return this.checkBox.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        this.checkBox.setSelected(selected);
        this.checkBox.setChecked(selected);
    }

    /**
     * Flips the selected flag and sets checked to match.
     */
    public void toggle() {
        boolean toggle = !this.checkBox.isSelected();
        this.checkBox.setSelected(toggle);
        this.checkBox.setChecked(toggle);
    }
}
