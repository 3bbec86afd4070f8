/*
 * Turns Android touch events into move, scale and rotate updates for a target object, reporting
 * through a TouchCallback. onTouchEvent2 copies each event's pointers into shared static arrays
 * and loads them into TouchSample objects. Through recordSample it then drives updateState, a
 * state machine over values 0 to 6. While the callback reports a long press, samples go to
 * onSampleUpdate instead, and a handler task can replay the down sample after a second.
 * beginTransform stores offsets and ratios between the target's TouchTransform and the fingers, so
 * scaleGesture and rotateGesture can rebuild position, scale and angle from later samples.
 */
package com.elbevia.artrage;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Date;

public class MultiTouchController<T> {
	/**
	 * Fallback values, kept only if the reflective lookup below fails; otherwise they are replaced
	 * by the MotionEvent constants of the same names.
	 */
	private static int pointerUpAction = 6;
	private static int pointerIndexShift = 8;
	static {
		// Any exception here leaves the fallback values in place.
		try {
			Field field = MotionEvent.class.getField("ACTION_POINTER_UP");
			pointerUpAction = field.getInt(null);
			field = MotionEvent.class.getField("ACTION_POINTER_INDEX_SHIFT");
			pointerIndexShift = field.getInt(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Host side of the controller. It finds the target under a sample and reports the idle,
	 * transforming, long-pressing and moved flags that steer onTouchEvent2. In return it receives
	 * samples, transforms and the end of each gesture.
	 */
	public interface TouchCallback<T> {
		T findTarget(TouchSample s);
		void setSamplingBitmap(TouchSample s);
		void setTransformAllowed(boolean val);
		void setMoved(boolean val);
		void resetSampling();
		void setSampleDownTime(long dt);
		boolean isIdle();
		boolean isTransforming();
		boolean isLongPressing();
		boolean isMoved();
		boolean canStartTransform(TouchSample s, T target);
		void onTargetPrepare(T target, TouchTransform transform);
		boolean onTransformApplied(T target, TouchTransform transform, TouchSample s);
		void onTargetSample(T target, TouchSample s);
		void onSampleUpdate(TouchSample s, int action, float x, float y);
		void setSelecting(boolean selecting);
		void onSelectionCleared();
		void onGestureEnd(TouchSample s, boolean longPress);
	}

	TouchCallback<T> listener;
	/**
	 * These buffers are static, so all controller instances share them. They hold one event's
	 * pointers, at most 20, until the pointers are copied into a TouchSample.
	 */
	private static final float[] xCoords = new float[20];
	private static final float[] yCoords = new float[20];
	private static final float[] pressures = new float[20];
	private static final int[] pointerIds = new int[20];
	private T target = null;
	private float baseWidth, baseHeight, baseSpan;
	private float scaleRatio, rotationOffset, widthRatio, heightRatio;
	private TouchTransform transform = new TouchTransform();
	private boolean transformActive = false;
	/**
	 * Gesture state read by updateState: 0 waiting, 1 one pointer on a target, 2 two pointers on a
	 * target, 3 target accepted by canStartTransform, 4 long-press sampling, and 5 or 6 no target
	 * while the callback is idle.
	 */
	private int state = 0;
	private long downTime = 0;
	private float offsetX, offsetY;
	private float centroidX, centroidY, baseAngle;
	private float downX = 0, downY = 0;
	private int firstIndex = 0;
	private int secondIndex = 0;
	private MotionEvent.PointerCoords firstDown;
	private MotionEvent.PointerCoords secondDown;
	private boolean firstMoved = false;
	private boolean secondMoved = false;
	private boolean multiTouchOnly;
	/**
	 * Milliseconds a lone pointer must be held, unless it moves past moveThreshold first, before a
	 * long-press move leaves the normal path.
	 */
	private int longPressTimeout = 350;
	/**
	 * Scaled by the display density, so a scale of 2.0 gives 100 pixels; the constructor
	 * recomputes it with the same formula.
	 */
	private int moveThreshold = (int) (50f * MainActivity.displayScale);
	int pointerCount = 1;
	private long deadline;
	private long lastTime;
	/**
	 * Bound to the main looper, so the long-press task runs on the same thread that delivers touch
	 * events.
	 */
	Handler longPressTimer = new Handler(Looper.getMainLooper());
	boolean longPressPending = false;
	/**
	 * recordSample swaps these two objects, so previousSample keeps the prior sample without a new
	 * allocation per event.
	 */
	private TouchSample currentSample = new TouchSample();
	private TouchSample previousSample = new TouchSample();
	MainView view;

	public MultiTouchController(TouchCallback<T> listener) {
		this(listener, true);
	}

	/**
	 * When multiTouchOnly is false, onTouchEvent2 declines single-pointer events in state 0 and
	 * leaves them to other handlers.
	 */
	public MultiTouchController(TouchCallback<T> listener, boolean multiTouchOnly) {
		this.multiTouchOnly = multiTouchOnly;
		this.listener = listener;
		moveThreshold = (int) (50f * MainActivity.displayScale);
	}

	/**
	 * Returns whether the event was consumed. It returns false for declined single pointers, while
	 * the view is busy, when no target is found and the callback is not idle, and on any
	 * exception. It returns true after a long-press sample, while idle, or when a target exists.
	 */
	public boolean onTouchEvent2(MotionEvent event) {
		try {
			pointerCount = event.getPointerCount();

			if (state == 0 && !multiTouchOnly && pointerCount == 1)
				return false;

			// Any view action other than IDLE owns the touch stream.
			if (view != null && view.currentAction != MainView.IDLE)
				return false;

			int action = event.getAction();
			int masked = event.getActionMasked();
			// Down and pointer-down record where each finger landed. A later two-finger move then
			// marks any finger that travelled more than 5 scaled pixels, and those flags cancel
			// the long press when the gesture ends.
			if (masked == MotionEvent.ACTION_DOWN) {
				firstMoved = false;
				secondMoved = false;
				firstIndex = event.getActionIndex();
				firstDown = new MotionEvent.PointerCoords();
				firstDown.x = event.getX(firstIndex);
				firstDown.y = event.getY(firstIndex);
			} else if (masked == MotionEvent.ACTION_POINTER_DOWN) {
				// A second finger stops any pending long-press replay from acting.
				longPressPending=false;
				secondIndex = event.getActionIndex();
				secondDown = new MotionEvent.PointerCoords();
				secondDown.x = event.getX(secondIndex);
				secondDown.y = event.getY(secondIndex);
			} else if (masked == MotionEvent.ACTION_MOVE && pointerCount == 2 && firstDown != null && secondDown != null) {
				if (Math.abs(event.getX(firstIndex) - firstDown.x) > 5f * MainActivity.displayScale || Math.abs(event.getY(firstIndex) - firstDown.y) > 5f * MainActivity.displayScale) {
					firstMoved = true;
				}
				if (Math.abs(event.getX(secondIndex) - secondDown.x) > 5f * MainActivity.displayScale || Math.abs(event.getY(secondIndex) - secondDown.y) > 5f * MainActivity.displayScale) {
					secondMoved = true;
				}
			}

			// Steps through batched history four entries at a time, and i equal to the history
			// size reads the current coordinates. For example, a history of 8 gives historical
			// passes at 0 and 4 and a current pass at 8, and an empty history gives one current
			// pass. Each pass runs all the logic below.
			for (int i = 0; i <= event.getHistorySize(); i+=4) {
				boolean historIZEd = (i < event.getHistorySize());
				// A single pointer, or state 4, uses only the primary pointer, and its pressure
				// comes from the current event, not from history.
				if (pointerCount == 1 || state == 4) {
					xCoords[0] = historIZEd ? event.getHistoricalX(i) : event.getX();
					yCoords[0] = historIZEd ? event.getHistoricalY(i) : event.getY();
					pressures[0] = event.getPressure();
				} else {
					// Caps the copy at the 20 buffer slots.
					int max = Math.min(pointerCount, 20);
					for (int p = 0; p < max; p++) {
						pointerIds[p] = Integer.valueOf(event.getPointerId(p));
						xCoords[p] = Float.valueOf(historIZEd ? event.getHistoricalX(p, i) : event.getX(p));
						yCoords[p] = Float.valueOf(historIZEd ? event.getHistoricalY(p, i) : event.getY(p));
						pressures[p] = Float.valueOf(historIZEd ? event.getHistoricalPressure(p, i) : event.getPressure(p));
					}
				}

				// shouldDeferTouch returns false, so a lone down takes the else branch. That
				// branch clears moved, stamps the down time and position, and arms the long-press
				// timer.
				if (pointerCount == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
					if (shouldDeferTouch(event)) {
						state = 1;
					} else {
						listener.setMoved(false);
						downTime = new Date().getTime();
						downX = event.getX(0);
						downY = event.getY(0);
						listener.setSampleDownTime(downTime);
						listener.setTransformAllowed(true);
						listener.setSelecting(true);
						scheduleLongPress(event);
					}
				}

				// In state 0, a move of more than 12 scaled pixels from the down point on either
				// axis marks the gesture as moved.
				if (state == 0 && !listener.isMoved() && event.getAction() == MotionEvent.ACTION_MOVE) {
					if (Math.abs(event.getX() - downX) > 12f * MainActivity.displayScale || Math.abs(event.getY() - downY) > 12f * MainActivity.displayScale) {
						listener.setMoved(true);
					}
				}

				// Distance from the down point, used below with moveThreshold; for example, dx 30
				// and dy 40 give 50.
				float moveDx = event.getX(0) - downX;
				float moveDy = event.getY(0) - downY;
				float movedDistance = (float) Math.sqrt(moveDx * moveDx + moveDy * moveDy);
				// A long-press move held past longPressTimeout or moved past moveThreshold ends
				// selecting. It then enters state 4, or state 1 if the callback is idle.
				if (pointerCount == 1 && listener.isLongPressing() && event.getAction() == MotionEvent.ACTION_MOVE && (new Date().getTime() - downTime > longPressTimeout || movedDistance > moveThreshold)) {
					listener.setSelecting(false);
					state = listener.isIdle() ? 1 : 4;
				}

				if (pointerCount > 1) {
					listener.setTransformAllowed(false);
				}

				// Long-press sampling bypasses the state machine. The sample is loaded in place
				// without a swap, sent to onSampleUpdate, and the event is consumed; up or cancel
				// resets sampling and returns to state 0.
				if (!listener.isIdle() && listener.isLongPressing() && (state == 4 || (pointerCount == 1 && event.getAction() != MotionEvent.ACTION_DOWN && !listener.isTransforming()))) {
					state = 4;
					longPressPending = false;
					currentSample.loadSamples(pointerCount, xCoords, yCoords, pressures, pointerIds, action, true, event.getEventTime());
					ArtRageUtil.logWarning("---event pos: " + event.getX() + "/" + event.getY());
					listener.onSampleUpdate(currentSample, action, event.getX(), event.getY());
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						listener.resetSampling();
						state = 0;
					}
					return true;
				}

				// findTarget sees currentSample before recordSample refreshes it, so the lookup
				// uses the sample from the previous pass.
				target = listener.findTarget(currentSample);
				if (target == null && listener.isIdle()) {
					if (pointerCount == 1) {
						state = 5;
					} else if (pointerCount > 1) {
						state = 6;
					}
				}

				// Down unless the action is up, cancel or pointer-up. With the default shift of 8,
				// the mask (1 << 8) - 1 = 255 keeps the low action byte and drops the pointer
				// index.
				boolean down = (action != MotionEvent.ACTION_UP) && (((1 << pointerIndexShift) - 1 & action) != pointerUpAction) && (action != MotionEvent.ACTION_CANCEL);
				recordSample(pointerCount, xCoords, yCoords, pressures, pointerIds, action, down, event.getEventTime());
				// On a lone down while not idle, a missing or hidden target clears the selection,
				// and a visible one sets the sampling bitmap. The cast means any non-null target
				// must be an ImageItem; otherwise the catch returns false.
				if (!listener.isIdle() && pointerCount == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
					if (target == null || !((ImageItem) target).isVisible()) {
						listener.onSelectionCleared();
					} else {
						listener.setSamplingBitmap(currentSample);
					}
				}

				// With more than one pointer, single-finger transforms are disabled and sampling
				// is reset on each pass.
				if (pointerCount > 1) {
					listener.setTransformAllowed(false);
					listener.resetSampling();
				}

				// A long press counts only if the callback still reports one within 600 ms of the
				// down and neither finger moved past 5 scaled pixels. For example, a still release
				// at 450 ms reports true.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					longPressPending = false;
					state = 0;
					boolean longPress = false;
					if (listener.isLongPressing() && new Date().getTime() - downTime < 600) {
						longPress = true;
					}
					if (firstMoved || secondMoved) {
						longPress = false;
					}
					if (!listener.isIdle()) {
						listener.onGestureEnd(currentSample, longPress);
						listener.resetSampling();
					}
					firstDown = null;
					secondDown = null;
				}
			}

			if (listener.isIdle())
				return true;

			if (target == null)
				return false;

			return true;
		} catch (Exception e) {
			ArtRageUtil.logWarning("MultiTouchController onTouchEvent() failed:\n" + e.toString());
			return false;
		}
	}

	/**
	 * Returns false, so lone downs are not deferred.
	 */
	private boolean shouldDeferTouch(MotionEvent event) {
		return false;
	}

	/**
	 * Arms a one-second replay of the down sample, unless the callback is idle.
	 */
	private void scheduleLongPress(MotionEvent event) {
		if (listener.isIdle()) {
			longPressPending = false;
			return;
		}

		longPressPending = true;
		// A new press drops the one still waiting. The task runs on the UI thread, as the touch
		// events do, so both fill the same samples in turn. The event is copied because its
		// sender recycles it once it is handled.
		longPressTimer.removeCallbacksAndMessages(null);
		final MotionEvent pendingEvent = MotionEvent.obtain(event);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The replay also needs one pointer and an ongoing long press. It reloads
				// currentSample from the shared static buffers, which hold whatever the latest
				// event wrote there.
				if (longPressPending && pointerCount == 1 && listener.isLongPressing()) {
					currentSample.loadSamples(pointerCount, xCoords, yCoords, pressures, pointerIds, pendingEvent.getAction(), true, pendingEvent.getEventTime());
					listener.onSampleUpdate(currentSample, pendingEvent.getAction(), pendingEvent.getX(), pendingEvent.getY());
				}
				longPressPending = false;
			}
		};
		longPressTimer.postDelayed(task, 1000);
	}

	/**
	 * After the swap, the old current sample becomes previousSample and the new data overwrites
	 * the older object; the state machine then advances.
	 */
	private void recordSample(int pointerCount, float[] xCoords, float[] yCoords, float[] pressures, int[] pointerIds, int action, boolean down, long time) {
		TouchSample temp = previousSample;
		previousSample = currentSample;
		currentSample = temp;
		currentSample.loadSamples(pointerCount, xCoords, yCoords, pressures, pointerIds, action, down, time);
		updateState();
	}

	/**
	 * Takes the target's pose through onTargetPrepare and stores values relative to the fingers:
	 * the centroid offset from the target position divided by its scale, and ratios of scales to
	 * spans, which later samples multiply back. For example, scale 1.5 with baseWidth 100 gives
	 * scaleRatio 0.015, and a later span of 200 yields scale 3.
	 */
	private void beginTransform() {
		if (target == null)
			return;

		listener.onTargetPrepare(target, transform);
		float safeScale = (!transform.scaleEnabled || transform.scale == 0f) ? 1f : transform.scale;
		float invScale = 1f / safeScale;
		updateBaseValues();
		offsetX = (centroidX - transform.posX) * invScale;
		offsetY = (centroidY - transform.posY) * invScale;
		scaleRatio = transform.scale / baseWidth;
		widthRatio = transform.scaleX / baseHeight;
		heightRatio = transform.scaleY / baseSpan;
		rotationOffset = transform.rotation - baseAngle;
	}

	/**
	 * Spans are floored at 21.3 for the max span and 30 for each axis, so the ratios in
	 * beginTransform never divide by zero. A disabled scale contributes only the floor, and
	 * disabled rotation gives angle 0.
	 */
	private void updateBaseValues() {
		centroidX = currentSample.getCentroidX();
		centroidY = currentSample.getCentroidY();
		baseWidth = Math.max(21.3f, !transform.scaleEnabled ? 0 : currentSample.getMaxSpan());
		baseHeight = Math.max(30f, !transform.scaleAxesEnabled ? 0 : currentSample.getSpanX());
		baseSpan = Math.max(30f, !transform.scaleAxesEnabled ? 0 : currentSample.getSpanY());
		baseAngle = transform.rotationEnabled ? currentSample.getAngle() : 0;
	}

	/**
	 * Acts only with a target, and only while the callback is idle or transforming without a long
	 * press.
	 */
	private void scaleGesture() {
		if ((listener.isIdle() || (listener.isTransforming() && !listener.isLongPressing())) && target != null) {
		} else {
			return;
		}

		float scale = (!transform.scaleEnabled || transform.scale == 0f) ? 1f : transform.scale;
		// The current scale, clamped to the TransformableShape limits, multiplies the stored
		// offset to place the centre relative to the fingers.
		float changeScale = Math.max(TransformableShape.minScale, Math.min(TransformableShape.maxScale, scale));

		updateBaseValues();
		float baseScaleApplied = changeScale;
		float centerX = centroidX - offsetX * baseScaleApplied;
		float centerY = centroidY - offsetY * baseScaleApplied;
		float dx = currentSample.getCentroidX() - previousSample.getCentroidX();
		float dy = currentSample.getCentroidY() - previousSample.getCentroidY();
		float lastScale = transform.scale;
		float targetScale;
		// State 3 steps the scale by 0.04 per sample instead of using spans. It steps down if the
		// centroid moved left or up and steps up otherwise, so 1.0 moving right becomes 1.04.
		// Results below 0.35 are dropped.
		if (state == 3) {
			targetScale = (dx < 0 || dy < 0) ? (lastScale - 0.04f) : (lastScale + 0.04f);
			if (targetScale < 0.35f)
				return;
		} else {
			targetScale = scaleRatio * baseWidth;
		}

		// Until a change has been applied, moves under 3 pixels on both axes with the scale
		// unchanged are ignored.
		if ((!transformActive) && !hasMoved(Math.abs(dx), Math.abs(dy), targetScale))
			return;

		// Axis scales and rotation are rebuilt from the ratios and angle offset captured in
		// beginTransform.
		float newScaleX = widthRatio * baseHeight;
		float newScaleY = heightRatio * baseSpan;
		float newRotation = rotationOffset + baseAngle;
		transform.setState(centerX, centerY, targetScale, newScaleX, newScaleY, newRotation);
		listener.onTransformApplied(target, transform, currentSample);
		transformActive = true;
	}

	/**
	 * Follows scaleGesture but starts from startScale. It writes only the start position and scale
	 * through setStart, leaving the pose from setState untouched.
	 */
	private void rotateGesture() {
		if ((listener.isIdle() || (listener.isTransforming() && !listener.isLongPressing())) && target != null) {
		} else {
			return;
		}

		float scale = (!transform.scaleEnabled || transform.startScale == 0f) ? 1f : transform.startScale;
		float changeScale = Math.max(TransformableShape.minScale, Math.min(TransformableShape.maxScale, scale));

		updateBaseValues();
		float baseScaleApplied = changeScale;
		float centerX = centroidX - offsetX * baseScaleApplied;
		float centerY = centroidY - offsetY * baseScaleApplied;
		float dx = currentSample.getCentroidX() - previousSample.getCentroidX();
		float dy = currentSample.getCentroidY() - previousSample.getCentroidY();
		float lastScale = transform.startScale;
		float targetScale;
		if (state == 3) {
			targetScale = (dx < 0 || dy < 0) ? (transform.scale - 0.04f) : (transform.scale + 0.04f);
			if (targetScale < 0.35f) {
				return;
			}
		} else {
			targetScale = scaleRatio * baseWidth;
		}

		if (!transformActive && !hasMoved(Math.abs(dx), Math.abs(dy), targetScale))
			return;

		transform.setStart(centerX, centerY, targetScale);
		listener.onTransformApplied(target, transform, currentSample);
		transformActive = true;
	}

	/**
	 * Motion under 3 on both axes, with the scale exactly equal to the current one, counts as
	 * still and clears transformActive; anything else sets transformActive.
	 */
	private boolean hasMoved(float dx, float dy, float targetScale) {
		boolean result;
		if (dx < 3 && dy < 3 && targetScale == transform.scale) {
			result = false;
			transformActive = false;
		} else {
			result = true;
			transformActive = true;
		}

		return result;
	}

	void setView(MainView mainView) {
		view = mainView;
	}

	/**
	 * Advances the state machine once per recorded sample. From state 0, a down on a visible
	 * target goes to 3 if canStartTransform agrees and to 1 otherwise, and both paths notify
	 * onTargetSample and capture base values. Lifting all fingers returns to 0 and clears the
	 * target. State 6 only rotates while idle, and states 4 and 5 do nothing here.
	 */
	private void updateState() {
		int i = state;
		if (i != 6) {
			switch (i) {
				case 0:
					if (currentSample.isDown()) {
						target = listener.findTarget(currentSample);
						if (target != null && ((ImageItem) target).isVisible()) {
							if (listener.canStartTransform(currentSample, target)) {
								state = 3;
								listener.onTargetSample(target, currentSample);
								beginTransform();
								// deadline equals this sample's time, so in state 1 later samples
								// go straight to scaleGesture.
								deadline = currentSample.getTime();
								lastTime = deadline;
							} else {
								state = 1;
								listener.onTargetSample(target, currentSample);
								beginTransform();
								deadline = currentSample.getTime();
								lastTime = deadline;
							}
						}
					}
					break;
				case 1:
					if (!currentSample.isDown()) {
						state = 0;
						listener.onTargetSample(null, currentSample);
						target = null;
						transformActive = false;
						return;
					} else if (currentSample.isMultiTouch()) {
						state = 2;
						beginTransform();
						lastTime = currentSample.getTime();
						// For 20 ms after a second finger lands, samples only recapture base
						// values; for example, lastTime 1000 gives deadline 1020.
						deadline = lastTime + 20;
					} else if (currentSample.getTime() < deadline) {
						beginTransform();
					} else {
						scaleGesture();
					}
					break;
				case 2:
					if (currentSample.isMultiTouch() && currentSample.isDown()) {
						// A centroid jump of more than 30, or a half-span change of more than 40,
						// between samples is skipped without leaving state 2. For example, a
						// 31-pixel centroid jump is ignored.
						if (!(Math.abs(currentSample.getCentroidX() - previousSample.getCentroidX()) > 30)) {
							if (!(Math.abs(currentSample.getCentroidY() - previousSample.getCentroidY()) > 30)) {
								if (!(Math.abs(currentSample.getSpanX() - previousSample.getSpanX()) * 0.5f > 40)) {
									if (!(Math.abs(currentSample.getSpanY() - previousSample.getSpanY()) * 0.5f > 40)) {
										if (currentSample.time < deadline) {
											beginTransform();
										} else {
											scaleGesture();
										}
									}
								}
							}
						}
					} else {
					 	// Dropping to one pointer returns to state 1 with a new 20 ms window, and
					 	// lifting all fingers returns to 0.
					 	if (!currentSample.isDown()) {
							state = 0;
							listener.onTargetSample(null, currentSample);
							target = null;
						} else {
							state = 1;
							beginTransform();
							lastTime = currentSample.getTime();
							deadline = lastTime + 20;
						}
					}
					break;
				case 3:
					if (currentSample.isDown()) {
						scaleGesture();
					} else {
						state = 0;
						listener.onTargetSample(null, currentSample);
						target = null;
						transformActive = false;
						return;
					}
					break;
			}
		} else {
			if (listener.isIdle())
				rotateGesture();
		}

	}

	/**
	 * One event's pointers plus derived values. Centroid, pressure and spans use only the first
	 * two pointers. Max span, squared diagonal and angle are computed on first request and cached
	 * until the next load.
	 */
	public static class TouchSample {
		private int pointerCount;
		private float[] xs = new float[20];
		private float[] ys = new float[20];
		private float[] pressures = new float[20];
		private int[] pointerIds = new int[20];
		private float centroidX;
		private float maxSpan;
		private boolean maxSpanCached;
		private float diagonalSquared;
		private boolean diagonalCached;
		private float angle;
		private boolean angleCached;
		private float centroidY;
		private float centroidPressure;
		private float spanX;
		private float spanY;
		private boolean down;
		private boolean multiTouch;
		private int action;
		private long time;

		private void loadSamples(int pointerCount, float[] xCoords, float[] yCoords, float[] pressures, int[] pointerIds, int action, boolean down, long time) {
			this.time = time;
			this.action = action;
			this.pointerCount = pointerCount;
			// Copies only the first pointerCount entries, so later slots keep data from older
			// events.
			for (int i = 0; i < pointerCount; i++) {
				xs[i] = xCoords[i];
				ys[i] = yCoords[i];
				this.pressures[i] = pressures[i];
				this.pointerIds[i] = pointerIds[i];
			}
			this.down = down;
			multiTouch = pointerCount >= 2;
			if (multiTouch) {
				centroidX = 0.5f * (xCoords[0] + xCoords[1]);
				centroidY = 0.5f * (yCoords[0] + yCoords[1]);
				centroidPressure = 0.5f * (pressures[0] + pressures[1]);
				spanX = Math.abs(xCoords[1] - xCoords[0]);
				spanY = Math.abs(yCoords[1] - yCoords[0]);
			} else {
				centroidX = xCoords[0];
				centroidY = yCoords[0];
				centroidPressure = pressures[0];
				spanX = spanY = 0;
			}
			// Clearing the cache flags makes the lazy getters recompute for the new pointers.
			maxSpanCached = false;
			diagonalCached = false;
			angleCached = false;
		}

		/**
		 * Copies cached values together with their flags, so the copy does not recompute them.
		 */
		public void copyFrom(TouchSample other) {
			pointerCount = other.pointerCount;
			for (int i = 0; i < pointerCount; i++) {
				xs[i] = other.xs[i];
				ys[i] = other.ys[i];
				pressures[i] = other.pressures[i];
				pointerIds[i] = other.pointerIds[i];
			}
			centroidX = other.centroidX;
			centroidY = other.centroidY;
			centroidPressure = other.centroidPressure;
			spanX = other.spanX;
			spanY = other.spanY;
			maxSpan = other.maxSpan;
			diagonalSquared = other.diagonalSquared;
			angle = other.angle;
			down = other.down;
			action = other.action;
			multiTouch = other.multiTouch;
			maxSpanCached = other.maxSpanCached;
			diagonalCached = other.diagonalCached;
			angleCached = other.angleCached;
			time = other.time;
		}

		public boolean isMultiTouch() {
			return multiTouch;
		}

		public float getSpanX() {
			return multiTouch ? spanX : 0;
		}

		public float getSpanY() {
			return multiTouch ? spanY : 0;
		}

		public float getDiagonalSquared() {
			if (!diagonalCached) {
				diagonalSquared = multiTouch ? (spanX * spanX + spanY * spanY) : 0;
				diagonalCached = true;
			}

			return diagonalSquared;
		}

		public float getMaxSpan() {
			if (!maxSpanCached) {
				if (!multiTouch) {
					maxSpan = 0;
				} else {
					float value = getDiagonalSquared();
					// Fixed-point root: multiplying by 256 before the integer root and dividing by
					// 16 after keeps four fractional bits. For example, spans 3 and 4 give 25,
					// then 6400, root 80, and 80 / 16 = 5. The result is then raised to at least
					// the larger axis span.
					maxSpan = value != 0 ? (sqrtFixed((int) (256f * value)) / 16f) : 0;
					if (maxSpan < spanX) {
						maxSpan = spanX;
					}
					if (maxSpan < spanY) {
						maxSpan = spanY;
					}
				}
				maxSpanCached = true;
			}
			return maxSpan;
		}

		// Integer square root, one result bit per step from the highest.
		private int sqrtFixed(int value) {
			int bit = 1 << 15;
			int result = 0;
			int shift = 15;

			while (bit > 0) {
				int candidate = (result << 1) + bit;
				// (result + bit)² exceeds result² by (2·result + bit)·bit, which equals candidate
				// shifted left by bit's position, so value keeps the remainder.
				if (value >= (candidate << shift)) {
					value -= (candidate << shift);
					result += bit;
				}

				bit >>= 1;
				shift--;
			}

			return result;
		}

		public float getAngle() {
			if (!angleCached) {
				if (!multiTouch) {
					angle = 0;
				} else {
					// Radians of the line from pointer 0 to pointer 1.
					angle = (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
				}

				angleCached = true;
			}

			return angle;
		}

		public int getPointerCount() {
			return pointerCount;
		}

		public float getCentroidX() {
			return centroidX;
		}

		public float[] getXs() {
			return xs;
		}

		public float getCentroidY() {
			return centroidY;
		}

		public float[] getYs() {
			return ys;
		}

		public float[] getPressures() {
			return pressures;
		}

		public boolean isDown() {
			return down;
		}

		public int getAction() {
			return action;
		}

		public long getTime() {
			return time;
		}
	}

	/**
	 * Target pose passed between the controller and the callback. The host sets it through the
	 * public setTransform, and the gestures update it through setState and setStart. Zero scales
	 * are stored as 1, and the getters return 1 or 0 for disabled features.
	 */
	public static class TouchTransform {
		private float posX;
		private float posY;
		private boolean scaleEnabled;
		private float scale;
		private boolean scaleAxesEnabled;
		private float scaleX;
		private float scaleY;
		private boolean rotationEnabled;
		private float rotation;
		private float startX;
		private float startY;
		private float startScale;

		public void setTransform(float posX, float posY, boolean scaleEnabled, float scale, boolean scaleAxesEnabled,
		                         float scaleX, float scaleY, boolean rotationEnabled, float rotation) {
			this.posX = posX;
			this.posY = posY;
			this.scaleEnabled = scaleEnabled;
			this.scale = scale == 0 ? 1f : scale;
			this.scaleAxesEnabled = scaleAxesEnabled;
			this.scaleX = scaleX == 0 ? 1f : scaleX;
			this.scaleY = scaleY == 0 ? 1f : scaleY;
			this.rotationEnabled = rotationEnabled;
			this.rotation = rotation;
		}

		protected void setStart(float startX, float startY, float scale) {
			this.startX = startX;
			this.startY = startY;
			startScale = scale == 0 ? 1f : scale;
		}

		protected void setState(float posX, float posY, float scale, float scaleX, float scaleY, float rotation) {
			this.posX = posX;
			this.posY = posY;
			this.scale = scale == 0 ? 1f : scale;
			this.scaleX = scaleX == 0 ? 1f : scaleX;
			this.scaleY = scaleY == 0 ? 1f : scaleY;
			this.rotation = rotation;
		}

		public float getStartX() {
			return startX;
		}

		public float getStartY() {
			return startY;
		}

		public float getStartScale() {
			return startScale;
		}

		public float getPosX() {
			return posX;
		}

		public float getPosY() {
			return posY;
		}

		public float getScale() {
			return !scaleEnabled ? 1f : scale;
		}

		public float getScaleX() {
			return !scaleAxesEnabled ? 1f : scaleX;
		}

		public float getScaleY() {
			return !scaleAxesEnabled ? 1f : scaleY;
		}

		public float getRotation() {
			return !rotationEnabled ? 0 : rotation;
		}
	}
}
