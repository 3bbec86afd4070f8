/*
 * Base for objects placed by touch. It keeps an axis-aligned box, a corner handle and a rotation,
 * all derived from a centre and scales. applyTouchState clamps the scales from a
 * MultiTouchController.TouchTransform into minScale..maxScale and hands them to updateGeometry
 * with the position, rotation and start values. updateGeometry recomputes the box, and hitTest
 * rotates a point back by the shape's rotation before testing it against that box.
 */
package com.elbevia.artrage;

import android.graphics.Paint;

public abstract class TransformableShape {
	/**
	 * These limits are shared with MultiTouchController, which clamps its gesture scale to the
	 * same range.
	 */
	public static float maxScale = 1.8f;
	public static float minScale = 0.2f;
	protected float auxX;
	protected float auxY;
	protected float auxZ;
	protected float minX;
	protected float minY;
	protected float maxX;
	protected float maxY;
	protected float handleMinX;
	protected float handleMinY;
	protected float handleMaxX;
	protected float handleMaxY;
	protected int width;
	protected int height;
	protected float centerX;
	protected float centerY;
	protected float pivotX;
	protected float pivotY;
	protected float rotation;
	protected float scaleX;
	protected float scaleY;
	protected float baseRotation;
	protected boolean inverted = false;
	protected boolean mirrored = false;
	protected boolean interactive = true;
	protected boolean hasBitmap = false;
	protected transient Paint paint = new Paint();
	protected boolean readOnly = false;
	protected boolean visible = true;
	/**
	 * The 2 bit selects per-axis scales in applyTouchState. The default 1 leaves that bit clear,
	 * so the uniform scale is used on both axes.
	 */
	protected int scaleMode = 1;

	@SuppressWarnings("unused")
	public boolean locked = false;

	public int getType() {
		return -1;
	}

	public void setType(int type) {
	}

	public boolean applyTouchState(MultiTouchController.TouchTransform transform) {
		float scaleValue;
		// For example, with the bit clear a uniform scale of 2.5 is clamped to 1.8 for both axes.
		if ((scaleMode & 2) != 0) {
			scaleValue = Math.max(minScale, Math.min(maxScale, transform.getScaleX()));
		} else {
			scaleValue = Math.max(minScale, Math.min(maxScale, transform.getScale()));
		}

		float scaleXValue;
		if ((scaleMode & 2) != 0) {
			scaleXValue = Math.max(minScale, Math.min(maxScale, transform.getScaleY()));
		} else {
			scaleXValue = Math.max(minScale, Math.min(maxScale, transform.getScale()));
		}

		// The start position and start scale go into the pivot and baseRotation parameters.
		return updateGeometry(transform.getPosX(), transform.getPosY(), scaleValue, scaleXValue, transform.getRotation(), transform.getStartX(), transform.getStartY(), transform.getStartScale());
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	protected boolean updateGeometry(float centerX, float centerY, float scaleX, float scaleY, float rotation,
	                                 float pivotX, float pivotY, float baseRotation) {
		// width / 2 is integer division, so odd sizes lose half a pixel: width 101 at scale 2
		// gives half-width 100.
		float halfWidth = (width / 2) * scaleX;
		float halfHeight = (height / 2) * scaleY;
		this.minX = centerX - halfWidth;
		this.minY = centerY - halfHeight;
		this.maxX = centerX + halfWidth;
		this.maxY = centerY + halfHeight;
		// The handle is the 40-pixel square at the box's max-x, max-y corner.
		this.handleMinX = this.maxX - 40;
		this.handleMinY = this.maxY - 40;
		this.handleMaxX = this.maxX;
		this.handleMaxY = this.maxY;
		this.centerX = centerX;
		this.centerY = centerY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.rotation = rotation;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.baseRotation = baseRotation;
		return true;
	}

	/**
	 * Turns the point into a distance and an angle from atan(dy/dx) around the centre, subtracts
	 * the rotation, and checks the result against the box with inclusive edges.
	 */
	public boolean hitTest(float x, float y) {
		float dx = x - centerX;
		float dy = y - centerY;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		float angle = (float) Math.atan(dy / dx);
		float px = (float) (distance * Math.cos(angle - rotation) + centerX);
		float py = (float) (distance * Math.sin(angle - rotation) + centerY);
		return px >= minX && px <= maxX && py >= minY && py <= maxY;
	}

	@SuppressWarnings("unused")
	public int getWidth() {
		return width;
	}

	@SuppressWarnings("unused")
	public int getHeight() {
		return height;
	}

	@SuppressWarnings("unused")
	public float getCenterX() {
		return centerX;
	}

	@SuppressWarnings("unused")
	public float getCenterY() {
		return centerY;
	}

	@SuppressWarnings("unused")
	public float getScaleX() {
		return scaleX;
	}

	@SuppressWarnings("unused")
	public float getScaleY() {
		return scaleY;
	}

	@SuppressWarnings("unused")
	public float getBaseRotation() {
		return auxZ;
	}

	@SuppressWarnings("unused")
	public float getRotation() {
		return rotation;
	}

	public boolean isLocked() {
		return locked;
	}

	@SuppressWarnings("unused")
	public void setLocked(boolean val) {
		locked = val;
	}
}
