/*
 * Hosts the tool pod: a selected-tool icon that fades the pod view in and out, a short preset
 * list, and a size slider whose values reach the parent MainView. setParent must supply that
 * parent before presets, sizes or the fade helpers are used. The inputEnabled flag gates clicks,
 * toggling and touches, and while it is false, touches are intercepted and swallowed. The hidden
 * and animating flags are shared by togglePod, the fade-end listener and the selected-tool fade.
 * selectedFaded pairs fadeInSelectedTool with fadeOutSelectedTool so each fade runs once per pair.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.List;

public class ToolPod extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	int podWidth = -1;
	int defaultSize = 5;

	MainView parentView;
	Context context;
	ImageView selectedToolIcon;

	/**
	 * While false, clicks and togglePod do nothing, and onInterceptTouchEvent takes every touch so
	 * onTouchEvent can swallow it.
	 */
	private boolean inputEnabled = true;

	public ToolPod(Context context) {
		this(context, null);
	}

	public ToolPod(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToolPod(Context context, AttributeSet attrs, int index) {
		super(context, attrs, index);
		this.context = context;
		LinearLayout.inflate(context, R.layout.tools_pod, this);
		selectedToolIcon = ((ImageView) findViewById(R.id.ic_selectedTool));
		findViewById(R.id.ic_selectedTool).setOnClickListener(this);
		checkState();
		findViewById(R.id.tools_layout).setOnTouchListener(this);

		// podWidth stays -1 when the view has no width yet; otherwise the width plus container
		// margin and padding is multiplied by displayScale.
		if (getWidth() != 0) {
			podWidth = (int) (getWidth() + getResources().getDimension(R.dimen.tools_container_margin) + getResources().getDimension(R.dimen.normal_padding));
			podWidth *= MainActivity.displayScale;
		}
	}

	void setParent(MainView v) {
		parentView = v;
	}

	public void setInputEnabled(boolean b) {
		inputEnabled = b;
	}

	public void showPresetPopup(Context context) {

		// Both ScrollView containers are emptied and hidden before the preset list is filled.
		findViewById(R.id.tools_popup_bkg_layout).setBackgroundResource(R.drawable.basic_preset_popup_bkg);
		((ScrollView) findViewById(R.id.tools_popup_layout)).removeAllViews();
		((ScrollView) findViewById(R.id.tools_popup_layout)).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.tools_list)).removeAllViews();
		((ScrollView) findViewById(R.id.tools_list)).setVisibility(View.GONE);
		ListView listView = (ListView) findViewById(R.id.basic_tools_popup_layout_list);
		// Presets are reloaded on every call, so the list reflects the manager's current state.
		parentView.presetManager.loadPresets(false);

		List presetsList = new ArrayList();
		for (int i = 0; i < parentView.presetManager.presets.size(); i++) {
			// Only indices 0..3 are copied: with six presets the list holds four, and with two it
			// holds two.
			if (i < 4) {
				presetsList.add(parentView.presetManager.presets.get(i));
			}
		}

		final PresetAdapter adapter = new PresetAdapter(context, presetsList, parentView);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag, as a string, is passed to activateThisPreset. The adapter is then
				// refreshed so the selection redraws, and the settings rebuilt as the other preset
				// paths do, which also shows the preset's size.
				parentView.activateThisPreset(view.getTag().toString());
				parentView.settingsManager.rebuildSettingsList();
				adapter.notifyDataSetChanged();
			}
		});
		((CustomSeekBar) ((LinearLayout) findViewById(R.id.tool_size_slider_layout)).getChildAt(0)).setOnSeekBarChangeListener(sizeChangeListener);
		// Marks the pod as not hidden, so the next togglePod flips hidden to true and fades the
		// pod in.
		hidden = false;
	}

	private void checkState() {
	}

	public void refresh() {
		// post defers checkState to the view's UI-thread queue, so refresh can be called from any
		// thread.
		post(new Runnable() {
			@Override
			public void run() {
				checkState();
			}
		});
	}

	private Integer[] toolIcons = { R.drawable.ic_tool_oil, R.drawable.ic_tool_watercolour, R.drawable.ic_tool_airbrush, R.drawable.ic_tool_knife, R.drawable.ic_tool_ink,
			R.drawable.ic_tool_pencil, R.drawable.ic_tool_felt, R.drawable.ic_tool_crayon, R.drawable.ic_tool_gloop, R.drawable.ic_tool_tube, R.drawable.ic_tool_fill,
			R.drawable.ic_tool_glitter, R.drawable.ic_tool_roller, R.drawable.ic_tool_eraser, R.drawable.ic_tool_sampler };

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabled input consumes the event so nothing beneath reacts.
		if (!inputEnabled)
			return true;

		// Only an ACTION_DOWN more than 50 scaled units from the left edge is passed to
		// LinearLayout's handling; every other event reports unhandled.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (event.getX() > 50 * MainActivity.displayScale)
				return super.onTouchEvent(event);
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * The SeekBarListener for the tool size.<br>
	 * <br>
	 * Applies the size when the progress is changed programmatically and when
	 * the user releases the slider.
	 */
	SeekBarListener sizeChangeListener = new SeekBarListener() {
		@Override
		public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
			// A 0 is pushed back to 1 on the bar, so the size never reaches zero.
			if (progress < 1)
				seekBar.setProgress(1);
			// Programmatic changes apply at once, while user drags apply only in
			// onStopTrackingTouch. The size goes out twice: as raw progress to setToolSize and as
			// a fraction to changeToolSize, so progress 50 gives 0.5 and progress 0 gives 1 / 100
			// = 0.01.
			if (!fromUser) {
				parentView.setToolSize(seekBar.getProgress(), false, true);
				parentView.changeToolSize(Math.max(1, progress) / 100f);
			}
		}

		@Override
		public void onStopTrackingTouch(CustomSeekBar seekBar) {
			// Applies the released value the same way, so 80 becomes 0.8 for changeToolSize.
			parentView.setToolSize(seekBar.getProgress(), false, true);
			parentView.changeToolSize(Math.max(1, seekBar.getProgress()) / 100f);
		}

		@Override
		public void onStartTrackingTouch(CustomSeekBar seekBar) {
		}
	};

	/**
	 * hidden starts true, so the first togglePod fades the pod out. animating is true only while a
	 * fade-out runs, and it blocks further toggles until hideListener clears it.
	 */
	boolean hidden = true;
	boolean animating = false;

	protected void togglePod(boolean fadeOut) {
		if (!inputEnabled)
			return;

		if (fadeOut) {
			// A fade-out request on a pod that is already GONE returns early, leaving hidden
			// unchanged.
			ArtRageUtil.logWarning("VIS: " + findViewById(R.id.tool_pod).getVisibility() + "; VISLIST: " + findViewById(R.id.tools_list).getVisibility());
			// nothing to fade out
			if (findViewById(R.id.tool_pod).getVisibility() == View.GONE)
				return;
		}

		if (!animating) {
			// fadeOut forces hidden to false whatever its prior value, so the animation below runs
			// from alpha 1 to 0.
			hidden = !hidden;
			if (fadeOut)
				hidden = false;
			// On low-resolution screens a fade-in first closes any open popup.
			if (hidden && MainActivity.lowResScreen)
				parentView.closePopUp(true, false);
			// With hidden true the pod fades from 0 to 1. With false it fades from 1 to 0, and
			// only then gets hideListener, which sets it GONE at the end. fillAfter keeps the
			// final alpha after the 300 ms run.
			AlphaAnimation anim2 = new AlphaAnimation(hidden ? 0f : 1f, !hidden ? 0f : 1f);
			anim2.setFillAfter(true);
			anim2.setDuration(300);
			if (!hidden) {
				anim2.setAnimationListener(hideListener);
				animating = true;
			}
			// Made VISIBLE before either animation so the fade is drawn; a fade-out also makes it
			// non-clickable until hideListener restores that.
			findViewById(R.id.tool_pod).setVisibility(View.VISIBLE);
			findViewById(R.id.tool_pod).startAnimation(anim2);
			if (!hidden) {
				findViewById(R.id.tool_pod).setClickable(false);
			}
		}
	}

	public void setPaddingTop(int paddingTop) {
		findViewById(R.id.base_tools_layout).setPadding(0, paddingTop, 0, 0);
	}

	@Override
	public void onClick(View view) {
		if (!inputEnabled)
			return;

		switch (view.getId()) {
		case R.id.ic_selectedTool:
		// Both ids toggle the pod, though only ic_selectedTool is given this listener here.
		case R.id.ic_selectedTool_layout:
			togglePod(false);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!inputEnabled)
			return true;

		ArtRageUtil.logWarning("onTouch");
		findViewById(R.id.tools_list).getParent().requestDisallowInterceptTouchEvent(true);
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true while disabled routes every touch to this view's onTouchEvent, which
		// swallows it; otherwise children get touches as usual.
		if (!inputEnabled)
			return true;

		return false;
	}

	public int getSelectedTool() {
		return 0;
	}

	/**
	 * Anchors the selected-tool icon at its bottom-left and shows it at full size when the
	 * parent's UI is visible, half size otherwise.
	 */
	Animation.AnimationListener scaleListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationEnd(Animation arg0) {

			if (findViewById(R.id.ic_selectedTool_layout) != null) {
				findViewById(R.id.ic_selectedTool_layout).setPivotX(0f);
				findViewById(R.id.ic_selectedTool_layout).setPivotY(findViewById(R.id.ic_selectedTool_layout).getHeight());
				findViewById(R.id.ic_selectedTool_layout).setScaleX(parentView.isUIVisible ? 1f : 0.5f);
				findViewById(R.id.ic_selectedTool_layout).setScaleY(parentView.isUIVisible ? 1f : 0.5f);
			}
		}
	};
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		// Ends a fade-out: drops the animation so the held alpha no longer applies, sets the pod
		// GONE, restores clickability and unblocks togglePod.
		@Override
		public void onAnimationEnd(Animation arg0) {
			findViewById(R.id.tool_pod).setAnimation(null);
			findViewById(R.id.tool_pod).setVisibility(View.GONE);
			findViewById(R.id.tool_pod).setClickable(true);
			animating = false;
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	};

	boolean selectedFaded = false;
	int marginPx = -1, pod_leftHeight = -1, topPodsHeight = -1;

	/**
	 * Fades the selected-tool icon to alpha 0 when the point lies in the bottom-left zone it
	 * covers; the icon stays faded until fadeOutSelectedTool.
	 */
	public void fadeInSelectedTool(float x, float y) {
		if (!selectedFaded) {

			// The three sizes are looked up lazily and retried while still 0 or less, since a
			// view's height reads 0 until it has been laid out.
			if (marginPx <= 0)
				marginPx = (int) getResources().getDimension(R.dimen.tools_margin);
			if (pod_leftHeight <= 0)
				pod_leftHeight = BitmapFactory.decodeResource(getResources(), R.drawable.pod_left).getHeight();
			if (topPodsHeight <= 0)
				topPodsHeight = parentView.fullLayout.findViewById(R.id.top_pods).getHeight();
			Point size = new Point();
			ArtRageUtil.display.getSize(size);
			// The zone depends on hidden. With hidden true, x must be left of the base layout's
			// width plus margin, and y below screen height minus layout height minus margin, minus
			// twice the top pods' height unless autosave is on. For example, screen height 1000,
			// layout 200 by 150, margin 10 and autosave on give x < 210 and y > 840. With hidden
			// false, the zone is a square of pod_left's height, extended upward by one top-pod
			// height when autosave is off.
			if (((hidden && x < (findViewById(R.id.base_tools_layout).getWidth() + marginPx) && y > size.y
					- findViewById(R.id.base_tools_layout).getHeight() - marginPx - (ArtRageUtil.autoSaveEnabled ? 0 : (topPodsHeight * 2))) || (!hidden && x < pod_leftHeight && y > size.y
					- pod_leftHeight - (ArtRageUtil.autoSaveEnabled ? 0 : (topPodsHeight))))) {
				selectedFaded = true;
				AlphaAnimation anim = new AlphaAnimation(1f, 0f);
				anim.setFillAfter(true);
				anim.setDuration(300);
				findViewById(R.id.ic_selectedTool_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.ic_selectedTool_layout).startAnimation(anim);
			}
		}
	}

	public void fadeOutSelectedTool() {
		// Fades the icon back to full alpha only if fadeInSelectedTool faded it; the flag is
		// cleared in every case.
		if (selectedFaded) {
			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
			anim.setFillAfter(true);
			anim.setDuration(300);
			findViewById(R.id.ic_selectedTool_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.ic_selectedTool_layout).startAnimation(anim);
		}
		selectedFaded = false;
	}

}
