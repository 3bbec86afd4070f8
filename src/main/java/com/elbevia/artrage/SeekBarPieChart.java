/*
 * Draws a small progress pie over an ImageButton: after the button's own drawing, a grey ring and
 * a black wedge whose sweep follows the stored progress. setProgress stores the value and
 * invalidates so onDraw repaints, and all sizes scale by MainActivity.displayScale.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SeekBarPieChart extends ImageButton {

	/**
	 * Ring radius of 10 scaled units; the ring is centred at 10 * scale + radius, which is 20
	 * scaled units, the same centre as bounds.
	 */
	private int circleRadius = (int) (10 * MainActivity.displayScale);
	private RectF bounds;
	private Paint fillPaint, strokePaint;
    private int progress = 0;

	public SeekBarPieChart(Context context) {
		super(context);
		init();
	}

	public SeekBarPieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SeekBarPieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A 14-unit square from 13 to 27 scaled units, centred on the ring's centre, so the wedge
		// sits inside the ring.
		bounds = new RectF(13 * MainActivity.displayScale,
				13 * MainActivity.displayScale,
				27 * MainActivity.displayScale,
				27 * MainActivity.displayScale);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.GRAY);
		strokePaint.setStrokeWidth(2 * MainActivity.displayScale);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//draw the pie slice
		canvas.rotate(-90f, bounds.centerX(), bounds.centerY());
		canvas.drawCircle(10 * MainActivity.displayScale + circleRadius, 10 * MainActivity.displayScale + circleRadius, circleRadius, strokePaint);
		// After the -90 degree turn about the bounds centre, angle 0 points up; 3.6 degrees per
		// unit maps 0..100 onto a full turn, so progress 25 sweeps 90 degrees clockwise from the
		// top.
		canvas.drawArc(bounds, 0f, 3.6f * progress, true, fillPaint);
	}

	/**
	 * Update the current progress level
	 * @param progress from 0 to 100
	 */
	public void setProgress(int progress){
        this.progress = progress;
		invalidate();
	}

    public int getProgress(){
        return progress;
    }

}
