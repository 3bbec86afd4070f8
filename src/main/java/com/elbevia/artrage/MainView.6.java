package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	public LinearLayout presetsPopUp;
	protected LinearLayout refTracePopUp;

	ToolSettingsPanel settingsManager;

	private ListView refsList;
	protected RefsCanvasView refsCanvas;
	GridView swatchGrid;
	static SwatchAdapter swatchAdapter;
	protected static List<ReferenceLayer> refsCollection = new ArrayList<ReferenceLayer>();
	TraceController tracingManager;
	int currentTask = -1;
	public int currentAction = 0;
	private String newPresetTmpName;
	int currentlyOpenPopUpId;
	public Context mContext;
	boolean dontProcessTouches;
	LayersManager layersManager;
	PresetManager presetManager;
	protected FrameLayout fullLayout;
	PresetAdapter presetAdapter;
	protected boolean isUIVisible = true;
	protected ActivityCallback mActivityCallback;

	public void onPopUpSettingsClick(View view) {
		// Clicks are ignored while the UI is hidden, while an action is in progress (currentAction
		// not 0), or while a task is pending (currentTask not -1).
		if (!isUIVisible || currentAction != 0 || currentTask != -1)
			return;

		switch (view.getId()) {

		case (R.id.new_import_image): {
			((MainActivity) getContext()).onLoadImage(view);
			closePopUp(true, false);
			break;
		}

		case (R.id.blendmode_button): {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.blend_title);
			builder.setItems(getResources().getStringArray(R.array.blendmodes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mActivityCallback.setLayerScale(3000000071L, (float) which);
					final TextView textView = (TextView) settingsManager.settingsPopup.findViewById(R.id.blendmode_text);
					// The label uses the value read back with the same key, not `which`.
					textView.setText(getResources().getString(R.string.blend_title) + " " + getResources().getStringArray(R.array.blendmodes)[(int) mActivityCallback.getLayerRotation(3000000071L)]);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			if (mActivityCallback != null && !mActivityCallback.isLocked()) {
				builder.show();
			}
			break;

		}

		case (R.id.new_layer_button): {
			layersManager.onLayerToolbarAction(12, layersManager.getSelectedPosition());
			break;
		}

		case (R.id.new_preset_button): {
			showNewPresetPopUp(null, true);
			break;
		}
		
		case (R.id.layer_visible): {
			if (view.getTag() == null || layersManager.layers.size() <= 0) {
				break;
			}

			int layerIdx = 0;
			try {
				// A tag that is not a number falls back to layer 0.
				layerIdx = Integer.parseInt(view.getTag().toString());
			} catch (NumberFormatException nfe) {
			}

			// The new visibility comes from the callback's result. Any value other than 1 counts
			// as visible.
			final boolean visible = mActivityCallback.measureDistance(2L, layerIdx) != 1;
			// Layer rows count from the top while the layers list counts from the bottom. With 5
			// layers, layerIdx 0 maps to list index 4.
			int index = layersManager.layers.size() - 1 - layerIdx;
			// Update the layers array and redraw the canvas
			if (index >= 0 && index < layersManager.layers.size()) {
				layersManager.layers.get(index).setOpacity(visible ? 1.0f : 0.0f);
				((ImageButton) view).setImageResource(visible ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
				layersManager.rebuilding = true;
				mActivityCallback.setLayerOpacity(3001000291L, visible ? 1.0f : 0.0f, layerIdx);
			}

			break;
		}
		case (R.id.new_swatch_button): {
			final long[] mColor = mActivityCallback.getChildLayers(1L);

			// Only the first three entries are used, as red, green and blue. Each must be in
			// 0..255 to form a valid colour.
			int color = Color.rgb((int) mColor[0], (int) mColor[1], (int) mColor[2]);

			((MainActivity) getContext()).saveGlobalSwatch(color);

			swatchAdapter.addSwatch(color);
			swatchAdapter.notifyDataSetChanged();
			// Scrolling to the count, one past the last index, brings the newly added swatch into
			// view.
			swatchGrid.smoothScrollToPosition(swatchAdapter.getCount());
			break;
		}
		case (R.id.swatch_selection_ok): {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.delete_swatch);
			builder.setMessage(getResources().getString(R.string.delete_multiple_swatches_confirmation));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// If nothing is selected, confirming does nothing and selection mode stays on.
					if (swatchAdapter.selectedSwatches.size() > 0) {
						swatchAdapter.saveSwatches();
						setSwatchSelectionMode(false, true);
					}
				}

			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			if (mActivityCallback != null && !mActivityCallback.isLocked()) {
				dialog.show();
			}
			dialog.setCanceledOnTouchOutside(true);
			break;
		}
		case (R.id.swatch_selection_cancel): {
			setSwatchSelectionMode(false, true);
			break;
		}

		
		case (R.id.reset_settings_button): {
			mActivityCallback.removeLayer(1L);
			updateSettingsPopUp();
			break;

		}

		
		case (R.id.preset_selection_ok): {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.delete_multiple_presets);
			builder.setMessage(getResources().getString(R.string.delete_multiple_presets_confirmation));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (presetAdapter.selectedPositions.size() > 0) {
						presetManager.deleteSelectedPresets();
						setPresetSeletionMode(false, true);
					}
				}

			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			if (mActivityCallback != null && !mActivityCallback.isLocked()) {
				dialog.show();
			}
			dialog.setCanceledOnTouchOutside(true);
			break;
		}
		case (R.id.preset_selection_cancel): {
			setPresetSeletionMode(false, true);
			break;
		}
		case (R.id.ref_visible): {
			try {
				if (view.getTag() != null) {
					final int tmpPos = Integer.parseInt(view.getTag().toString());
					toogleRefVisibility(tmpPos);
				}
			} catch (NumberFormatException nfe) {
			}
			break;
		}

		case (R.id.new_take_photo): {
			mActivityCallback.attachView(view);
			closePopUp(true, false);
			break;
		}
		case (R.id.trace_visible): {
			mActivityCallback.applyLayerFilter(3001000168L, 0.0f);
			final boolean visible = mActivityCallback.setLayerLinked(1L, true);
			((ImageView) tracingManager.container.findViewById(R.id.trace_visible)).setImageResource(visible ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
			break;
		}
		case (R.id.traceImage):
		case (R.id.trace_popup_new): {
			showNewRefTraceChoice(view);
			break;
		}
		case (R.id.new_ref_button): {
			// The "ref" tag is the only difference from the trace entries, which reach the same
			// chooser with the view's existing tag.
			view.setTag("ref");
			showNewRefTraceChoice(view);
			break;
		}
		default: {
			break;
		}
		}
	}

	private void toogleRefVisibility(int pos) {
		// Positions outside the collection are ignored.
		if (pos < 0 || pos >= refsCollection.size()) {
			return;
		}

		refsCanvas.toggleRefVisibility(pos);
		refsCanvas.invalidate();
		// The opacity is read after the toggle so it mirrors the canvas: 1 if visible, 0 if
		// hidden.
		refsCollection.get(pos).setOpacity(refsCanvas.isRefVisible(pos) ? 1.0f : 0.0f);
		updateRefsPopUp();
	}

	/*
	 * 
	 * UTIL
	 */
	private String getUniqueToolNameForToolId(int mActiveToolIndex, boolean newItem) {
		// try to avoid overwriting existing presets
		String toolName = settingsManager.getToolName(mActiveToolIndex);
		String newName = toolName;
		if (!newItem) {
			// When not creating a new item, the plain tool name is returned even if that file
			// already exists.
			return newName; // overwrite previous item;
		} else {
			int i = 1;
			// Appends _1, _2, … until no .prs file has that name. If Brush.prs and Brush_1.prs
			// exist, the result is Brush_2.
			while ((new File(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/" + newName + ".prs")).exists()) {
				newName = toolName + "_" + i;
				i++;
			}
		}
		return newName;
	}

	/*
	 * 
	 * LOADING
	 */
	class PresetLoadTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showBusy(0);
			closePopUp(false, false);
		}

		// doInBackground runs in a separate thread
		@Override
		protected Boolean doInBackground(String... params) {
			return activatePreset(params);
		}

		// onPost runs in the UI thread after the background operation finishes
		// (the return value of doInBackground is passed to onPost)
		@Override
		protected void onPostExecute(Boolean result) {
			onPresetActivated(result);
		}

		/**
		 * Only the first parameter is used, so execute needs at least one path.
		 */
		protected Boolean activatePreset(String... params) {
			return activateThisPreset(params[0]);
		}

		/**
		 * The result is not checked, so the preview, settings and showBusy(2) update run either
		 * way.
		 */
		protected void onPresetActivated(Boolean result) {
			settingsManager.updatePresetPreview();
			updateSettingsPopUp();
			showBusy(2);
		}
	}

	private void showNewPresetPopUp(Bitmap tmpPreviewBitmap, Boolean resetPreviewFromActiveBrush) {
		// These buttons stay disabled until the posted runnable below runs, after this event has
		// been handled.
		presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(false);
		presetsPopUp.findViewById(R.id.presets_menu).setEnabled(false);
		closePopUp(true, false);
		// Touch handling stays off and references stay faded until finishCreatingNewPreset.
		dontProcessTouches = true;
		if (resetPreviewFromActiveBrush) {
			fadeRefs(true);
		}
		fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(INVISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.new_preset);
		ViewGroup nullParent = new LinearLayout(mContext);
		final View dialog_layout = LayoutInflater.from(mContext).inflate(R.layout.new_preset_popup, nullParent, false);
		builder.setView(dialog_layout);
		((ImageView) dialog_layout.findViewById(R.id.checkUnique)).setVisibility(View.GONE);
		final EditText nameField = (EditText) dialog_layout.findViewById(R.id.new_preset_name);
		// newPresetTmpName must be non-null here. An empty value means a fresh unique name is
		// generated; otherwise the name kept from an earlier attempt is restored.
		nameField.setText(newPresetTmpName.compareTo("") == 0 ? getUniqueToolNameForToolId(ArtRageUtil.defaultBrushType, true) : newPresetTmpName);
		nameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50), MainActivity.filenameFilter });
		final ImageView previewView = (ImageView) dialog_layout.findViewById(R.id.new_preset_preview);
		if (tmpPreviewBitmap == null) {
			// The brush type is looked up twice: the first lookup's result is the key for the icon
			// resource.
			int mActiveToolIcon = ToolSettingsPanel.toolIconMap.get(ToolSettingsPanel.toolIconMap.get(ArtRageUtil.defaultBrushType));
			previewView.setImageResource(mActiveToolIcon);
		} else {
			previewView.setImageBitmap(tmpPreviewBitmap);
		}

		TextView tv = (TextView) dialog_layout.findViewById(R.id.new_preset_name_title);
		tv.setText(getResources().getString(R.string.name) + ":");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final String name = nameField.getText().toString();
				final boolean blankname = (nameField.getText().toString().trim().compareTo("") == 0);
				final boolean nameIsDuplicate = (new File(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/" + nameField.getText().toString().trim() + ".prs")).exists();
				// A blank name and an existing name both lead to the rename/overwrite prompt.
				if (!blankname && !nameIsDuplicate) {
					createNewPreset(previewView, name.toString());

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.new_preset);
					builder.setMessage(R.string.duplicate_item_message);
					builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							newPresetTmpName = name;
							// Reopening keeps the current preview bitmap and passes false, so
							// references are not faded a second time.
							showNewPresetPopUp(((BitmapDrawable) previewView.getDrawable()).getBitmap(), false);
						}
					});
					builder.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A whitespace-only name passes this test but is rejected by
							// createNewPreset.
							if (name.compareTo("") != 0) {
								createNewPreset(previewView, name);
							}
						}
					});
					AlertDialog duplicateDialog = builder.create();
					duplicateDialog.setCanceledOnTouchOutside(true);
					if (mActivityCallback != null && !mActivityCallback.isLocked()) {
						duplicateDialog.show();
					}
				}

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finishCreatingNewPreset();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog_layout.findViewById(R.id.new_preset_preview_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.select_preview);
				builder.setItems(getResources().getStringArray(R.array.preset_preview_choices), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface choiceDialog, int which) {
						if (which == 0) {
							int mActiveToolIcon = ToolSettingsPanel.toolIconMap.get(ToolSettingsPanel.toolIconMap.get(ArtRageUtil.defaultBrushType));
							previewView.setImageResource(mActiveToolIcon);
						} else {
							// dismiss does not fire the cancel listener, so the typed name,
							// blocked touches and faded references carry over to the icon picker.
							dialog.dismiss();
							newPresetTmpName = nameField.getText().toString();
							resetCanvasSizeAndPos(null);
							showPresetIconPicker();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				if (mActivityCallback != null && !mActivityCallback.isLocked()) {
					builder.show();
				}

			}
		});

		// No action is in progress while the new-preset dialog is open.
		currentAction = 0;

		nameField.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter hides the keyboard and goes through the OK button, so it follows the same
				// validation path.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
		if (mActivityCallback != null && !mActivityCallback.isLocked()) {
			dialog.show();
		}
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finishCreatingNewPreset();
			}
		});
		// The keyboard is shown as soon as the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		post(new Runnable() {
			public void run() {
				presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(true);
				presetsPopUp.findViewById(R.id.presets_menu).setEnabled(true);
			}
		});
	}

	private void createNewPreset(final ImageView previewView, final String name) {
		// Names that are empty after trimming never create a preset.
		if (name.trim().compareTo("") == 0) {
			return;
		}

		File newPresetDir = new File(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/");
		if (!newPresetDir.exists()) {
			newPresetDir.mkdirs();
		}
		// The thumbnail is the preview's size. The preview is drawn over white, so its transparent
		// areas come out white.
		Bitmap bmp = Bitmap.createBitmap(((BitmapDrawable) previewView.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) previewView.getDrawable()).getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(bmp);
		bmpCanvas.drawColor(0xFFFFFFFF);
		bmpCanvas.drawBitmap(((BitmapDrawable) previewView.getDrawable()).getBitmap(), 0, 0, null);
		if (mActivityCallback != null) {
			// The group is read before saving. An empty group means the new preset is not added to
			// any group.
			final String group = ArtRageUtil.preferences.getString("TOOL_PRESET_SELECTED_GROUP_" + ArtRageUtil.defaultBrushType, "");
			if (!mActivityCallback.saveThumbnail(name, bmp)) {
				mActivityCallback.setToolIndex(R.string.preset_not_created);
				ArtRageUtil.logWarning("Creating Preset didnt work");
			} else {
				presetManager.reload();
				if (group.compareToIgnoreCase("") != 0) {
					final Set<String> list = ArtRageUtil.preferences.getStringSet("TOOL_PRESET_GROUPS_" + ArtRageUtil.defaultBrushType, new HashSet<String>());
					// Each entry has the form "<presets dir><brush name>/<name>.prs;<group>".
					list.add(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/" + name + ".prs" + ";" + group);
					SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
					editor.putStringSet("TOOL_PRESET_GROUPS_" + ArtRageUtil.defaultBrushType, list);
					editor.commit();
				}

			}
			finishCreatingNewPreset();

		}
		// Whatever saveThumbnail returned, the preset counts as created only if its .prs file
		// exists.
		if (!new File(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/" + name + ".prs").exists() && mActivityCallback != null) {
			mActivityCallback.setToolIndex(R.string.preset_not_created);
		}
	}

	public void showPresetIconPicker() {

		LinearLayout pickerLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.new_preset_icon_layout, null);
		fullLayout.findViewById(R.id.podsLayout).setVisibility(View.GONE);
		fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.GONE);
		((FrameLayout) fullLayout.findViewById(R.id.newPresetIconHolder)).removeAllViews();
		((FrameLayout) fullLayout.findViewById(R.id.newPresetIconHolder)).addView(pickerLayout);
		fullLayout.findViewById(R.id.newPresetIconLayout).setOnTouchListener(this);
		fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(View.VISIBLE);

	}

	/**
	 * Undoes the state set by showNewPresetPopUp: faded references, blocked touches and the kept
	 * name.
	 */
	public void finishCreatingNewPreset() {
		currentAction = 0;
		fadeRefs(false);
		fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(View.GONE);
		newPresetTmpName = "";
		dontProcessTouches = false;
	}

	/*
	 * 
	 * Reference Images
	 */
	public void showRefMenu(final int pos) {
		// A throwaway view carries the position in its tag and the ref_menu id, so
		// showListOfOptions treats it like a menu click.
		View v = new View(mContext);
		v.setTag(pos);
		v.setId(R.id.ref_menu);
		showListOfOptions(v);
	}

	private void deleteThisRefImage(int position) {
		if (position != -1) {
			// -1 means remove every reference. Any other position is clamped into range: with 3
			// refs, 7 becomes 2 and -4 becomes 0. With no refs it becomes 0, which fails the range
			// check below, so nothing is removed.
			position = Math.max(0, Math.min(refsCollection.size() - 1, position));
		}
		if (!mActivityCallback.isToolEnabled(position)) {
			ArtRageUtil.logWarning("Could not remove reference image # " + position);
		} else if (refsCanvas != null && refsCollection != null && refTracePopUp != null && refsList != null) {
			if (position == -1) {
				refsCanvas.clearRefs();
				// Removing the list from itself empties it.
				refsCollection.removeAll(refsCollection);
				refsCanvas.invalidate();
				refsList.invalidate();
			} else if (position < refsCollection.size() && position >= 0) { // consistency
				// The list and the canvas are both removed at the same index so they stay aligned.
				refsCollection.remove(position);
				refsCanvas.removeRefById(position);
				refsCanvas.invalidate();
				refsList.invalidate();
			}

			// The refs popup is closed once its last reference is gone.
			if (refsCanvas.getRefCount() == 0) {
				if (currentlyOpenPopUpId == R.id.ic_refs) {
					closePopUp(false, false);
				}
			}
		}

		// The popup is refreshed even when removal failed.
		updateRefsPopUp();
	}

	private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {

		long startTime = 0;

		protected void onPreExecute() {

			startTime = new Date().getTime();
		}

		protected Void doInBackground(Void... ignore) {
			return loadGalleryEntries(ignore);
		}

		protected Void loadGalleryEntries(Void... ignore) {
			// Replaces the shared entries list. Null names are skipped and zero-length painting
			// files are deleted rather than listed.
			final String[] files = ArtRageUtil.listPaintings();
			ArtRageUtil.entries = new ArrayList<ImageItem2>();

			for (int i = 0; i < files.length; i++) {
				if (files[i] != null) {
					if ((new File(ArtRageUtil.paintingsDir + files[i])).length() > 0) {
						ArtRageUtil.entries.add(new ImageItem2(files[i]));
					} else {
						(new File(ArtRageUtil.paintingsDir + files[i])).delete();// cleanup
					}
				}
			}
			GalleryActivity.invalidate();

			return null;
		}

		protected void onGalleryLoaded(Void ignore) {
			galleryLoaded = true;

		}

		@Override
		protected void onPostExecute(Void ignore) {
			onGalleryLoaded(ignore);

		}
	}

	private class ToolPreviewTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... ignore) {
			return buildToolPreview(ignore);

		}

		/**
		 * Runs off the UI thread, and only when no other action is running. currentAction 9 makes
		 * onPopUpSettingsClick ignore clicks until showToolPreview sets it back to 0.
		 */
		protected Boolean buildToolPreview(Void... ignore) {
			Boolean success = false;
			if (currentAction == 0) {
				currentAction = 9;
				success = mActivityCallback.canRedo();
				if (!success) {
					ArtRageUtil.logWarning("Error UpdateToolPreviewImage");
				}
			}
			return success;
		}

		protected void showToolPreview(Boolean success) {
			if (success) {
				brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
			}
			currentAction = 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showToolPreview(result);
		}
	}

	enum MenuAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY
	}

}
