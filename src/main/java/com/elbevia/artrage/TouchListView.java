/*
 * Lets the user reorder list rows by dragging a row's handle, showing a snapshot of the row in a
 * floating window that follows the finger. onInterceptTouchEvent starts a drag on ACTION_DOWN when
 * the touch lies horizontally inside the row's drag-handle view. onTouchEvent then moves the
 * snapshot, works out the target position from the finger's y and a fixed row height, and
 * auto-scrolls near the top and bottom; on ACTION_UP or ACTION_CANCEL the drop listener gets the
 * origin and target positions. The drag state is shared with LayerListAdapter's static draggedId
 * and dropIndex, and stopDrag resets them, removes the window and recycles the snapshot.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.elbevia.artrage.oils.R;

/**
 * TouchListView extends the ListView to allow drag-and-droppable rows.
 * A row can be dragged by its drag handle view; the drop listener is told
 * where the dragged item was dropped.
 */
public class TouchListView extends ListView {
	private DragListener dragListener;
	private DropListener dropListener;

	private ImageView floatingView;
	private ImageView floatingSecondView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * Read from the styled attributes and -1 when absent; the values 1 and 2 make the
	 * addFooterView overrides throw.
	 */
	private int removeMode = -1;
	private Rect handleRect = new Rect();

	private int dragPosition; // dragPosition is the item that is currently
	// being moved, can be different from originPosition if the item has been
	// moved to another position already by shifting neighbours
	private int originPosition; // the original position of the item being
	// dragged

	private int itemNormalHeight = -1;
	/**
	 * Lowest y the floating row may reach; recomputed from the display height in the constructor
	 * and on every startDrag.
	 */
	private int maxDragY = 1000;

	/**
	 * touchOffsetY is the finger's distance below the grabbed row's top; screenOffsetY is raw
	 * screen y minus list-local y. Together they turn a list y into the floating window's screen
	 * y.
	 */
	private int touchOffsetY;
	private int screenOffsetY;
	/**
	 * Auto-scroll starts when y goes above upperScrollBound or below lowerScrollBound.
	 */
	private int upperScrollBound;
	private int lowerScrollBound;

	private int dragHandleId = -1;

	private int listHeight;

	private GestureDetector gestureDetector;
	private Bitmap dragBitmap;

