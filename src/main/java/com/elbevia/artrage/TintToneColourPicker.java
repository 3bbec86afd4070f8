/*
 * Lets the user pick a colour as a hue on an outer ring plus two values from a square inside it,
 * holding the choice in a three-float array whose index 0 is hue in degrees. onTouch turns touch
 * positions into array values, and updateSelectors then moves the two selector images to match and
 * tints the square with the hue. The listener hears onXValues while a gesture moves and onYValues
 * when it ends. In trace mode touches change nothing, and the first ACTION_UP calls onStart and
 * leaves trace mode. All sizes come from the pixel widths of drawables decoded in init.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

public class TintToneColourPicker extends LinearLayout implements View.OnTouchListener {

	/**
	 * Index 0 is hue in degrees; indexes 1 and 2 are fractions 0..1 set from the inner square's
	 * vertical and horizontal touch position.
	 */
	float[] colourHSL = new float[] { 0f, 1f, 1f };
	private FloatArrayListener colourChangedListener;
	ImageView outerSelector;
	ImageView innerSelector;
	int selectorSize = 0;
	int outerSize = -1, innerSize = -1;

	boolean usesTrace = false;

	public TintToneColourPicker(Context context, AttributeSet attrs, int defStyle, int color) {
		super(context, attrs, defStyle);
		colourHSL = ArtRageUtil.colorToHsl(color);
		LinearLayout.inflate(context, R.layout.tint_tone_colour_picker, this);
		init();
	}

	public TintToneColourPicker(Context context, int color) {
		this(context, null, 0, color);
	}

	public TintToneColourPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0, Color.RED);
	}

	public TintToneColourPicker(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, Color.RED);
	}

	private void init() {
		if (findViewById(R.id.tint_tone_colour_picker_outer) != null)
			findViewById(R.id.tint_tone_colour_picker_outer).setOnTouchListener(this);
		if (findViewById(R.id.tint_tone_colour_picker_inner) != null)
			findViewById(R.id.tint_tone_colour_picker_inner).setOnTouchListener(this);

		// selectorSize is half the selector image width. outerSize and innerSize are the pixel
		// widths of the ring and square images, used as the touch-space sizes of those views.
		selectorSize = BitmapFactory.decodeResource(getResources(), R.drawable.selected_colour).getWidth() / 2;
		outerSize = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_tint_tone).getWidth();
		innerSize = BitmapFactory.decodeResource(getResources(), R.drawable.preceise_picker_overlay).getWidth();

		if (findViewById(R.id.preceise_colour_picker_selector_outer) != null)
			outerSelector = (ImageView) findViewById(R.id.preceise_colour_picker_selector_outer);
		if (findViewById(R.id.preceise_colour_picker_selector_inner) != null)
			innerSelector = (ImageView) findViewById(R.id.preceise_colour_picker_selector_inner);
	}

	/**
	 * Kept across events. It is set on ACTION_DOWN only when the touch lands in the ring track, so
	 * later moves keep changing the hue even after leaving the track, and it is reset when a
	 * handled gesture ends.
	 */
	boolean draggingHue = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		ArtRageUtil.logWarning("Visible: " + (getVisibility() == GONE ? "GONE" : "VISIBLE"));

		boolean eventHandled = false;
		int viewId = v.getId();

		if (!usesTrace) {
			switch (viewId) {
			case R.id.tint_tone_colour_picker_inner:
				// The touch is clamped to 0..innerSize. With innerSize 200, a touch at (50, 150)
				// gives index 2 = 0.25 and index 1 = (200 - 150) / 200 = 0.25, so index 1 is 1 at
				// the top edge.
				float touchX = Math.min(innerSize, Math.max(0, event.getX()));
				float touchY = Math.min(innerSize, Math.max(0, event.getY()));
				colourHSL[2] = touchX / (float) (innerSize);
				colourHSL[1] = (innerSize - touchY) / (float) (innerSize);
				eventHandled = true;
				break;

			case R.id.tint_tone_colour_picker_outer:
				// get the ratio position coordinates
				float deltaX = Math.abs(outerSize / 2f - event.getX());
				float deltaY = Math.abs(outerSize / 2f - event.getY());
				float distance = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// only drag the hue in the "cylinder" shaped track.
					// If the touch starts inside the track, drag around the
					// whole circle.
					if (distance < outerSize / 2 && distance > outerSize / 2 - 30 * MainActivity.displayScale) {
						draggingHue = true;
					} else
						draggingHue = false;
				}
				if (!draggingHue) {
					ArtRageUtil.logWarning("Tint Tone Picker event not handled -");
					return false;
				}
				eventHandled = true;

				float dx = event.getX() - outerSize / 2f;
				float dy = event.getY() - outerSize / 2f;
				// Adding 90 and flipping puts hue 0 at the top, growing counter-clockwise. Above
				// the centre, atan2 gives -90, which becomes 0, is raised to 360, then flipped to
				// 0. Right of the centre gives 90 then 270, below gives 180, and left gives 90.
				// Results lie from 0 up to, but not including, 360.
				float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) + 180f - 90f;
				if (angle <= 0f)
					angle += 360f;
				angle = 360f - angle;

				colourHSL[0] = angle;
				break;
			}
		} else {
			eventHandled = false;
		}

		// In trace mode the whole gesture is consumed; only its ACTION_UP notifies onStart and
		// leaves trace mode, after which that unhandled event returns false.
		if (usesTrace) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (colourChangedListener != null)
					colourChangedListener.onStart();
				setUsesTrace(false);
			} else {
				return true;
			}
		}

		// The listener receives the live colourHSL array, not a copy.
		if (eventHandled) {
			updateSelectors();
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (colourChangedListener != null)
					colourChangedListener.onYValues(colourHSL);
				draggingHue = false;
			} else {
				if (colourChangedListener != null)
					colourChangedListener.onXValues(colourHSL);
			}
			return true;
		} else {
			ArtRageUtil.logWarning("Tint Tone Picker event not handled");
			return false;
		}
	}

	void setUsesTrace(boolean b) {
		usesTrace = b;
		// Shows the trace view and hides both selectors in trace mode, and the reverse when trace
		// mode ends.
		findViewById(R.id.tint_tone_colour_picker_trace).setVisibility(usesTrace ? View.VISIBLE : View.GONE);
		outerSelector.setVisibility(usesTrace ? View.GONE : View.VISIBLE);
		innerSelector.setVisibility(usesTrace ? View.GONE : View.VISIBLE);
	}

	private void updateSelectors() {

		// The square's background takes the current hue with the other two entries fixed at 1 and
		// 0.5, whatever the picked values are.
		float[] color = new float[] { colourHSL[0], 1f, 0.5f };
		if (findViewById(R.id.tint_tone_colour_picker_inner) != null)
			findViewById(R.id.tint_tone_colour_picker_inner).setBackgroundColor(ArtRageUtil.hslArrayToColor(color));

		if (usesTrace) {
			outerSelector.setVisibility(View.GONE);
			innerSelector.setVisibility(View.GONE);
		} else {
			outerSelector.setVisibility(View.VISIBLE);
			innerSelector.setVisibility(View.VISIBLE);
			
			if (outerSelector != null) {
				float actualSize = outerSize / 2 - (10 * MainActivity.displayScale);
				// Inverse of the mapping in onTouch: hue 0 gives 270 degrees, which on screen (y
				// down) is straight above the centre, on a circle 10 scaled units inside the
				// ring's outer radius.
				float angle = (float) Math.toRadians(360 - colourHSL[0] - 90);
				float xPos = (float) (outerSize / 2 + Math.cos(angle) * actualSize);
				float yPos = (float) (outerSize / 2 + actualSize * Math.sin(angle));
				float offset = (3 * MainActivity.displayScale) - selectorSize / 2;
				outerSelector.setX(xPos + offset);
				outerSelector.setY(yPos + offset);
			}

			if (innerSelector != null) {
				// The square's values map onto half of innerSize, placed centrally in the ring.
				// With outerSize 400 and innerSize 200, the marker moves over x 150..250 before
				// the 3-unit and half-selector adjustment.
				float actualX = (innerSize * colourHSL[2] / 2);
				float actualY = innerSize / 2 - (innerSize * colourHSL[1] / 2);
				float offset = (outerSize - innerSize / 2) / 2f + (3 * MainActivity.displayScale) - selectorSize / 2;
				innerSelector.setX(actualX + offset);
				innerSelector.setY(actualY + offset);
			}
		}
	}

	public float[] getColourHSL() {
		// Returns the live array, so a caller's edits change the picker's colour without moving
		// the selectors.
		return colourHSL;
	}

	public void setColour(int rgb) {
		colourHSL = ArtRageUtil.colorToHsl(rgb);
		updateSelectors();
	}

	public void setColour(float[] hsl) {
		// Keeps the caller's array itself, so later touches write into it.
		colourHSL = hsl;
		updateSelectors();
	}

	public void setOnColourChangedListener(FloatArrayListener listener) {
		colourChangedListener = listener;
	}

}
