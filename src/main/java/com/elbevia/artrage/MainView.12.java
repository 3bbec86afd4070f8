package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elbevia.artrage.oils.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener
{
	protected ActivityCallback mActivityCallback;

	protected RefsCanvasView refsCanvas;

	protected Timer t;

	protected float hue = 168;
	protected float saturation = 1;
	protected float light = 1;

	protected boolean initiated;

	/**
	 * Static, so the lock state is shared by all instances.
	 */
	static protected boolean popupLocked = false;

	protected FrameLayout fullLayout;

	private FrameLayout popup_container;
	private LinearLayout popup_container_wrap;

	protected boolean isUIVisible = true;

	private boolean			basicMenuBarHiddenTemporarily = false;

	LayersManager layersManager;

	TraceController tracingManager;

	protected ColourPod 	colourPod;
	protected ToolPod 		toolPod;

	public Context mContext;

	boolean useTouchPressure = false;
	float	touchPressureOffset = 0.0f;
	float	touchPressureAmplitude = 1.0f;
	int		touchPressureMode = -1;

	int			currentlyOpenPopUpId;


	int			moveCount;
	
	int topBarHeightPlusPadding;

	boolean topBarTemporarilyHidden;
	boolean popupTemporarilyHidden;

	Animation.AnimationListener closePopUpListener;
	
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	private static List<float[]> tmpInputBuffer = new ArrayList<float[]>();
	
	/**
	 * Loads a preset off the UI thread. Only the first argument is used, so execute() needs at
	 * least one string.
	 */
	class PresetLoadTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... args)
		{
			return activatePreset(args);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onPresetActivated(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work. The busy indicator goes up and
			// open pop-ups close without force, so a locked pop-up stays open.
			MainView.this.showBusy(0L);
			
			// hide any pop ups
			closePopUp(false, false);
		}
	

		protected Boolean activatePreset(String... params)
		{
			return activateThisPreset(params[0]);
		}
		
		
		protected void onPresetActivated(Boolean result)
		{
			settingsManager.reloadSettings();
			MainView.this.updateSettingsPopUp();
			
			// Pairs with showBusy(0L) in onPreExecute. It runs only after the settings have been
			// reloaded.
			MainView.this.showBusy(2L);
			
		}
	}
	
	private void hideUIElementsAtThisPoints(float x, float y) 
	{
		this.refsCanvas.selectRefsAt(x, y);

		this.toolPod.fadeInSelectedTool(x, y);
		this.colourPod.hideIfNearEdge(x, y);
		
		// Computed lazily from the lit button bitmap plus padding. It is recomputed while the
		// result is still zero or less.
		if(this.topBarHeightPlusPadding <= 0)
		{
			topBarHeightPlusPadding = BitmapFactory.decodeResource(getResources(), R.drawable.topbar_button_lit).getHeight() + (int) getResources().getDimension(R.dimen.normal_padding);
		}
		
		Point scrSize = getDisplaySize();

		// && binds tighter than ||. The bar slides away when the touch is within its height of the
		// top edge (bar at top) or of the bottom edge (bar at bottom). The flag stops the slide
		// from restarting on every move.
		if(!this.topBarTemporarilyHidden && isUIVisible && (ArtRageUtil.autoSavePreferences && y < topBarHeightPlusPadding || !ArtRageUtil.autoSavePreferences && y > scrSize.y - topBarHeightPlusPadding))
		{
			TranslateAnimation an  = new TranslateAnimation(0, 0, 0, ArtRageUtil.autoSavePreferences ? -topBarHeightPlusPadding : topBarHeightPlusPadding);
			an.setDuration(200);
			an.setInterpolator(new AccelerateInterpolator(1.0f));
			// Fill-after keeps the bar offset. The view itself stays VISIBLE.
			an.setFillAfter(true);

			this.fullLayout.findViewById(R.id.top_pods).startAnimation(an);  
			this.topBarTemporarilyHidden = true;
		}
		
		Rect popupRect = new Rect();
		
		if(isUIVisible && !this.popupTemporarilyHidden && this.popup_container_wrap.getGlobalVisibleRect(popupRect))
		{
			// Edges are excluded, so a touch exactly on the pop-up border does not hide it.
			if(popupRect != null && x > popupRect.left && x < popupRect.right && y > popupRect.top && y < popupRect.bottom)
			{
				// hide any pop ups
				this.hidePopUpTemporarily();
			}

		}

		// This hit zone is 144 dp wide and 60 dp tall at the bottom centre. At 1080x1920 with
		// scale 2, it is y > 1800 and 396 < x < 684.
		if(!this.basicMenuBarHiddenTemporarily && y > scrSize.y - 60 * MainActivity.displayScale
				&& x > (scrSize.x/2) - 72 * MainActivity.displayScale && x < (scrSize.x/2) + 72 * MainActivity.displayScale)
		{
			ArtRageUtil.logWarning("Hide Basic Menu Bar");
			this.basicMenuBarHiddenTemporarily = true;

			AlphaAnimation an  = new AlphaAnimation(1.0f, 0.0f);
			an.setFillAfter(true);
			an.setDuration(300);

			// Made VISIBLE first so the fade plays. Fill-after then holds alpha at 0.
			this.fullLayout.findViewById(R.id.basic_menu_bar).setVisibility(View.VISIBLE);

			this.fullLayout.findViewById(R.id.basic_menu_bar).startAnimation(an);  
		}
	}
	
	private void hidePopUpTemporarily() 
	{
		// Only the alpha fades. Visibility is unchanged, so bringBackHiddenPopUp can fade the same
		// view back in.
		this.popupTemporarilyHidden = true;
		
		AlphaAnimation an  = new AlphaAnimation(1.0f, 0.0f);
		an.setFillAfter(true);
		an.setDuration(300);

		this.popup_container_wrap.startAnimation(an);  
	}
	
	
	private void bringBackHiddenPopUp() 
	{
		AlphaAnimation an  = new AlphaAnimation(0.0f, 1.0f);
		an.setFillAfter(true);
		an.setDuration(300);

		this.popup_container_wrap.startAnimation(an);  
		
		this.popupTemporarilyHidden = false;
	}

	private void showStylusOnlyWarning()
	{
		// The preference defaults to true, so the warning shows until the user ticks the box.
		if(ArtRageUtil.preferences.getBoolean("SHOW_STYLUS_WARNING", true))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
			builder.setTitle(R.string.stylus_only_mode);
			LinearLayout layout = (LinearLayout)LayoutInflater.from(this.mContext).inflate(R.layout.message_with_check, new LinearLayout(this.mContext), false);

			final CheckBox dontShowAgain = (CheckBox)layout.findViewById(R.id.dont_show_again);

			builder.setView(layout);
			builder.setPositiveButton(R.string.disable, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{ 
					ArtRageUtil.pendingSave = false;

					SharedPreferences.Editor p = ArtRageUtil.preferences.edit();
					p.putBoolean("PEN_MODE", ArtRageUtil.pendingSave);
					if(dontShowAgain.isChecked())
					{
						p.putBoolean("SHOW_STYLUS_WARNING", false);
					}
					p.commit();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{ 
					if(dontShowAgain.isChecked())
					{
						SharedPreferences.Editor p = ArtRageUtil.preferences.edit();
						p.putBoolean("SHOW_STYLUS_WARNING", false);
						p.commit();
					}
				}
			});
			AlertDialog alert = builder.create();
			// The dialog is built either way but shown only when a callback exists and it is not
			// locked.
			if(this.mActivityCallback != null && !this.mActivityCallback.isLocked())
			{
				alert.show();
			}
			alert.setCanceledOnTouchOutside(true);
		}
	}
	
	void closePopUp(boolean force, boolean isShowing)
	{
		if(this.initiated)
		{
			if(force)
			{
				// popupLocked is static, so forcing clears the lock for every MainView.
				this.popupLocked = false;
				((ImageButton)this.fullLayout.findViewById(R.id.popup_lock)).setImageResource(R.drawable.unlock_tray_tmp);
			}
			
			// Proceeds when the container is still visible or an id is still recorded. This covers
			// a pop-up whose close animation has not finished.
			if(!this.popupLocked && (this.popup_container_wrap.getVisibility() != View.GONE || this.currentlyOpenPopUpId != 0))
			{	
				if(this.currentlyOpenPopUpId == R.id.ic_layers)
				{
					// Saved before the id is cleared, because the check depends on it.
					this.layersManager.saveListState();
				}
				
				this.currentlyOpenPopUpId = 0;
				
				Animation pods_anim = AnimationUtils.loadAnimation(this.mContext, ArtRageUtil.autoSavePreferences ? R.anim.close_popup_anim_incl_alpha : R.anim.close_popup_anim_incl_alpha_bottom);
				// When closing to show another pop-up, the top bar buttons are left as they are.
				if(isShowing)
				{
					pods_anim.setStartOffset(1);
				}
				if (pods_anim != null) 
				{
					pods_anim.setAnimationListener(this.closePopUpListener);
					this.popup_container_wrap.startAnimation(pods_anim);
				}
				else
				{
					this.popup_container_wrap.setVisibility(View.GONE);
					this.popup_container.setVisibility(View.GONE);
				}
				
				if(!isShowing)
				{
					this.disableAllTopBarButtons();
				}
			}
		}
	}

	
	private void fadeOutInfoToast()
	{
		AlphaAnimation an = new AlphaAnimation(1.0f, 0.0f);
		an.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				MainView.this.fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{	
			}

			@Override
			public void onAnimationStart(Animation animation) 
			{	
			}
		});

		an.setInterpolator(new AccelerateInterpolator());
		an.setStartOffset(500);
		an.setDuration(500);

		// Clearing first replaces any fade already running. setAnimation starts on the next draw,
		// so the toast stays for 500 ms, then fades for 500 ms, then goes GONE.
		this.fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
		this.fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(an);
	}
	

	// each entry: action, x, y, pressure, tilt, orientation, 1 for a stylus else 0
	private void addEvent(MotionEvent event, boolean hover)
	{
		float orientation = getOrientation(event);
		
		// The stylus flag comes from the tool type of pointer 0 only. Hover samples go to
		// tmpInputBuffer and all others to inputBuffer. Both lists are static, so every MainView
		// shares them.
		float add = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? 1.0f : 0.0f;
		(hover ? tmpInputBuffer : inputBuffer).add(new float[] { event.getActionMasked(), event.getX(), event.getY(), getPressure(event), getTilt(event), orientation, add });
	}

	private void addHistoricalEvents(MotionEvent event)
	{
		float orientation;
		
		// Only every second historical sample is queued. With 5 history entries, indices 0, 2 and
		// 4 are added and moveCount grows by 3. Pressure, tilt and orientation come from the
		// event's current values, so every queued sample shares them.
		for(int i = 0; i < event.getHistorySize(); i += 2)
		{
			orientation = getOrientation(event);
			float add = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? 1.0f : 0.0f;
			inputBuffer.add(new float[] { MotionEvent.ACTION_MOVE, event.getHistoricalX(i), event.getHistoricalY(i), getPressure(event), getTilt(event), orientation, add });
			this.moveCount++;
		}
	}
	

	private float getPressure(MotionEvent event) 
	{
		float pressure = 1.0f;
		// Stylus and eraser pressure is passed through raw. Finger input is scaled only when touch
		// pressure is on and a mode of 0 or above is set. Otherwise it stays 1.0.
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER)
		{
			pressure = event.getPressure();
		}
		else if(this.useTouchPressure && this.touchPressureMode > -1)
		{
			switch(this.touchPressureMode)
			{
				case 0:
					pressure = event.getPressure();
					break;

				case 1:
					pressure = event.getSize();
					break;

				case 2:
					pressure = event.getToolMajor();
					break;

				default:
					break;
			}
			// Raw 0.5 with offset 0.1 and amplitude 0.8 gives 0.5. Raw 0.05 would go negative and
			// is clamped to 0.01. An unknown mode keeps 1.0 but is still scaled.
			pressure = Math.max(0.01f, (pressure - this.touchPressureOffset) / this.touchPressureAmplitude);
		}
		return pressure;
	}

	private float getTilt(MotionEvent event)
	{	
		// Always returns -1, so every buffered entry carries -1 in the tilt slot.
		float	tilt = -1.0f;
		
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
		{
			event.getPointerCount();
		}
		
		return tilt;
	}

	private float getOrientation(MotionEvent event)
	{	
		// Always returns -1, so every buffered entry carries -1 in the orientation slot.
		float	orientation = -1.0f;
		
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
		{
			event.getPointerCount();
		}
		
		return orientation;
	}

	protected void setTopBarPosition(boolean animate)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.fullLayout.findViewById(R.id.top_pods).getLayoutParams();

		if(animate)
		{
			// Fresh params drop the alignment rule from an earlier call. Without animate, the
			// existing params are reused and the new rule is added to the rules they already hold.
			params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		params.addRule(ArtRageUtil.autoSavePreferences ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.fullLayout.findViewById(R.id.top_pods).setLayoutParams(params);

		// The bottom pods make room for the bar only when it sits at the bottom. The tool pod gets
		// the same space at the top otherwise.
		this.fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, ArtRageUtil.autoSavePreferences ? 0 : (int)getResources().getDimension(R.dimen.pods_button_width));

		this.toolPod.setPaddingTop((ArtRageUtil.autoSavePreferences ? (int)getResources().getDimension(R.dimen.pods_button_width) : 0));		

		this.popup_container.setPadding(0, (ArtRageUtil.autoSavePreferences ? (int)getResources().getDimension(R.dimen.popup_margin) : 0), 0, 0);

		// Forced, so the lock clears and any open pop-up closes after the bar moves.
		this.closePopUp(true, false);
	}
	
	public void afterHideToolBar()
	{
		post(new Runnable() 
		{
			public void run() 
			{
				// Clearing the animation removes the fill-after transform, so the bar is not shown
				// offset when it next becomes visible.
				MainView.this.fullLayout.findViewById(R.id.top_pods).setAnimation(null);
				MainView.this.fullLayout.findViewById(R.id.top_pods).setVisibility(View.GONE);
				MainView.this.fullLayout.findViewById(R.id.podsLayout).setVisibility(View.GONE);
				MainView.this.fullLayout.findViewById(R.id.bottom_pods_container).setAnimation(null);
				if(!ArtRageUtil.autoSavePreferences)
				{
					MainView.this.fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, 0);
				}
			}
		});
	}

	void checkUndoRedo()
	{
		post(new Runnable() 
		{
			// setLayerLinked with 3 drives the undo buttons and 4 the redo buttons. Each value is
			// queried again on every line. Disabled buttons get alpha 50 of 255 and an empty
			// content description.
			public void run() 
			{
				((ImageButton)fullLayout.findViewById(R.id.ic_undo)).getDrawable().setAlpha(mActivityCallback.setLayerLinked(3L, false) ? 255 : 50);
				((ImageButton)fullLayout.findViewById(R.id.ic_redo)).getDrawable().setAlpha(mActivityCallback.setLayerLinked(4L, false) ? 255 : 50);

				((ImageButton)fullLayout.findViewById(R.id.ic_undo)).setEnabled(mActivityCallback.setLayerLinked(3L, false));
				((ImageButton)fullLayout.findViewById(R.id.ic_redo)).setEnabled(mActivityCallback.setLayerLinked(4L, false));
				
				((ImageButton)fullLayout.findViewById(R.id.ic_undo)).setContentDescription(mActivityCallback.setLayerLinked(3L, false) ? getResources().getString(R.string.undo) : "");
				((ImageButton)fullLayout.findViewById(R.id.ic_redo)).setContentDescription(mActivityCallback.setLayerLinked(4L, false) ? getResources().getString(R.string.redo) : "");
				
				((ImageButton)fullLayout.findViewById(R.id.ic_undo_basic)).getDrawable().setAlpha(mActivityCallback.setLayerLinked(3L, false) ? 255 : 50);
				((ImageButton)fullLayout.findViewById(R.id.ic_redo_basic)).getDrawable().setAlpha(mActivityCallback.setLayerLinked(4L, false) ? 255 : 50);

				((ImageButton)fullLayout.findViewById(R.id.ic_undo_basic)).setEnabled(mActivityCallback.setLayerLinked(3L, false));
				((ImageButton)fullLayout.findViewById(R.id.ic_redo_basic)).setEnabled(mActivityCallback.setLayerLinked(4L, false));

				((ImageButton)fullLayout.findViewById(R.id.ic_undo_basic)).setContentDescription(mActivityCallback.setLayerLinked(3L, false) ? getResources().getString(R.string.undo) : "");
				((ImageButton)fullLayout.findViewById(R.id.ic_redo_basic)).setContentDescription(mActivityCallback.setLayerLinked(4L, false) ? getResources().getString(R.string.redo) : "");
			}
		});
	}
	
	void enableAllUI(final boolean enable)
	{
		if(this.fullLayout != null && this.colourPod != null && this.toolPod != null)
		{
			this.fullLayout.findViewById(R.id.top_bar_disabler).setVisibility(enable ? View.GONE : View.VISIBLE);
			if(enable && fullLayout.findViewById(R.id.top_bar_overlay) != null)
			{
				this.fullLayout.findViewById(R.id.top_bar_overlay).setVisibility(View.GONE);
			}
			this.colourPod.setEnabled(enable);
			this.toolPod.setEnabled(enable);
		}
	}

	
	void updateColourFromGoblin()
	{
		long[] rgba;
		
		if(this.colourPod != null)
		{	
			// A null result leaves the colour and HSV fields unchanged.
			if((rgba = mActivityCallback.getChildLayers(1L)) != null)
			{
				this.colourPod.setColourRgb((int)rgba[0], (int)rgba[1], (int)rgba[2]);
				
				float[] hsv = new float[] { 0, 0, 0 };
				// Hue comes out in 0 to 360, saturation and value in 0 to 1.
				Color.RGBToHSV((int)rgba[0], (int)rgba[1], (int)rgba[2], hsv);
	
				this.hue = hsv[0];
				this.saturation = hsv[1];
				this.light = hsv[2];
				
				// Truncated, not rounded: an opacity of 0.456 becomes 45.
				this.colourPod.setMetallicPercent((int)(100 * this.mActivityCallback.getLayerOpacity(3L)));
				
				if(this.tracingManager != null)
				{
					this.colourPod.togglePanel(this.tracingManager.isTracing(), false);
				}
				
				changeColour(false, true);
			}
		}
	}

	void updateUIElements()
	{
		// The UI is re-enabled only after colour, brush, settings, layers, undo state and canvas
		// have been refreshed.
		updateColourFromGoblin();

		ArtRageUtil.defaultBrushType = 4900;
		if(ArtRageUtil.defaultBrushType == 0) ArtRageUtil.defaultBrushType = 4900;
		this.mActivityCallback.setBrushSize(ArtRageUtil.defaultBrushType);
		this.setToolPreview(ArtRageUtil.defaultBrushType);
		this.animateToolSelection(ArtRageUtil.defaultBrushType, 4900);

		this.updateSettingsPopUp();

		this.layersManager.rebuildLayers(true);
		
		checkUndoRedo();

		resetCanvasSizeAndPos(null);

		enableAllUI(true);
	}


	public void updateLayersPopUp(boolean force)
	{
		layersManager.rebuildLayers(force);
	}
	
	public void deleteLayer()
	{
		layersManager.selectActiveLayer();
	}
	
	public void selectLayer(View v)
	{
		layersManager.onLayerTagClicked(v);
	}
	
	public void ensureCurrentLayerIsVisible()
	{
		mActivityCallback.setLayerOpacity(3001000291L, 1.0f, mActivityCallback.getParentLayer(2L));
	}
	
	void updateRefsPopUp()
	{
		RefsCanvasView refsCanvas = this.refsCanvas;
	}
	

}
