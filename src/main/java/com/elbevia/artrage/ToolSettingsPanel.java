/*
 * Builds and drives a settings popup for the painting tools. It inflates the popup and fills a
 * container with one seek bar, checkbox or option group for each property id the engine reports
 * for the current tool, then writes user edits back through
 * mainView.mActivityCallback.setToolProperty. Seek bars map progress 0–100 to values divided by
 * 100, checkboxes send 1 or 0, and option groups send small integer codes. Click and seek-bar
 * edits first call mainView.removeActivePreset, and option changes that can alter the property set
 * call rebuildSettingsList to regenerate every row. Static maps translate numeric tool ids into
 * icons and list positions, two switch methods turn them into names and toolbar button ids, and
 * dragging across the preview area changes the tool size directly.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolSettingsPanel {
	/**
	 * The owning view supplies the context, the activity callback used for every property read and
	 * write, and the tool preview refresh.
	 */
	MainView mainView;
	/**
	 * Supplies the current tool's property id list and backbone value 2L, which the code treats as
	 * a 0–1 tool size and multiplies by 100 before passing it to setToolSize.
	 */
	ArtEngineBridge settings;
	/**
	 * Root of the inflated popup; every row and preset lookup by id searches inside it.
	 */
	LinearLayout settingsPopup;
	// Maps tool ids to their icons, and each of those icons to its paired variant
	public static HashMap<Integer,Integer> toolIconMap = new HashMap<Integer, Integer>();
	// Position of each tool id in the tool list
	public static HashMap<Integer,Integer> toolIndexMap = new HashMap<Integer, Integer>();
	static {
		// Tool ids map to the icons ending in 2 here, and the next group maps each of those
		// drawable ids to its plain counterpart, so two lookups in this one map lead from a tool
		// id to its icon and then to the paired icon.
		toolIconMap.put(4900, R.drawable.ic_tool_oil2);
		toolIconMap.put(4901, R.drawable.ic_tool_pencil2);
		toolIconMap.put(4902, R.drawable.ic_tool_crayon2);
		toolIconMap.put(4904, R.drawable.ic_tool_felt2);
		toolIconMap.put(4905, R.drawable.ic_tool_knife2);
		toolIconMap.put(4906, R.drawable.ic_tool_eraser2);
		toolIconMap.put(4908, R.drawable.ic_tool_tube2);
		toolIconMap.put(4909, R.drawable.ic_tool_sampler2);
		toolIconMap.put(4913, R.drawable.ic_tool_glitter2);
		toolIconMap.put(4914, R.drawable.ic_tool_airbrush2);
		toolIconMap.put(4915, R.drawable.ic_tool_roller2);
		toolIconMap.put(4916, R.drawable.ic_tool_watercolour2);
		toolIconMap.put(4917, R.drawable.ic_tool_ink2);
		toolIconMap.put(4918, R.drawable.ic_tool_gloop2);
		toolIconMap.put(4921, R.drawable.ic_tool_fill2);
		
		// Keys in this group are drawable ids, not tool ids, so this half of the map only answers
		// a second lookup made with an icon returned by the first.
		toolIconMap.put(R.drawable.ic_tool_oil2, R.drawable.ic_tool_oil);
		toolIconMap.put(R.drawable.ic_tool_pencil2, R.drawable.ic_tool_pencil);
		toolIconMap.put(R.drawable.ic_tool_crayon2, R.drawable.ic_tool_crayon);
		toolIconMap.put(R.drawable.ic_tool_felt2, R.drawable.ic_tool_felt);
		toolIconMap.put(R.drawable.ic_tool_knife2, R.drawable.ic_tool_knife);
		toolIconMap.put(R.drawable.ic_tool_eraser2, R.drawable.ic_tool_eraser);
		toolIconMap.put(R.drawable.ic_tool_tube2, R.drawable.ic_tool_tube);
		toolIconMap.put(R.drawable.ic_tool_sampler2, R.drawable.ic_tool_sampler);
		toolIconMap.put(R.drawable.ic_tool_glitter2, R.drawable.ic_tool_glitter);
		toolIconMap.put(R.drawable.ic_tool_airbrush2, R.drawable.ic_tool_airbrush);
		toolIconMap.put(R.drawable.ic_tool_roller2, R.drawable.ic_tool_roller);
		toolIconMap.put(R.drawable.ic_tool_watercolour2, R.drawable.ic_tool_watercolour);
		toolIconMap.put(R.drawable.ic_tool_ink2, R.drawable.ic_tool_ink);
		toolIconMap.put(R.drawable.ic_tool_gloop2, R.drawable.ic_tool_gloop);
		toolIconMap.put(R.drawable.ic_tool_fill2, R.drawable.ic_tool_fill);
		
		// Gives each of the 15 tools a position from 0 to 14. The order differs from the numeric
		// id order: 4916 is at 1, and 4909 is last at 14.
		toolIndexMap.put(4900, 0);
		toolIndexMap.put(4916, 1);
		toolIndexMap.put(4914, 2);
		toolIndexMap.put(4915, 3);
		toolIndexMap.put(4908, 4);
		toolIndexMap.put(4901, 5);
		toolIndexMap.put(4917, 6);
		toolIndexMap.put(4904, 7);
		toolIndexMap.put(4902, 8);
		toolIndexMap.put(4906, 9);
		toolIndexMap.put(4913, 10);
		toolIndexMap.put(4905, 11);
		toolIndexMap.put(4918, 12);
		toolIndexMap.put(4921, 13);
		toolIndexMap.put(4909, 14);
	}

	public ToolSettingsPanel(MainView mainView, ArtEngineBridge settings) {
		this.mainView = mainView;
		this.settings = settings;
		// Inflating against a throwaway LinearLayout with attachToRoot false gives the root its
		// layout params without attaching it to any parent.
		settingsPopup = 
				(LinearLayout)LayoutInflater.from(mainView.mContext).inflate(R.layout.settings_popup, 
						new LinearLayout(mainView.mContext), false);
		initSettings();
		// Turns horizontal drags over the preview area into size changes. The handler always
		// returns true, so it consumes the gesture and keeps receiving its MOVE and UP events.
		settingsPopup.findViewById(R.id.tool_settings_preview_layout).setOnTouchListener(
				new View.OnTouchListener() {
					// Size on a 1–100 scale during a drag; the initial 50 only matters if a MOVE
					// arrives before any DOWN.
					private float touchStartSize = 50;
					private float touchLastX = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							// The size is reloaded from the engine at each press, so every drag
							// starts from the current size even if it was changed elsewhere; the
							// 0–1 backbone value is scaled to 0–100.
							touchStartSize = settings.getBackboneDataFloat(2L) * 100;
							touchLastX = event.getX();
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// Release and cancel both trigger the final preview refresh with true,
							// while each MOVE step refreshes with false.
							mainView.updateToolPreviewImage(true);
							break;   		
						case MotionEvent.ACTION_MOVE:
							// Dragging horizontally over the preview changes the tool size
							touchStartSize += (event.getX() - touchLastX) / 5;
							// Each 5 pixels of horizontal travel changes the size by 1, and the
							// result is clamped to 1..100. For example, starting from 40, a 25 px
							// drag to the right gives 45, while a 400 px drag to the left stops at
							// 1.
							touchStartSize = Math.min(100, Math.max(1, touchStartSize));
							mainView.setToolSize((int)touchStartSize, true, true);
							touchLastX = event.getX();
							mainView.setToolSize((int)touchStartSize, true, true);
							// setToolSize receives the truncated int, but the engine receives the
							// unrounded float scaled back to 0–1. For example, 45.6 becomes 45 for
							// the display and 0.456 here.
							mainView.changeToolSize(touchStartSize / 100f);
							mainView.updateToolPreviewImage(false);
							break;
						}

						return true;
					}
				});
	}
	


	/**
	 * Shows the name and preview bitmap of the preset assigned to the current brush type, or a
	 * no-preset state. The work is posted to mainView, so it runs later on that view's thread
	 * rather than inside the caller. It first resets the title and hides the preview, and only
	 * overrides that state once a preset id is found.
	 */
	void updatePresetPreview() {
		mainView.post(new Runnable() {
			public void run() {		
				int brushType = ArtRageUtil.defaultBrushType;
				settingsPopup.findViewById(R.id.tool_settings_presets_preview).setVisibility(View.GONE);
				((TextView)settingsPopup.findViewById(R.id.tool_settings_presets_title)).setText(R.string.no_preset_loaded);
				String presetId = PresetManager.presetNames.get(brushType);
				// A null id and an empty id both count as no preset and leave the reset state in
				// place.
				if(presetId != null && presetId.compareToIgnoreCase("") != 0) {
					// The preset list is built on first need, before any name or preview lookup
					// uses it.
					if(!mainView.presetManager.isLoaded()) {
						mainView.presetManager.buildPresetList();
					}
					ArtRageUtil.logWarning("Selected Preset: "+mainView.presetManager.getPresetData(presetId));
					String presetName =  mainView.presetManager.getPresetData(presetId);
					((TextView)settingsPopup.findViewById(R.id.tool_settings_presets_title)).setText(presetName);
					Bitmap bitmap = mainView.presetManager.getPreview(presetId);
					// With no bitmap, the preview stays hidden from the reset while the title
					// still shows the preset name.
					if(bitmap != null) {
						settingsPopup.findViewById(R.id.tool_settings_presets_preview).setVisibility(View.VISIBLE);
						((ImageView)settingsPopup.findViewById(R.id.tool_settings_presets_preview)).setImageBitmap(bitmap);
					}
					// An empty name undoes the title and preview set above, so the popup falls
					// back to the no-preset state.
					if(presetName.compareTo("") == 0) {
						((TextView)settingsPopup.findViewById(R.id.tool_settings_presets_title)).setText(R.string.no_preset_loaded);
						settingsPopup.findViewById(R.id.tool_settings_presets_preview).setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Handles clicks on option buttons and checkboxes in the rows. Every click first calls
	 * removeActivePreset and always ends with updateToolPreviewImage(true), even when the view id
	 * matches no case.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {		
			mainView.removeActivePreset();
			switch(view.getId()) {
			// Pastel type is property 4903, with 0 for wax and 1 for chalk. The rows are rebuilt
			// so the option group is reinflated showing the new selection.
			case R.id.pastel_wax:
				mainView.mActivityCallback.setToolProperty(4903L, 0);
				rebuildSettingsList();
				break;
			case R.id.pastel_chalk:
				mainView.mActivityCallback.setToolProperty(4903L, 1);
				rebuildSettingsList();
				break;
			// Knife type codes are flat 0, edge 1, soft 2, blur 3 and wet 4. These are the codes
			// rebuildSettingsList uses to choose the selected knife button, although the cases
			// here are listed in a different order.
			case R.id.knife_flat:
				view.setSelected(true);
				mainView.mActivityCallback.setToolProperty(3000000096L, 0);
				rebuildSettingsList();
				break;	
			case R.id.knife_wet:
				view.setSelected(true);
				mainView.mActivityCallback.setToolProperty(3000000096L, 4);
				rebuildSettingsList();
				break;
			case R.id.knife_edge:
				view.setSelected(true);
				mainView.mActivityCallback.setToolProperty(3000000096L, 1);
				rebuildSettingsList();
				break;
			case R.id.knife_soft:
				view.setSelected(true);
				mainView.mActivityCallback.setToolProperty(3000000096L, 2);
				rebuildSettingsList();
				break;
			case R.id.knife_blur:
				view.setSelected(true);
				mainView.mActivityCallback.setToolProperty(3000000096L, 3);
				rebuildSettingsList();
				break;
			// For checkbox rows the box is toggled first and the value sent is read from
			// view.isSelected() afterwards. The engine therefore receives whatever state toggle
			// leaves: 1 when selected, 0 when not.
			case R.id.artpen_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.artpen_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000067L, view.isSelected() ? 1 : 0);
				break;
			case R.id.instadry_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.instadry_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000064L, view.isSelected() ? 1 : 0);
				// Instadry rebuilds the rows only while the current tool is 4916, so that tool's
				// rows follow the property list the engine then reports.
				if(ArtRageUtil.defaultBrushType == 4916) {
					rebuildSettingsList();
				}
				break;	
			case R.id.paperwet_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.paperwet_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000089L, view.isSelected() ? 1 : 0);
				break;	
			case R.id.autoclean_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.autoclean_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000063L, view.isSelected() ? 1 : 0);
				break;	
			case R.id.antialias_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.antialias_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000088L, view.isSelected() ? 1 : 0);
				break;	
			case R.id.preceise_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.preceise_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000095L, view.isSelected() ? 1 : 0);
				if(settingsPopup.findViewById(R.id.preceise_box).isSelected()) {
				}
				// Likewise, the precise box rebuilds the rows only while the current tool is 4901.
				if(ArtRageUtil.defaultBrushType == 4901) {
					rebuildSettingsList();
				}
				break;	
			case R.id.autoflow_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.autoflow_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000059L, view.isSelected() ? 1 : 0);
				break;
			case R.id.sample_light_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.sample_light_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000069L, view.isSelected() ? 1 : 0);
				break;	
			case R.id.single_layer_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.single_layer_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000068L, view.isSelected() ? 1 : 0);
				break;	
			case R.id.square_box:
				((CustomCheckbox)settingsPopup.findViewById(R.id.square_box)).toggle();
				mainView.mActivityCallback.setToolProperty(3000000074L, view.isSelected() ? 1 : 0);
				break;	
			// Glitter shape codes 0–4 (square, circle, sphere, grit, random) match the cases
			// rebuildSettingsList uses to mark the selected shape. The setSelected here applies to
			// a view that the rebuild then removes and recreates.
			case R.id.glitter_square:
				mainView.mActivityCallback.setToolProperty(3000000061L, 0);
				view.setSelected(true);
				rebuildSettingsList();
				break;	
			case R.id.glitter_circle:
				mainView.mActivityCallback.setToolProperty(3000000061L, 1);
				view.setSelected(true);
				rebuildSettingsList();
				break;	
			case R.id.glitter_sphere:
				mainView.mActivityCallback.setToolProperty(3000000061L, 2);
				view.setSelected(true);
				rebuildSettingsList();
				break;	
			case R.id.glitter_grit:
				mainView.mActivityCallback.setToolProperty(3000000061L, 3);
				view.setSelected(true);
				rebuildSettingsList();
				break;	
			case R.id.glitter_random:
				mainView.mActivityCallback.setToolProperty(3000000061L, 4);
				view.setSelected(true);
				rebuildSettingsList();
				break;		
			}					
			// Runs after every click, including ones that matched no case.
			mainView.updateToolPreviewImage(true);
		}
	};

	/**
	 * Only progress changes are forwarded. Tracking start and stop do nothing, so lifting the
	 * finger causes no extra write.
	 */
	SeekBarListener seekBarListener = new SeekBarListener() {
		@Override
		public void onProgressChanged(CustomSeekBar seekBar, int progress,
				boolean fromUser) {
			onSeekBarChanged(seekBar, progress, fromUser);
		}

		@Override
		public void onStartTrackingTouch(CustomSeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(CustomSeekBar seekBar) {
		}	
	};

	/**
	 * Lets outside callers run the same handling as a click, including preset removal and the
	 * preview refresh. Dispatch is by the view's id, so the view passed in changes nothing unless
	 * it carries one of the handled ids.
	 */
	public void onBoxSettingsChanged(View seekBar) {
		clickListener.onClick(seekBar);
	}

	/**
	 * Rebuilds every row from scratch for the current tool: it clears the container, asks the
	 * engine for the property id list, moves size to the front, then adds one row per id with its
	 * value read back from the engine. Rows are never patched in place, so this must run after any
	 * change that can alter the property set. It returns without touching anything if the popup or
	 * the container is missing.
	 */
	void rebuildSettingsList() {
		if(settingsPopup == null || settingsPopup.findViewById(R.id.tool_settings_elements_container) == null) return;
		LinearLayout elements = (LinearLayout) settingsPopup.findViewById(R.id.tool_settings_elements_container);
		if(elements == null) {
			return;
		}
		elements.removeAllViews();		

		// The engine's order is kept for every property except size.
		long[] layers = settings.getCurrentToolPropertyList();
		ArrayList<Long> layerList = new ArrayList<Long>();

		for(long l: layers) {
			layerList.add(l);
		}
		// The size setting is always shown first
		if(layerList.contains(-1294967196L)) {
			// ArrayList.remove(Object) drops only the first equal entry, and the match is on the
			// long value -1294967196L exactly. A duplicated size id would therefore still produce
			// a second size bar further down.
			layerList.remove(Long.valueOf(-1294967196L));
			layerList.add(0, -1294967196L);
		}
		for(long l: layerList) {
			// A fresh seek bar and a fresh checkbox, each with its listener, are made for every
			// id. Only the one the matching case needs is added, and the other is dropped.
			CustomSeekBar bar = new CustomSeekBar(mainView.mContext);
			bar.setOnSeekBarChangeListener(seekBarListener);
			CustomCheckbox cb;
			cb = new CustomCheckbox(mainView.mContext);
			cb.setOnClickListener(clickListener);
			// Property ids are matched on their low 32 bits
			switch((int)l) {
			// Each negative case is the low 32 bits of a 3000000xxx property id. For example,
			// 3000000100 minus 4294967296 is -1294967196, and that is the id read just below.
			// Adding 4294967296 to any later case gives the id it reads, so -1294967244 pairs with
			// 3000000052.
			case -1294967196:
				bar.setTitle(R.string.size);
				bar.setId(R.id.size_bar);
				// Progress is the 0–1 property scaled by 100 and truncated, so 0.376 gives 37.
				// setToolBarValue divides by 100 on the way back, so a round trip can lose the
				// fraction.
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000100L) * 100));
				elements.addView(bar);
				break;
			case -1294967195:
				bar.setTitle(R.string.opacity);
				bar.setId(R.id.opacity_bar_np);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000101L) * 100));
				elements.addView(bar);
				break;		
			case -1294967244:
				bar.setTitle(R.string.pressure);
				bar.setId(R.id.pressure_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000052L) * 100));
				elements.addView(bar);
				break;
			// The blend mode row is inflated as a fixed layout; nothing here reads its state from
			// the engine or sets it.
			case -1294967225:
				LayoutInflater blendInflater = LayoutInflater.from(mainView.mContext);
				final View blendModeSettings = blendInflater.inflate(
						R.layout.blendmode_settings, new LinearLayout(mainView.mContext), false);
				elements.addView(blendModeSettings);
				break;
			case -1294967243:
				bar.setTitle(R.string.thinners);
				bar.setId(R.id.thinners_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000053L) * 100));
				elements.addView(bar);
				break;	
			case -1294967242:
				bar.setTitle(R.string.loading);
				bar.setId(R.id.loading_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000054L) * 100));
				elements.addView(bar);
				break;	
			case -1294967241:
				bar.setTitle(R.string.softness);
				bar.setId(R.id.softness_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000055L) * 100));
				elements.addView(bar);
				break;	
			case -1294967240:
				bar.setTitle(R.string.wetness);
				bar.setId(R.id.wetness_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000056L) * 100));
				elements.addView(bar);
				break;	
			case -1294967239:
				bar.setTitle(R.string.tiltangle);
				bar.setId(R.id.tiltangle_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000057L) * 100));
				elements.addView(bar);
				break;	
			case -1294967238:
				bar.setTitle(R.string.taperlength);
				bar.setId(R.id.taperlength_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000058L) * 100));
				elements.addView(bar);
				break;
			// A checkbox row is selected only when the property equals exactly 1; any other value
			// shows it unchecked.
			case -1294967237:
				cb.setTitle(R.string.autoflow);
				cb.setId(R.id.autoflow_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000059L) == 1);
				elements.addView(cb);
				break;	
			case -1294967236:
				bar.setTitle(R.string.glittersize);
				bar.setId(R.id.glittersize_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000060L) * 100));
				elements.addView(bar);
				break;	
			// Glitter shape row: all five buttons are cleared, then the one matching the engine's
			// code 0–4 is selected and the label text is set. A code outside 0–4 leaves every
			// button cleared and the label as inflated.
			case -1294967235:
				LayoutInflater inflater = LayoutInflater.from(mainView.mContext);
				final View glitterTypeSettings = inflater.inflate(
						R.layout.glitter_type_settings, new LinearLayout(mainView.mContext), false);
				if(glitterTypeSettings.findViewById(R.id.glitter_square) != null) {
					glitterTypeSettings.findViewById(R.id.glitter_square).setSelected(false);
				}
				if(glitterTypeSettings.findViewById(R.id.glitter_circle) != null) {
					glitterTypeSettings.findViewById(R.id.glitter_circle).setSelected(false);
				}
				if(glitterTypeSettings.findViewById(R.id.glitter_sphere) != null) {
					glitterTypeSettings.findViewById(R.id.glitter_sphere).setSelected(false);
				}
				if(glitterTypeSettings.findViewById(R.id.glitter_grit) != null) {
					glitterTypeSettings.findViewById(R.id.glitter_grit).setSelected(false);
				}
				if(glitterTypeSettings.findViewById(R.id.glitter_random) != null) {
					glitterTypeSettings.findViewById(R.id.glitter_random).setSelected(false);
				}
				int glitterType = (int)mainView.mActivityCallback.getToolProperty(3000000061L);
				switch(glitterType) {
				case 0:
					(glitterTypeSettings.findViewById(R.id.glitter_square)).setSelected(true);
					((TextView)glitterTypeSettings.findViewById(R.id.glitter_type_text)).setText(R.string.square_type);
					break;
				case 1:
					(glitterTypeSettings.findViewById(R.id.glitter_circle)).setSelected(true);
					((TextView)glitterTypeSettings.findViewById(R.id.glitter_type_text)).setText(R.string.circle_type);
					break;
				case 2:
					(glitterTypeSettings.findViewById(R.id.glitter_sphere)).setSelected(true);
					((TextView)glitterTypeSettings.findViewById(R.id.glitter_type_text)).setText(R.string.sphere_type);
					break;
				case 3:
					(glitterTypeSettings.findViewById(R.id.glitter_grit)).setSelected(true);
					((TextView)glitterTypeSettings.findViewById(R.id.glitter_type_text)).setText(R.string.grit_type);
					break;
				case 4:
					(glitterTypeSettings.findViewById(R.id.glitter_random)).setSelected(true);
					((TextView)glitterTypeSettings.findViewById(R.id.glitter_type_text)).setText(R.string.random_type);
					break;
				}

				elements.addView(glitterTypeSettings);
				break;	
			case -1294967234:
				bar.setTitle(R.string.multicolour);
				bar.setId(R.id.multicolour_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000062L) * 100));
				elements.addView(bar);
				break;	
			case -1294967233:
				cb.setTitle(R.string.autoclean);
				cb.setId(R.id.autoclean_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000063L) == 1);
				elements.addView(cb);
				break;	
			case -1294967232:
				cb.setTitle(R.string.instadry);
				cb.setId(R.id.instadry_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000064L) == 1);
				elements.addView(cb);
				break;	
			case -1294967229:
				cb.setTitle(R.string.artpen);
				cb.setId(R.id.artpen_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000067L) == 1);
				elements.addView(cb);
				break;	
			case -1294967228:
				cb.setTitle(R.string.single_layer);
				cb.setId(R.id.single_layer_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000068L) == 1);
				elements.addView(cb);
				break;	
			case -1294967227:
				cb.setTitle(R.string.sample_light);
				cb.setId(R.id.sample_light_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000069L) == 1);
				elements.addView(cb);
				break;	
			case -1294967226:
				bar.setTitle(R.string.colourbleed);
				bar.setId(R.id.colourbleed_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000070L) * 100));
				elements.addView(bar);
				break;	
			case -1294967224:
				bar.setTitle(R.string.aspect);
				bar.setId(R.id.aspect_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000072L) * 100));
				elements.addView(bar);
				break;	
			case -1294967223:
				bar.setTitle(R.string.rotation);
				bar.setId(R.id.rotation_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000073L) * 100));
				elements.addView(bar);
				break;	
			case -1294967222:
				cb.setTitle(R.string.squarehead);
				cb.setId(R.id.square_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000074L) == 1);
				elements.addView(cb);
				break;	
			case -1294967221:
				bar.setTitle(R.string.smoothing);
				bar.setId(R.id.smoothing_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000075L) * 100));
				elements.addView(bar);
				break;	
			case -1294967219:
				bar.setTitle(R.string.outerblur);
				bar.setId(R.id.outerblur_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000077L) * 100));
				elements.addView(bar);
				break;	
			case -1294967218:
				bar.setTitle(R.string.edgewidth);
				bar.setId(R.id.edgewidth_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000078L) * 100));
				elements.addView(bar);
				break;	
			case -1294967217:
				bar.setTitle(R.string.innerblur);
				bar.setId(R.id.innerblur_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000079L) * 100));
				elements.addView(bar);
				break;	
			case -1294967216:
				bar.setTitle(R.string.fillopacity);
				bar.setId(R.id.fillopacity_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000080L) * 100));
				elements.addView(bar);
				break;	
			case -1294967209:
				bar.setTitle(R.string.spread);
				bar.setId(R.id.spread_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000087L) * 100));
				elements.addView(bar);
				break;	
			case -1294967208:
				cb.setTitle(R.string.antialias);
				cb.setId(R.id.antialias_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000088L) == 1);
				elements.addView(cb);
				break;	
			case -1294967207:
				cb.setTitle(R.string.paperwet);
				cb.setId(R.id.paperwet_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000089L) == 1);
				elements.addView(cb);
				break;	
			case -1294967206:
				bar.setTitle(R.string.falloff);
				bar.setId(R.id.falloff_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000090L) * 100));
				elements.addView(bar);
				break;	
			case -1294967205:
				bar.setTitle(R.string.dripsize);
				bar.setId(R.id.dripsize_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000091L) * 100));
				elements.addView(bar);
				break;	
			case -1294967204:
				bar.setTitle(R.string.dripspike);
				bar.setId(R.id.dripspike_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000092L) * 100));
				elements.addView(bar);
				break;	
			case -1294967203:
				bar.setTitle(R.string.dripspread);
				bar.setId(R.id.dripspread_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000093L) * 100));
				elements.addView(bar);
				break;	
			case -1294967202:
				bar.setTitle(R.string.colordrag);
				bar.setId(R.id.colordrag_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000094L) * 100));
				elements.addView(bar);
				break;	
			case -1294967201:
				cb.setTitle(R.string.preceise);
				cb.setId(R.id.preceise_box);
				cb.setSelected(mainView.mActivityCallback.getToolProperty(3000000095L) == 1);
				elements.addView(cb);
				break;	
			// The knife type row works like the glitter row, using codes 0 flat, 1 edge, 2 soft, 3
			// blur and 4 wet to choose the selected button and label.
			case -1294967200:
				LayoutInflater knifeInflater = LayoutInflater.from(mainView.mContext);
				final View knifeTypeSettings = knifeInflater.inflate(
						R.layout.knife_type_settings, new LinearLayout(mainView.mContext), false);
				int knifeType = (int)mainView.mActivityCallback.getToolProperty(3000000096L);
				if(knifeTypeSettings.findViewById(R.id.knife_flat) != null) {
					knifeTypeSettings.findViewById(R.id.knife_flat).setSelected(false);
				}
				if(knifeTypeSettings.findViewById(R.id.knife_edge) != null) {
					knifeTypeSettings.findViewById(R.id.knife_edge).setSelected(false);
				}
				if(knifeTypeSettings.findViewById(R.id.knife_soft) != null) {
					knifeTypeSettings.findViewById(R.id.knife_soft).setSelected(false);
				}
				if(knifeTypeSettings.findViewById(R.id.knife_blur) != null) {
					knifeTypeSettings.findViewById(R.id.knife_blur).setSelected(false);
				}
				if(knifeTypeSettings.findViewById(R.id.knife_wet) != null) {
					knifeTypeSettings.findViewById(R.id.knife_wet).setSelected(false);
				}
				switch(knifeType) {
				case 0:
					(knifeTypeSettings.findViewById(R.id.knife_flat)).setSelected(true);
					((TextView)knifeTypeSettings.findViewById(R.id.knife_type_text)).setText(R.string.flat_type);
					break;
				case 1:
					(knifeTypeSettings.findViewById(R.id.knife_edge)).setSelected(true);
					((TextView)knifeTypeSettings.findViewById(R.id.knife_type_text)).setText(R.string.edge_type);
					break;
				case 2:
					(knifeTypeSettings.findViewById(R.id.knife_soft)).setSelected(true);
					((TextView)knifeTypeSettings.findViewById(R.id.knife_type_text)).setText(R.string.soft_type);
					break;
				case 3:
					(knifeTypeSettings.findViewById(R.id.knife_blur)).setSelected(true);
					((TextView)knifeTypeSettings.findViewById(R.id.knife_type_text)).setText(R.string.blur_type);
					break;
				case 4:
					(knifeTypeSettings.findViewById(R.id.knife_wet)).setSelected(true);
					((TextView)knifeTypeSettings.findViewById(R.id.knife_type_text)).setText(R.string.wet_type);
					break;
				}

				elements.addView(knifeTypeSettings);
				break;	
			case -1294967199:
				bar.setTitle(R.string.smudge);
				bar.setId(R.id.smudge_bar);
				bar.setProgress((int)(mainView.mActivityCallback.getToolProperty(3000000097L) * 100));
				elements.addView(bar);
				break;	
			// Pastel type uses the plain id 4903 rather than a 3000000xxx id, so it matches
			// without any wrap. Value 0 selects wax and any nonzero value selects chalk, so
			// exactly one of the two is always selected.
			case 4903:
				LayoutInflater inflater2 = LayoutInflater.from(mainView.mContext);
				final View pastelTypeSettings = inflater2.inflate(
						R.layout.pastel_type_settings, new LinearLayout(mainView.mContext), false);
				(pastelTypeSettings.findViewById(R.id.pastel_wax)).setSelected(
						mainView.mActivityCallback.getToolProperty(4903L) == 0);
				(pastelTypeSettings.findViewById(R.id.pastel_chalk)).setSelected(
						mainView.mActivityCallback.getToolProperty(4903L) != 0);
				elements.addView(pastelTypeSettings);
				break;
			// An id with no case is logged and gets no row, so the list simply comes out shorter.
			default:
				ArtRageUtil.logWarning("=========== Unsupported Tool Prop: "+l);
				break;
			}
		}
		// After the rows are built, the preset label, the preview image and the size display are
		// resynced from engine state.
		updatePresetPreview();
		mainView.updateToolPreviewImage(true);
		// Tools 4909 and 4921 hide the drag-to-resize preview area. The else branch shows it
		// again, because the same popup object is kept between rebuilds.
		if(ArtRageUtil.defaultBrushType == 4909 || 
				ArtRageUtil.defaultBrushType == 4921) {
			settingsPopup.findViewById(R.id.tool_settings_preview_layout).setVisibility(View.GONE);
		} else {
			settingsPopup.findViewById(R.id.tool_settings_preview_layout).setVisibility(View.VISIBLE);
		}
		// The size display is pushed from backbone value 2L scaled to 0–100. The third argument is
		// false here, while the drag path passes true.
		mainView.setToolSize((int)(settings.getBackboneDataFloat(2L)*100), true, false);
	}

	/**
	 * Only changes flagged fromUser are written to the engine; any other progress change just
	 * refreshes the preview with false.
	 */
	private void onSeekBarChanged(View view, int progress, boolean fromUser) {
		if(fromUser) {
			setToolBarValue(view.getId(), progress);
		}
		mainView.updateToolPreviewImage(false);
	} 

	/**
	 * Lets outside code move the size bar. The instanceof test is false when no size row exists
	 * for the current tool, which makes the call a no-op.
	 */
	public void setSizeProgress(int progress) {
		if(settingsPopup.findViewById(R.id.size_bar) != null 
				&& settingsPopup.findViewById(R.id.size_bar) instanceof CustomSeekBar) {
			((CustomSeekBar)settingsPopup.findViewById(R.id.size_bar)).setProgress(progress);
		}
	}

	/**
	 * Writes a seek bar value to the engine as progress/100, so 37 becomes 0.37, choosing the
	 * property id from the bar's view id. The preset is cleared even when the id matches no case,
	 * and size also updates mainView's size display before the engine write. The view ids here
	 * must match the ids assigned in rebuildSettingsList, or moves on that bar are dropped.
	 */
	public void setToolBarValue(int seekId, int progress) {
		mainView.removeActivePreset();
		switch(seekId) {	
		case R.id.size_bar:
			mainView.setToolSize(progress, true, false);
			mainView.mActivityCallback.setToolProperty(3000000100L, progress / 100f);
			break;	
		case R.id.opacity_bar_np:
			mainView.mActivityCallback.setToolProperty(3000000101L, progress / 100f);
			break;
		case R.id.pressure_bar:
			mainView.mActivityCallback.setToolProperty(3000000052L, progress / 100f);
			break;		
		case R.id.thinners_bar:
			mainView.mActivityCallback.setToolProperty(3000000053L, progress / 100f);
			break;	
		case R.id.loading_bar:
			mainView.mActivityCallback.setToolProperty(3000000054L, progress / 100f);
			break;	
		case R.id.softness_bar:
			mainView.mActivityCallback.setToolProperty(3000000055L, progress / 100f);
			break;	
		case R.id.wetness_bar:
			mainView.mActivityCallback.setToolProperty(3000000056L, progress / 100f);
			break;	
		case R.id.tiltangle_bar:
			mainView.mActivityCallback.setToolProperty(3000000057L, progress / 100f);
			break;	
		case R.id.taperlength_bar:
			mainView.mActivityCallback.setToolProperty(3000000058L, progress / 100f);
			break;
		case R.id.glittersize_bar:
			mainView.mActivityCallback.setToolProperty(3000000060L, progress / 100f);
			break;	
		case R.id.multicolour_bar:
			mainView.mActivityCallback.setToolProperty(3000000062L, progress / 100f);
			break;	
		case R.id.colourbleed_bar:
			mainView.mActivityCallback.setToolProperty(3000000070L, progress / 100f);
			break;
		case R.id.aspect_bar:
			mainView.mActivityCallback.setToolProperty(3000000072L, progress / 100f);
			break;
		case R.id.rotation_bar:
			mainView.mActivityCallback.setToolProperty(3000000073L, progress / 100f);
			break;
		case R.id.smoothing_bar:
			mainView.mActivityCallback.setToolProperty(3000000075L, progress / 100f);
			break;
		case R.id.outerblur_bar:
			mainView.mActivityCallback.setToolProperty(3000000077L, progress / 100f);
			break;
		case R.id.edgewidth_bar:
			mainView.mActivityCallback.setToolProperty(3000000078L, progress / 100f);
			break;
		case R.id.innerblur_bar:
			mainView.mActivityCallback.setToolProperty(3000000079L, progress / 100f);
			break;
		case R.id.fillopacity_bar:
			mainView.mActivityCallback.setToolProperty(3000000080L, progress / 100f);
			break;
		case R.id.spread_bar:
			mainView.mActivityCallback.setToolProperty(3000000087L, progress / 100f);
			break;
		case R.id.falloff_bar:
			mainView.mActivityCallback.setToolProperty(3000000090L, progress / 100f);
			break;
		case R.id.dripsize_bar:
			mainView.mActivityCallback.setToolProperty(3000000091L, progress / 100f);
			break;
		case R.id.dripspike_bar:
			mainView.mActivityCallback.setToolProperty(3000000092L, progress / 100f);
			break;
		case R.id.dripspread_bar:
			mainView.mActivityCallback.setToolProperty(3000000093L, progress / 100f);
			break;
		case R.id.colordrag_bar:
			mainView.mActivityCallback.setToolProperty(3000000094L, progress / 100f);
			break;
		case R.id.smudge_bar:
			mainView.mActivityCallback.setToolProperty(3000000097L, progress / 100f);
			break;
		}
	}

	/**
	 * Returns the display name for a tool id, read from the context's resources. Any id not
	 * listed, including 4900, falls back to the oil name.
	 */
	public String getToolName(int currentTool) {
		int stringId = R.string.oil_tool;
		switch(currentTool) {
		case 4901:
			stringId = R.string.pencil_tool;
			break;
		case 4902:
			stringId = R.string.crayon_tool;
			break;
		case 4904:
			stringId = R.string.pen_tool;
			break;	
		case 4905:
			stringId = R.string.knife_tool;
			break;
		case 4906:
			stringId = R.string.eraser_tool;
			break;	
		case 4908:
			stringId = R.string.tube_tool;
			break;	
		case 4909:
			stringId = R.string.sampler_tool;
			break;
		case 4913:
			stringId = R.string.glitter_tool;
			break;	
		case 4914:
			stringId = R.string.airbrush_tool;
			break;
		case 4915:
			stringId = R.string.roller_tool;
			break;	
		case 4916:
			stringId = R.string.watercolour_tool;
			break;
		case 4917:
			stringId = R.string.ink_tool;
			break;	
		case 4918:
			stringId = R.string.gloop_tool;
			break;
		case 4921:
			stringId = R.string.fill_tool;
			break;
		}
		return mainView.mContext.getResources().getString(stringId);
	}

	private void initSettings() {

	}

	/**
	 * Returns the toolbar button id for a tool id, with the same fallback: unlisted ids, 4900
	 * included, give buttonOil. The cases mirror getToolName, so adding a tool means adding it to
	 * both switches and to the two static maps.
	 */
	public int getToolButtonId(int currentTool) {
		int returnId = R.id.buttonOil ;
		switch(currentTool) {
		case 4901:
			returnId = R.id.buttonPencil;
			break;
		case 4902:
			returnId = R.id.buttonCrayon;
			break;
		case 4904:
			returnId = R.id.buttonPen;
			break;	
		case 4905:
			returnId = R.id.buttonKnife;
			break;
		case 4906:
			returnId = R.id.buttonEraser;
			break;	
		case 4908:
			returnId = R.id.buttonTube;
			break;	
		case 4909:
			returnId = R.id.buttonSampler;
			break;
		case 4913:
			returnId = R.id.buttonGlitter;
			break;	
		case 4914:
			returnId = R.id.buttonAirbrush;
			break;
		case 4915:
			returnId = R.id.buttonRoller;
			break;	
		case 4916:
			returnId = R.id.buttonWatercolour;
			break;
		case 4917:
			returnId = R.id.buttonInk;
			break;	
		case 4918:
			returnId = R.id.buttonGloop;
			break;
		case 4921:
			returnId = R.id.buttonFill;
			break;
		}
		return returnId;
	}
}
