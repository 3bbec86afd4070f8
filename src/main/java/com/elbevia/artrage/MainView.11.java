package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Routes touches from the canvas, the tool size display and the new preset icon. For the canvas,
 * currentAction runs a small state machine: a single touch waits (1) and then becomes a stroke
 * (2); two fingers wait (3) and then zoom and pan (4); three fingers wait (5) and then become
 * undo/redo (6) or tool size (7).
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

    //region <------------------------- LAYER DEFNITIONS (+ GENERAL)	------------------------------->

    protected static boolean popupLocked;
    protected FrameLayout fullLayout;
    protected boolean initiated;
    private ImageView colourSamplePreview;
    LayersManager layersManager;

    //endregion

    //region <-----------------------------	CANVAS FIELDS	------------------------------------>

    private static List<float[]> inputBuffer = new ArrayList<>();
    /**
     * Holds the points of a fresh touch while it is still unclear whether it is a stroke or the
     * start of a gesture. Each entry uses the same 7-slot layout as lastDownEvent: action, x, y,
     * pressure, tilt, orientation, stylus flag.
     */
    private static List<float[]> tmpInputBuffer = new ArrayList<>();
    float offY, offX;
    private MotionEvent.PointerCoords actionPointer1Start, actionPointer2Start;
    private float zoomDeltaStart, zoomAngleStart, zoomPointStartX, zoomPointStartY, lastDelta;
    float startPopUpX;
    float[] lastDownEvent;
    MotionEvent lastMotionEvent;
    MotionEvent.PointerCoords pointerCoords1 = new MotionEvent.PointerCoords();
    long firstDownTime = 0;
    /**
     * 0 means idle. Values 3 to 7 are the gesture states described on the class. A value of 9
     * makes onTouch consume every event without acting on it.
     */
    public int currentAction = 0; // 1 = down, 2 = move
    private String zoomString = getResources().getString(R.string.zoom);

    //endregion

    //region <-------------------------	  PRESET GESTURE FIELDS	---------------------------------->

    int newPresetIconLayoutWidth, newPresetIconLayoutHeight;
    int currentlyOpenPopUpId;

    //endregion

    //region	<----------------------------- TOOL GESTURE & ZOOM FIELDS	------------------------------------>

    Timer startWaitForGestureTimer;
    static boolean waitingForGesture; // true when 1st finger touches
    private final int MAX_DELTA_FOR_GESTURE_RECOGNITION; // how far can gestures move
    private final int DELTA_FOR_UNDO_REDO_RECOGNITION; // how far must undo/redo move
    boolean isTmpSampling;
    boolean isTmpErasing;
    private final int MAX_DELTA_FOR_COLOUR_SAMPLING;
    boolean dontProcessTouches;
    boolean dontProcessGestures;

    //endregion

    //region	<---------------------------	AVERAGE EVENTS BY SKIPPING	-------------------------------->

    private boolean useThisEvent;
    private int eventCount;

    //endregion

    //region <--------------------------	TOOL SIZE	---------------------------------->

    private MotionEvent.PointerCoords tmpPointer1Start;
    private float tmpToolSize;
    private boolean isToolSizeTouchEvent; // true if start popup drag was >5 px
    private float startToolSizeX, toolSizeDelta;

    //endregion

    //region <--------------------------- 	TEST SETUP	------------------------------------>

    private int deltaFromStart;
    boolean samplingPossible;
    int moveCount;
    int penModeCount;

    //endregion

    //region	<----------------------------- COMMON APP/UI METHODS	------------------------------------>

    public Context mContext;
    protected ArtEngineBridge mActivityCallback;
    int tmpScreenHeight;

    //endregion

    //region	<------------------------------	TOUCH EVENTS	-------------------------------------->

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            AppConfig.logWarning("Movement occurred outside bounds of current screen element");
        }
        // Until the view is initiated, or while currentAction is 9, every touch is consumed and
        // nothing happens.
        if (initiated && currentAction != 9) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { // hide colour preview
                if (colourSamplePreview != null) {
                    hideColourPreview();
                }
            }
            // Stops scrolling parents from taking over the touch stream partway through a stroke
            // or gesture.
            if (MainView.this.getParent() != null) {
                MainView.this.getParent().requestDisallowInterceptTouchEvent(true);
            }
            switch (v.getId()) {
                //endregion

                //region	<--------------------------- TOOL SIZE MANAGE	------------------------------------>
                case R.id.tool_size_display_layout:
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isToolSizeTouchEvent = false;
                            // The tool size is read as a 0–1 value and handled here as a
                            // percentage.
                            tmpToolSize = mActivityCallback.getLayerOpacity(2L) * 100;
                            startPopUpX = event.getX();
                            startToolSizeX = startPopUpX;
                            toolSizeDelta = 0;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (isToolSizeTouchEvent) {
                                setToolSize((int) tmpToolSize, true, true);
                                changeToolSize(tmpToolSize / 100f);
                                if (this.currentlyOpenPopUpId == R.id.ic_settings) {
                                    updateToolPreviewImage(true);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Every 5 px of horizontal drag changes the size by 1 percentage
                            // point, and the result is clamped to 1..100. A drag of 50 px to the
                            // right adds 10.
                            tmpToolSize += (event.getX() - startPopUpX) / 5.0f;
                            tmpToolSize = Math.min(100, Math.max(1, tmpToolSize));
                            if (isToolSizeTouchEvent) {
                                setToolSize((int) tmpToolSize, true, true);
                                // While dragging, the engine gets the new size only when the
                                // settings popup is open. On release it always gets it.
                                if (this.currentlyOpenPopUpId == R.id.ic_settings) {
                                    changeToolSize(tmpToolSize / 100f);
                                    updateToolPreviewImage(false);
                                }
                            }
                            // This is the largest distance from the original down point, not from
                            // the previous move. The size is applied only after this passes 5 px
                            // times displayScale, so a tap leaves the size alone. Movement made
                            // before the threshold is still counted in tmpToolSize.
                            toolSizeDelta = Math.max(toolSizeDelta, Math.abs(event.getX() - startToolSizeX));
                            startPopUpX = event.getX();
                            if (toolSizeDelta > 5 * MainActivity.displayScale) {
                                isToolSizeTouchEvent = true;
                            }
                            break;
                    }
                    break;

                //endregion

                //region	<--------------------------- MOVE PRESET GESTURES ICON	------------------------------------>
                case R.id.newPresetIconLayout:// move tmp icon here
                    // The icon measures 0 before layout, so its size is re-read until a positive
                    // value is cached.
                    if (newPresetIconLayoutWidth <= 0 || newPresetIconLayoutHeight <= 0) {
                        newPresetIconLayoutWidth = fullLayout.findViewById(R.id.newPresetIconLayout).getWidth();
                        newPresetIconLayoutHeight = fullLayout.findViewById(R.id.newPresetIconLayout).getHeight();
                    }
                    Point size = new Point(fullLayout.findViewById(R.id.canvasImageContainer).getWidth(), fullLayout.findViewById(R.id.canvasImageContainer).getHeight());
                    int screenWidthTmp = size.x;
                    int screenHeightTmp = size.y;

                    int[] _canvasContainerPosition = new int[2]; // top left
                    fullLayout.findViewById(R.id.canvasImageContainer).getLocationOnScreen(_canvasContainerPosition);

                    // Raw screen coordinates are made relative to the canvas container. The icon
                    // is centred horizontally on the finger with its bottom edge at the touch
                    // point, then clamped to stay inside the container.
                    v.setX(Math.max(0, Math.min(screenWidthTmp - newPresetIconLayoutWidth, (event.getRawX() - _canvasContainerPosition[0] - newPresetIconLayoutWidth / 2))));
                    // A stylus moves the icon 20 px times displayScale lower than a finger does.
                    v.setY(Math.max(0, Math.min(screenHeightTmp - newPresetIconLayoutHeight, (event.getRawY() - _canvasContainerPosition[1] - newPresetIconLayoutHeight + (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? 20 * MainActivity.displayScale : 0)))));
                    break;
                //endregion

                //region	<------------------------------	TOUCH MANAGE	-------------------------------------->
                case R.id.canvasImageContainer:
                    lastMotionEvent = event;

                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        tmpPointer1Start = new MotionEvent.PointerCoords();
                        event.getPointerCoords(0, tmpPointer1Start);
                    }
                    // When a popup is open and not locked, the canvas does not draw. Releasing the
                    // touch closes the popup.
                    if (popupLocked || currentlyOpenPopUpId == 0) { // no open popup (or it is locked) - handle the canvas

                        //region	<----------------------------NORMAL TOUCH MANAGE	------------------------------------>
                        if (!dontProcessTouches) { // manage screen touches
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_POINTER_DOWN: // gestures
                                    if (dontProcessGestures) {
                                        tmpInputBuffer.clear();
                                        // With gestures disabled, a second finger throws away the
                                        // held points and the touch goes idle.
                                        currentAction = 0;
                                        break;
                                    }
                                    samplingPossible = false;

                                    // A gesture can only begin during the wait that follows the
                                    // first finger's down. A finger added after that is ignored
                                    // here.
                                    if (waitingForGesture) {
                                        fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(null);
                                        fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
                                        fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(GONE);
                                        if (event.getPointerCount() == 2) {
                                            startWaitingForGesture(); // start canvas move/zoom mode
                                            currentAction = 3;

                                            actionPointer1Start = new MotionEvent.PointerCoords();
                                            event.getPointerCoords(0, actionPointer1Start);
                                            actionPointer2Start = new MotionEvent.PointerCoords();
                                            event.getPointerCoords(1, actionPointer2Start);

                                            int _dX1 = (int) (actionPointer1Start.x - actionPointer2Start.x);
                                            int _dY1 = (int) (actionPointer1Start.y - actionPointer2Start.y);
                                            // This is the finger spacing, truncated to int.
                                            // Fingers 30 px apart in x and 40 px apart in y give
                                            // 50.
                                            zoomDeltaStart = (int) Math.sqrt((_dX1 * _dX1) + (_dY1 * _dY1));
                                            zoomPointStartX = (actionPointer1Start.x + actionPointer2Start.x) / 2.0f;
                                            zoomPointStartY = (actionPointer1Start.y + actionPointer2Start.y) / 2.0f;
                                            zoomAngleStart = getAngle(actionPointer1Start.x, actionPointer1Start.y, actionPointer2Start.x, actionPointer2Start.y);
                                            AppConfig.logWarning("zoomAngleStart: " + zoomAngleStart);
                                            // Clears the first finger's points so that they never
                                            // become a stroke.
                                            inputBuffer.clear();

                                        } else if (event.getPointerCount() == 3) { // three-finger gesture
                                            currentAction = 5;
                                            actionPointer1Start = new MotionEvent.PointerCoords();
                                            event.getPointerCoords(0, actionPointer1Start);
                                            inputBuffer.clear();
                                        }
                                    }
                                    break;

                                case MotionEvent.ACTION_POINTER_UP: // lifted a finger in a gesture
                                    break;

                                case MotionEvent.ACTION_DOWN: // drawing
                                    getParent().requestDisallowInterceptTouchEvent(true);

                                    // An eraser tip skips the gesture wait and starts drawing at
                                    // once. Clearing waitingForGesture stops a second finger from
                                    // turning this stroke into a zoom.
                                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                                        mActivityCallback.setBrushSize(4906);
                                        currentAction = 2;
                                        addEvent(event, false);
                                        waitingForGesture = false;
                                        isTmpErasing = true;


                                        Toast.makeText(mContext, "ERASER", Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    moveCount = 0;
                                    isTmpSampling = false;
                                    deltaFromStart = 0;
                                    samplingPossible = true;
                                    // Colour sampling stays possible only while isActiveLayerFull
                                    // returns true.
                                    if (!layersManager.isActiveLayerFull()) {
                                        samplingPossible = false;
                                    }

                                    startWaitingForGesture();

                                    // startWaitingForGesture has already run by this point, so
                                    // two- and three-finger gestures still work in pen-only mode.
                                    // Every fifth blocked finger touch shows the warning.
                                    if (AppConfig.pendingSave && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) { // won't allow using fingers for drawing
                                        penModeCount++;
                                        if (penModeCount == 5) {
                                            showStylusOnlyWarning();
                                            penModeCount = 0;
                                        }

                                        return true;
                                    }
                                    if (AppConfig.pendingSave && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                                        penModeCount = 0;
                                    }
                                    tmpInputBuffer.clear();
                                    addEvent(event, true);

                                    lastDownEvent = new float[]{
                                            event.getActionMasked(),
                                            event.getX(),
                                            event.getY(),
                                            getPressure(event),
                                            getTilt(event),
                                            getOrientation(event),
                                            event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS ? 0 : 1
                                    };
                                    useThisEvent = true;

                                    eventCount = 0;
                                    currentAction = 1;
                                    firstDownTime = new Date().getTime();
                                    actionPointer1Start = new MotionEvent.PointerCoords();
                                    event.getPointerCoords(0, actionPointer1Start);
                                    break;

                                case MotionEvent.ACTION_MOVE: // DRAWING MANAGE
                                    switch (currentAction) {
                                        case 1:
                                            if (AppConfig.pendingSave && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                                                return true;
                                            }
                                            addEvent(event, true);
                                            int _dX3 = 0;
                                            int _dY3 = 0;
                                            if (tmpInputBuffer.size() > 0) {
                                                // Entry 0 is the down event added just after the
                                                // buffer was cleared, and slots 1 and 2 hold its x
                                                // and y.
                                                _dX3 = (int) (event.getX() - tmpInputBuffer.get(0)[1]);
                                                _dY3 = (int) (event.getY() - tmpInputBuffer.get(0)[2]);
                                            }
                                            deltaFromStart = (int) Math.sqrt((_dX3 * _dX3) + (_dY3 * _dY3));
                                            if (deltaFromStart > MAX_DELTA_FOR_COLOUR_SAMPLING) { // moved too far to sample a colour
                                                samplingPossible = false;
                                            }
                                            // A point is committed as a stroke once it moves
                                            // farther than the colour-sampling radius, or once
                                            // waitingForGesture has been cleared. After that the
                                            // held points join inputBuffer and no gesture can
                                            // start.
                                            if (deltaFromStart > MAX_DELTA_FOR_COLOUR_SAMPLING || !waitingForGesture) { // start drawing
                                                moveTempEventsToBuffer();
                                                currentAction = 2;
                                                waitingForGesture = false;
                                                samplingPossible = false;
                                                closePopUp(false, false);
                                            }
                                            break;

                                        case 2:
                                            if (AppConfig.pendingSave && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                                                return true;
                                            }
                                            hideUIElementsAtThisPoints(event.getX(), event.getY());
                                            // Bursts with more history than the threshold are
                                            // added in full. The threshold is 3 samples, or 5 for
                                            // brush types 4916 and 4918. Smaller bursts are
                                            // thinned: those two types keep every fourth event,
                                            // and the other types keep every second one.
                                            if (event.getHistorySize() > ((AppConfig.defaultBrushType != 4916 && AppConfig.defaultBrushType != 4918) ? 3 : 5)) { // many historical events: add them all
                                                addHistoricalEvents(event);
                                            } else { // add only every n-th event
                                                if (AppConfig.defaultBrushType == 4916 || AppConfig.defaultBrushType == 4918) {
                                                    eventCount++;
                                                    if (eventCount >= 4) { // skip enough events for better performance
                                                        addEvent(event, false);
                                                        eventCount = 0;
                                                    }
                                                } else { // other tools: every second event
                                                    if (useThisEvent) {
                                                        addEvent(event, false);
                                                        moveCount++;
                                                    }
                                                }
                                            }
                                            // The toggle flips on every move, including those
                                            // whose history was added in full, so the every-second
                                            // pattern carries on across both paths.
                                            useThisEvent = !useThisEvent;
                                            break;

                                        case 3: // two fingers down, waiting to recognise zoom & pan
                                            if (event.getPointerCount() == 2) {
                                                MotionEvent.PointerCoords actionPointer1 = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(0, actionPointer1);

                                                int _dX1 = (int) (actionPointer1.x - actionPointer1Start.x);
                                                int _dY1 = (int) (actionPointer1.y - actionPointer1Start.y);
                                                int _range1 = (int) Math.sqrt((_dX1 * _dX1) + (_dY1 * _dY1));

                                                MotionEvent.PointerCoords actionPointer2 = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(1, actionPointer2);

                                                int _dX2 = (int) (actionPointer2.x - actionPointer2Start.x);
                                                int _dY2 = (int) (actionPointer2.y - actionPointer2Start.y);
                                                int _range2 = (int) Math.sqrt((_dX2 * _dX2) + (_dY2 * _dY2));
                                                if (_range1 > MAX_DELTA_FOR_GESTURE_RECOGNITION || _range2 > MAX_DELTA_FOR_GESTURE_RECOGNITION || !waitingForGesture) {
                                                    currentAction = 4;
                                                    waitingForGesture = false;
                                                }
                                            }
                                            break;

                                        case 4: // zoom & pan mode
                                            if (event.getPointerCount() == 2) {
                                                MotionEvent.PointerCoords actionPointer1_ = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(0, actionPointer1_);
                                                MotionEvent.PointerCoords actionPointer2_ = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(1, actionPointer2_);
                                                int _dX1_ = (int) (actionPointer1_.x - actionPointer2_.x);
                                                int _dY1_ = (int) (actionPointer1_.y - actionPointer2_.y);
                                                int d11_ = _dX1_ * _dX1_;
                                                int d12_ = _dY1_ * _dY1_;

                                                float _alt_range_3 = (float) Math.sqrt(d11_ + d12_);
                                                // Scale, pan and angle are all deltas since the
                                                // previous move, because each start value is
                                                // overwritten right after use. Spacing growing from
                                                // 200 to 220 gives a scale of 1.1.
                                                float __s = _alt_range_3 / zoomDeltaStart;
                                                zoomDeltaStart = _alt_range_3;

                                                int _avg_x = (int) ((actionPointer1_.x + actionPointer2_.x) / 2.0f);
                                                int _avg_y = (int) ((actionPointer1_.y + actionPointer2_.y) / 2.0f);
                                                offX = _avg_x - zoomPointStartX;
                                                offY = _avg_y - zoomPointStartY;
                                                zoomPointStartX = _avg_x;
                                                zoomPointStartY = _avg_y;

                                                float angle = getAngle(actionPointer1_.x, actionPointer1_.y, actionPointer2_.x, actionPointer2_.y);
                                                float angleDelta = (zoomAngleStart - angle);
                                                zoomAngleStart = angle;

                                                boolean isRotationEnabled = AppConfig.preferences.getBoolean("CANVAS_ROTATION", false);
                                                // The rotation delta is passed on only when the
                                                // CANVAS_ROTATION preference is on. Otherwise 0 is
                                                // sent, so the canvas only pans and scales.
                                                setCanvasZoomAndPos(offX, offY, _avg_x, _avg_y, __s, isRotationEnabled ? -angleDelta : 0);
                                            }
                                            break;

                                        case 5: // detect action
                                            MotionEvent.PointerCoords actionPointer_ = new MotionEvent.PointerCoords();
                                            event.getPointerCoords(0, actionPointer_);
                                            int _dX1_1 = (int) (actionPointer_.x - actionPointer1Start.x);
                                            int _dY1_1 = (int) (actionPointer_.y - actionPointer1Start.y);
                                            // The larger axis decides the gesture, and only after
                                            // it passes MAX_DELTA_FOR_GESTURE_RECOGNITION.
                                            // Horizontal gives undo/redo. Vertical gives tool
                                            // size, except for brush types 4921 and 4909. A touch
                                            // that never passes the limit stays in state 5 and
                                            // toggles the UI on release.
                                            if (Math.abs(_dX1_1) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(_dX1_1) > Math.abs(_dY1_1)) { // undo/redo
                                                lastDelta = 0;
                                                currentAction = 6;
                                            } else if (Math.abs(_dY1_1) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(_dY1_1) > Math.abs(_dX1_1)) {
                                                if (AppConfig.defaultBrushType != 4921 && AppConfig.defaultBrushType != 4909) {
                                                    currentAction = 7; // tool size action
                                                    tmpToolSize = mActivityCallback.getLayerOpacity(2L) * 100;
                                                }
                                            }
                                            // This is read on every state-5 move, so it is already
                                            // set when state 7 first divides by it.
                                            tmpScreenHeight = getDisplaySize().x;
                                            break;

                                        case 6: // undo/redo
                                            if (event.getPointerCount() >= 3) {
                                                pointerCoords1 = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(0, pointerCoords1);
                                                // lastDelta is the total horizontal travel since the
                                                // gesture was recognised, not a per-event step.
                                                lastDelta = pointerCoords1.x - actionPointer1Start.x;
                                            }
                                            break;

                                        case 7: // tool size
                                            if (event.getPointerCount() >= 3) {
                                                final int BRUSH_SIZE_MAX_CHANGE = 100;
                                                pointerCoords1 = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(0, pointerCoords1);

                                                // Dragging across half of tmpScreenHeight changes
                                                // the size by the full 100%, and moving up increases
                                                // it. Note that tmpScreenHeight / 2 is integer
                                                // division. With tmpScreenHeight = 1080, a drag 54
                                                // px upward gives change = -10, so the size rises by
                                                // 10.
                                                float change = ((pointerCoords1.y - actionPointer1Start.y) * BRUSH_SIZE_MAX_CHANGE) / (tmpScreenHeight / 2);
                                                tmpToolSize = Math.max(1, Math.min(100, tmpToolSize - change));

                                                // Resetting the start point makes every move apply
                                                // only its own step, which keeps the clamp from
                                                // storing up overshoot.
                                                actionPointer1Start = pointerCoords1;

                                                fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(VISIBLE);
                                                ((TextView) fullLayout.findViewById(R.id.zoomText)).setText(mContext.getResources().getString(R.string.size) + ":\n" + ((int) tmpToolSize) + " %");
                                            }
                                            break;
                                    }
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    // The finger lifted before the gesture wait ran out.
                                    // Cancelling the timer stops it from firing after the touch is
                                    // over.
                                    startWaitForGestureTimer.cancel(); // if too fast - remove the waiting
                                    waitingForGesture = false; // stop waiting
                                    // Only the final pointer ends the action. An up or cancel that
                                    // arrives with several pointers falls through to the check
                                    // below.
                                    if (event.getPointerCount() == 1) { // really last pointer
                                        switch (currentAction) {
                                            // There is no break here, so an unstarted stroke also
                                            // runs the drawing branch. Its held points are flushed
                                            // and the stroke is closed with this up event.
                                            case 1: // stroke not started yet
                                                moveTempEventsToBuffer();
                                            case 2: // drawing
                                                moveTempEventsToBuffer();
                                                if (AppConfig.pendingSave && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                                                    return true;
                                                }
                                                addEvent(event, false);
                                                if (showBusyForTool(AppConfig.defaultBrushType)) {
                                                    showBusy(0);
                                                }
                                                break;
                                            case 3: // reset canvas position and zoom
                                                resetCanvasSizeAndPos(null);
                                                zoomString = getResources().getString(R.string.zoom);
                                                fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
                                                ((TextView) fullLayout.findViewById(R.id.zoomText)).setText(zoomString + '\n' + (((int) (AppConfig.brushScale * 100))) + " " + "%");
                                                fadeOutInfoToast();
                                                if (AppConfig.pendingSave) {
                                                    // Each gesture began with a finger ACTION_DOWN, and
                                                    // in pen-only mode that down raised penModeCount.
                                                    // Decrementing here keeps gestures from counting
                                                    // toward the stylus warning.
                                                    penModeCount--;
                                                }
                                                break;
                                            case 4: // zoom & pan ended
                                                fadeOutInfoToast();
                                                if (AppConfig.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            case 5: // toggle UI
                                                toggleUI(false, false);
                                                if (AppConfig.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            case 6: // undo/redo
                                                // Travel beyond DELTA_FOR_UNDO_REDO_RECOGNITION
                                                // sends one filter code for a leftward swipe and the
                                                // other for a rightward one. Shorter swipes do
                                                // nothing.
                                                if (lastDelta < -DELTA_FOR_UNDO_REDO_RECOGNITION) {
                                                    mActivityCallback.applyLayerFilter(3001000088L, 0.0f);
                                                    checkUndoRedo();
                                                } else if (lastDelta > DELTA_FOR_UNDO_REDO_RECOGNITION) {
                                                    mActivityCallback.applyLayerFilter(3001000089L, 0.0f);
                                                    checkUndoRedo();
                                                }
                                                if (AppConfig.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            case 7: // apply tool size
                                                changeToolSize(tmpToolSize / 100f);
                                                fadeOutInfoToast();
                                                setToolSize((int) tmpToolSize, true, true);
                                                if (AppConfig.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            default:
                                                AppConfig.logDebug("UP EVENT DEFAULT " + currentAction + " [" + event.getActionMasked() + "]");
                                                addEvent(event, false);
                                                currentAction = 0;
                                                break;
                                        }
                                        // States 1 and 2 stay set after the finger lifts.
                                        // stopStroke depends on currentAction == 2 to close the
                                        // last stroke.
                                        if (currentAction != 1 && currentAction != 2) {
                                            currentAction = 0; // action ended, reset to see next one
                                        }
                                    }
                                    // This can only be true when the up or cancel carried more
                                    // than one pointer, because the single-pointer path above has
                                    // already reset gestures to 0.
                                    if (currentAction > 2) { // gesture ended
                                        isTmpSampling = false;
                                        isTmpErasing = false;
                                    }
                                    break;
                            }
                        }
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) { // close the open popup on release
                        closePopUp(false, false);
                    }
            }

            // Returning false for the tool size display lets that view's own touch handling, such
            // as a click, still run.
            if (v.getId() != R.id.tool_size_display_layout) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the direction from point 2 to point 1 in degrees, clockwise on screen because y
     * grows downward. The range is (0, 360]. Example: p1 = (0, 10) and p2 = (0, 0) gives
     * atan2(-10, 0) = -90°, which becomes 90. p1 = (0, -10) gives 270.
     */
    public float getAngle(float x1, float y1, float x2, float y2) {
        double rad = Math.atan2(-(y1 - y2), x1 - x2); // negative y
        if (rad < 0) {
            rad = Math.abs(rad);
        } else {
            rad = 2 * Math.PI - rad;
        }
        return (float) Math.toDegrees(rad);
    }

    /**
     * The engine value is clamped to 0..1, which is tmpToolSize / 100 for sizes from 1 to 100.
     */
    void changeToolSize(float value) {
        value = Math.max(0, Math.min(value, 1));
        mActivityCallback.setLayerScale(3000000100L, value);
    }

    // drawing

    void stopStroke() {
        // Only an active stroke with at least one buffered point can be stopped. Every pending
        // point is dropped except the last one. That point is re-added with slot 0 = 1, which is
        // the value of MotionEvent.ACTION_UP, so the stroke ends where it stood.
        if (currentAction != 2 || inputBuffer.size() < 1) {
            return;
        }
        float[] strokeLast = inputBuffer.get(inputBuffer.size() - 1);
        inputBuffer.clear();
        // close the stroke with an up event at the last point
        inputBuffer.add(new float[]{1, strokeLast[1], strokeLast[2], strokeLast[3], strokeLast[4], strokeLast[5], strokeLast[6]});
        if (showBusyForTool(AppConfig.defaultBrushType)) {
            showBusy(0);
        }
        currentAction = 0;
    }

    //endregion
}