	int lastY = -1;
	int lastPosition = 0;
	private final int touchSlop;

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);

			// Fills itemNormalHeight, dragHandleId and removeMode from the TouchListView styleable
			// by attribute index; a missing handle id leaves -1, so hasDragHandle finds no handle
			// and no drag starts.
			itemNormalHeight = a.getDimensionPixelSize(3, 0);

			dragHandleId = a.getResourceId(2, -1);
			removeMode = a.getInt(4, -1);

			a.recycle();
		}

		Point size = new Point();
		ArtRageUtil.display.getSize(size);
		// E.g. a 1920 px tall display, 100 px rows and displayScale 2 give 1920 - 100 - 176 =
		// 1644.
		maxDragY = (int) (size.y - itemNormalHeight - 88 * MainActivity.displayScale);
	}

	@Override
	public final void addHeaderView(View view, Object cookie,
			boolean isSelectable) {
		// getPositionAt counts rows from child 0 with one fixed row height and no header offset,
		// so headers are rejected outright.
		throw new RuntimeException(
				"Headers are not supported with TouchListView");
	}

	@Override
	public final void addHeaderView(View v) {
		throw new RuntimeException(
				"Headers are not supported with TouchListView");
	}

	@Override
	public final void addFooterView(View v, Object data, boolean isSelectable) {
		if (removeMode == 2 || removeMode == 1) {
			throw new RuntimeException(
					"Footers are not supported with TouchListView in conjunction with remove_mode");
		}
		super.addFooterView(v, data, isSelectable);
	}

	@Override
	public final void addFooterView(View v) {
		if (removeMode == 2 || removeMode == 1) {
			throw new RuntimeException(
					"Footers are not supported with TouchListView in conjunction with remove_mode");
		}
		super.addFooterView(v);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Only ACTION_DOWN can start a drag, and only when a listener is set; every other event
		// goes to ListView.
		if ((dragListener != null || dropListener != null)
				&& ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();

			int itemnum = pointToPosition(x, y);
			if (itemnum == ListView.INVALID_POSITION) {
				return super.onInterceptTouchEvent(ev);
			} else {
				// Converts the adapter position to a child index by subtracting the first visible
				// position.
				View item = getChildAt(itemnum - getFirstVisiblePosition());
				if (hasDragHandle(item)) {

					touchOffsetY = y - item.getTop();
					screenOffsetY = ((int) ev.getRawY()) - y;

					View dragHandle = item.findViewById(dragHandleId);

					Rect r = handleRect;
					r.left = dragHandle.getLeft();
					r.right = dragHandle.getRight();
					r.top = dragHandle.getTop();
					r.bottom = dragHandle.getBottom();
					// Only the handle's horizontal span is tested, so a touch anywhere in the
					// handle's column starts a drag.
					if (r.left < x && x < r.right) {
						// The snapshot is taken with the row background, layer_buttons and the
						// single_layer_base background hidden, and each is restored afterwards, so
						// the floating copy shows only the remaining content. The row must contain
						// both views.
						item.setDrawingCacheEnabled(true);
						Drawable backupDrawable = item.getBackground();
						Drawable backupBaseDrawable = item.findViewById(R.id.single_layer_base).getBackground();
						item.setBackgroundColor(Color.TRANSPARENT);
						item.findViewById(R.id.layer_buttons).setVisibility(View.INVISIBLE);
						item.findViewById(R.id.single_layer_base).setBackgroundColor(Color.TRANSPARENT);
						Bitmap bitmapForDrawing = Bitmap.createBitmap(item.getDrawingCache());
						
						int api = Build.VERSION.SDK_INT;
						
						item.setDrawingCacheEnabled(false);
						if(api < Build.VERSION_CODES.JELLY_BEAN)
							item.setBackgroundDrawable(backupDrawable);
						else
							item.setBackground(backupDrawable);
						item.findViewById(R.id.layer_buttons).setVisibility(View.VISIBLE);
						if(api < Build.VERSION_CODES.JELLY_BEAN)
							item.findViewById(R.id.single_layer_base).setBackgroundDrawable(backupBaseDrawable);
						else
							item.findViewById(R.id.single_layer_base).setBackground(backupBaseDrawable);
						
						// The base background is then recoloured: lime green when the row's tag
						// parses as the selected layer id, transparent otherwise; a non-numeric
						// tag keeps the restored background.
						try{
							if(Integer.parseInt(item.getTag().toString()) ==  Layer.getSelectedId())
								item.findViewById(R.id.single_layer_base).setBackgroundColor(getContext().getResources().getColor(R.color.lime_green));
							else 
								item.findViewById(R.id.single_layer_base).setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
						}catch(NumberFormatException e){}
						
						Rect mListRect = new Rect();
						getGlobalVisibleRect(mListRect, null);
						// The snapshot's height replaces the attribute value as the row height in
						// all later position maths.
						itemNormalHeight = bitmapForDrawing.getHeight();
						ArtRageUtil.logWarning("listItem normalHeight = " + itemNormalHeight +
								" (total: "+(itemNormalHeight*getCount()) + ")");
						
						// The x passed is the list's left edge on screen (raw x minus local x).
						startDrag(bitmapForDrawing, (int) (ev.getRawX() - ev.getX()), y);

						// draggedId counts from the end of the list: with 5 rows, grabbing
						// position 1 gives 5 - 1 - 1 = 3.
						LayerListAdapter.draggedId = getCount() - itemnum-1;
						item.setAlpha(0.3f);
						
						dragPosition = itemnum;
						originPosition = dragPosition;

						listHeight = getHeight();
						int touchSlop = this.touchSlop;
						// The bounds start no closer to the touch than the slop, so a drag begun
						// near an edge does not scroll at once: y 50, slop 16 and row 100 give an
						// upperScrollBound of 34.
						upperScrollBound = Math.min(y - touchSlop, itemNormalHeight);
						lowerScrollBound = Math.max(y + touchSlop, listHeight - itemNormalHeight);
						return true;
					}
					// The touch is on a row but outside its handle, so no drag starts.
					floatingView = null;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	protected boolean hasDragHandle(View row) {
		return row.findViewById(dragHandleId) != null;
	}

	/**
	 * Maps a finger y to a position assuming every row is itemNormalHeight tall. With touchOffsetY
	 * 30, y 280, first visible 0, child top 0 and height 100 it gives 250/100 = 2, which becomes 3
	 * when originPosition is above 2. An empty list keeps dragPosition, and results are clamped to
	 * 0..getCount()-1.
	 */
	private int getPositionAt(int y) {
		if (getChildAt(0) == null)
			return dragPosition;
		int pos = (y - touchOffsetY + getFirstVisiblePosition()
				* itemNormalHeight - getChildAt(0).getTop())
				/ itemNormalHeight;
		if (pos < originPosition)
			pos++;
		// Dragging above the top while the list is scrolled fully up forces position 0.
		if (y - touchOffsetY <= 0
				&& getFirstVisiblePosition() == 0
				&& getChildAt(0).getTop() == 0)
			pos = 0;
		return Math.max(0, Math.min(getCount() - 1, pos));
	}

	/**
	 * Once y reaches a third of the list height, the upper bound becomes one row height; while y
	 * is at most two thirds, the lower bound is one row from the bottom. With listHeight 900 and
	 * rows of 100, after y reaches 300 upward scrolling starts above y 100.
	 */
	private void adjustScrollBounds(int y) {
		if (y >= listHeight / 3) {
			upperScrollBound = itemNormalHeight;
		}
		if (y <= listHeight * 2 / 3) {
			lowerScrollBound = listHeight - itemNormalHeight;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		// onDragFinished fires on every UP or CANCEL, even for touches that never started a drag.
		if (dropListener != null
				&& (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP)) {
			dropListener.onDragFinished();
		}

		// A drag is in progress while floatingView is set, and then every event is consumed here.
		if ((dragListener != null || dropListener != null)
				&& floatingView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = (int) ev.getY();
				// no break, is next case
			case MotionEvent.ACTION_MOVE: {
				int x = (int) ev.getX();
				int y = (int) ev.getY();

				moveDragView(x, y);

				int previousY = lastY;
				int srcPos = getPositionAt(y);
				dragPosition = srcPos;
				int previousLastPosition = lastPosition;
				int srcPosFixed = dragPosition;
				lastPosition = srcPosFixed;

				if (srcPos >= 0) {
					dragPosition = srcPos;

					adjustScrollBounds(y);
					int scrollSpeed = 0;
					// Past a bound the list scrolls 16 * displayScale px per move event, e.g. 32
					// px at scale 2; a negative speed scrolls toward the top.
					if (y > lowerScrollBound) {
						scrollSpeed = (int) (16 * MainActivity.displayScale);
					} else if (y < upperScrollBound) {
						scrollSpeed = -(int) (16 * MainActivity.displayScale);
					}

					if (scrollSpeed != 0) {
						// Scrolls by re-anchoring the row at the list's vertical middle with its
						// top shifted by scrollSpeed; if that point falls on a divider, a point 64
						// px plus the divider height lower is tried.
						int pos = pointToPosition(0, listHeight / 2);
						if (pos == ListView.INVALID_POSITION) {
							pos = pointToPosition(0, listHeight / 2
									+ getDividerHeight() + 64);
						}
						View v = getChildAt(pos - getFirstVisiblePosition());
						if (v != null) {
							int newPos = pos;
							setSelectionFromTop(newPos, v.getTop() - scrollSpeed);
						}
					}
				}
				lastY = y;
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				boolean dropped = false;
				Rect r = handleRect;
				floatingView.getDrawingRect(r);

				// With a drop listener, stopDrag is not called here, so the floating view stays
				// until the public stopDrag is called.
				if (dropListener != null) {
					dropListener.onItemMoved(originPosition, dragPosition);
					dropped = true;
				}

				if (!dropped) {
					stopDrag();
				}
				break;
			}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag(Bitmap bm, int x, int y) {
		// Clears any earlier floating window and bitmap first, so only one snapshot is ever shown.
		stopDrag();

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = x;
		// Places the snapshot's top at the grabbed row's top in screen coordinates.
		layoutParams.y = y - touchOffsetY + screenOffsetY;

		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// NOT_TOUCHABLE lets move events keep reaching the list underneath; NOT_FOCUSABLE leaves
		// focus and the keyboard with the activity.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;

		ImageView v = new ImageView(getContext());
		v.setImageBitmap(bm);
		// Right padding of the pods_button_width dimension widens the snapshot view past the
		// bitmap's right edge.
		v.setPadding(0, 0, (int)(getResources().getDimension(R.dimen.pods_button_width)), 0);
		// Kept so that stopDrag can recycle it.
		dragBitmap = bm;
		Point size = new Point();
		ArtRageUtil.display.getSize(size);
		maxDragY = (int) (size.y - itemNormalHeight - 88 * MainActivity.displayScale);
		windowManager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		windowManager.addView(v, layoutParams);
		floatingView = v;
	}

	private void moveDragView(int x, int y) {
		// Clamps the window's y between the list top on screen and the lower of the last child's
		// slot and maxDragY; e.g. screenOffsetY 200, 6 children of 100 px and maxDragY 1644 cap y
		// at 700.
		layoutParams.y = Math.max(screenOffsetY,
				Math.min(Math.min(
					screenOffsetY + itemNormalHeight * (getChildCount()-1),
					maxDragY),
				y - touchOffsetY + screenOffsetY));

		windowManager.updateViewLayout(floatingView, layoutParams);
	}

	/* stop dragging */
	public void stopDrag() {
		// Resets LayerListAdapter's shared drag markers first, even when no drag was active.
		LayerListAdapter.draggedId = -1;
		LayerListAdapter.dropIndex = -1000;
		if (floatingView != null) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(floatingView);
			// Clears the image before dragBitmap is recycled below, because both refer to the
			// bitmap that startDrag showed.
			floatingView.setImageDrawable(null);
			floatingView = null;

		}
		if (floatingSecondView != null) {
			WindowManager wm2 = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm2.removeView(floatingSecondView);
			floatingSecondView.setImageDrawable(null);
			floatingSecondView = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}

	/**
	 * Has no methods: setting any instance only enables dragging.
	 */
	public static interface DragListener {
	}

	public void setDragListener(DragListener l) {
		this.dragListener = l;
	}

	/**
	 * onItemMoved receives the origin and final positions on release.
	 */
	public static interface DropListener {

		void onDragFinished();

		void onItemMoved(int from, int to);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}
}
