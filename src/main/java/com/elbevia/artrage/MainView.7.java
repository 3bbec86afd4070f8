package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lint check for HashMap keys being Integer is silenced for the whole class.
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements
		android.view.View.OnClickListener,
        android.view.View.OnTouchListener,
		SeekBarListener
{
	// --------------------------------------
	// Member variables
	// --------------------------------------   

	protected static List<ReferenceLayer> refsCollection = new ArrayList<ReferenceLayer>();
	
	// setup-related and state variables
	public Context mContext;
    public LinearLayout presetsPopUp;
    LinearLayout colourPopUp;
	PresetAdapter presetAdapter;
    protected ReferenceView refsCanvas;
	protected ActivityCallback mActivityCallback;

	
	// colour related
	protected float hue = 168;
	protected float saturation = 1.0f;
	protected float light = 1.0f;
	
	static SwatchAdapter swatchAdapter;

    LayersManager layersManager;
    PresetManager presetManager;
    TraceController tracingManager;

	protected final int[] blendModesMapping;

	// Activates a preset in the background
	class PresetLoadTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			showBusy(0);
			closePopUp(false, false);
		}

		@Override
		protected Boolean doInBackground(String... presetName)
		{
			// Only the first argument is read. Any extra names passed to execute() are ignored.
			return activateThisPreset(presetName[0]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Settings are re-read and the pop-up rebuilt on the UI thread once the preset has
			// been applied, whatever activateThisPreset returned.
			settingsManager.refreshSettings();
			updateSettingsPopUp();
			showBusy(2);
		}
	}

	// Rebuilds the list of gallery entries, deleting empty painting files
	private class GalleryLoadTask extends AsyncTask<Void, Void, Void>
	{
		long startTime = 0;

		@Override
		protected void onPreExecute()
		{
			startTime = new Date().getTime();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			String[] gallery_items = ArtRageUtil.listPaintings();
			// A fresh list replaces the old one, so entries from a previous scan never survive a
			// reload.
			ArtRageUtil.entries = new ArrayList<GalleryImage>();

			for (int count = 0; count < gallery_items.length; count++)
			{
				// Null names are skipped. Zero-length files are deleted rather than listed, so
				// they never become gallery entries.
				if (gallery_items[count] != null)
				{
					if (new File(ArtRageUtil.saveDir + gallery_items[count]).length() > 0)
						ArtRageUtil.entries.add(new GalleryImage(gallery_items[count]));
					else
						new File(ArtRageUtil.saveDir + gallery_items[count]).delete();
				}
			}

			GalleryActivity.invalidate();

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Set on the UI thread only after the whole scan has finished.
			galleryLoaded = true;
		}
	}

	enum MenuAction
	{
		SHARE,
		NEWPAINTING,
		BUYARTRAGE,
		NONE,
		IMAGETOPAINTING,
		OPENGALLERY
	}

    /**
     * Builds and shows the options dialog for whichever settings button was tapped, chosen by the
     * view's id. Every dialog is shown only while the activity is not finishing.
     */
    public void showListOfOptions(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        
	    switch(view.getId()) {
	    case R.id.layers_settings_button:
	    {
	    	builder.setTitle(R.string.layer_options);
	        
	        final ListView listView = new ListView(mContext);
	        List<Integer> disabledPositions = new ArrayList<Integer>();

	        // Item 2 is disabled while the canvas query 1 reports one or fewer.
	        if(mActivityCallback.queryCanvasLong(1L) <= 1)
	        {
	            disabledPositions.add(2);
	        }
	        List<Integer> checkedPositions = new ArrayList<Integer>();

	        if(mActivityCallback.queryCanvasFlag(7L, true))
	        {
	            checkedPositions.add(5);
	        }
	        listView.setPadding((int)(1.5 * getResources().getDimension(R.dimen.normal_padding)), 0, (int)(1.5 * getResources().getDimension(R.dimen.normal_padding)), 0);
	        
	        String[] optionsArray = getResources().getStringArray(R.array.all_layers_options_array);
	        listView.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, optionsArray, disabledPositions, checkedPositions, null));
	        builder.setView(listView);
	        builder.setNegativeButton(R.string.close, null);
	        
	        final AlertDialog dialog = builder.create();
	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            public void onItemClick(AdapterView<?> adapt, View view,
	                    int position, long id) {
	            	
	            	layersManager.handleLayersOption(position);
	            	
	                // Item 4 also closes the pop-up, after the layers manager has handled it.
	                if (position == 4)
	                {
	                    closePopUp(true, false);
	                }

	                if (dialog != null)
	                    dialog.dismiss();
	            }
	        });

	        dialog.setCanceledOnTouchOutside(true);

	        if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
	            dialog.show();
	            
	        break;
	    }

        case R.id.refs_settings_button: // refs options button
            builder.setTitle(R.string.refs_options);
            
            ArrayList<String> refsOptionsArray = new ArrayList<String>();
            
            // "New reference" is inserted at index 0, so every entry from refs_options_array moves
            // down one position. The switch below relies on that offset.
            refsOptionsArray.add(getResources().getString(R.string.new_reference));

            String[] optionsArray = getResources().getStringArray(R.array.refs_options_array);
            
            for(String optionAdd : optionsArray) {
            	refsOptionsArray.add(optionAdd);
            }
            
            List<Integer> disabledPositions = new ArrayList<Integer>();
            // With no reference images, the hide-all, show-all and delete-all items (1 to 3) are
            // disabled.
            if(refsCollection == null || refsCollection.size() == 0) {
                disabledPositions.add(1);
                disabledPositions.add(2);
                disabledPositions.add(3);
            }
            
            TraceDialogAdapter adapter = new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, refsOptionsArray.toArray(new String[0]), disabledPositions, null, null);
            final ListView listView = new ListView(mContext);
            listView.setAdapter(adapter);
            builder.setView(listView);
            
            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();
            
            dialog.setCanceledOnTouchOutside(true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapt, View view, int position, long id) {
                    switch(position) {
                    case 0: // Add Ref
                    	view.setTag("ref");
                        showNewRefTraceChoice(view);
                        break;
                    case 1: //hide all refs
                        refsCanvas.setAllRefsVisibility(false);
                        setAllRefsVisible(false);
                        refsCanvas.invalidate();
                        updateRefsPopUp();
                        break;
                    case 2: // show all refs
                        refsCanvas.setAllRefsVisibility(true);
                        setAllRefsVisible(true);
                        refsCanvas.invalidate();
                        updateRefsPopUp(); 
                        break;
                    case 3: // delete all refs
                    	// -1 is passed for "delete all", not a real index.
                    	deleteThisRefImage(-1);
                    	break;
                    default:
                        break;
                    }
                	
                    dialog.dismiss();
                }
            });
            
	        if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
	            dialog.show();

            break;

        case R.id.single_layer_settings: // open layer properties
        {
        	// The tag holds the layer id as text. -1 means no layer, and the dialog is not built.
        	String tag = view.getTag().toString();
        	int layerID = -1;
        	if(tag != null)
        		layerID = Integer.parseInt(tag);
        	
        	if(layerID == -1)
        		break;
        	
        	builder.setTitle(R.string.layer_options);
            
            final ListView singleLayerListView = new ListView(mContext);
            List<Integer> singleLayerDisabledOptions = new ArrayList<Integer>();

            String[] singleLayerOptionsArray = getResources().getStringArray(R.array.single_layer_options_array);
            
            // Option 5 is disabled for layer 0.
            if(layerID == 0)
                singleLayerDisabledOptions.add(5);

            if(mActivityCallback.queryLayerValue(9L, layerID) == 0)
            {
                singleLayerDisabledOptions.add(4);
            }
            if(mActivityCallback.queryLayerValue(8L, layerID) == 0)
            {
                singleLayerDisabledOptions.add(3);
            }
            
            List<Integer> singleLayerDisabledCheckedOptions = new ArrayList<Integer>();

	        // Option 0 shows as checked only when layer value 6 is exactly 1.0.
	        if(mActivityCallback.queryLayerValue(6L, layerID) == 1.0f)
	        {
	            singleLayerDisabledCheckedOptions.add(0);
	        }

            ArtRageUtil.logWarning("LayerID: " + layerID + ",  blend: " + (int)mActivityCallback.queryLayerValue(4L, layerID)
					+ ", bump: " + (int)mActivityCallback.queryLayerValue(5L, layerID));
            
            // Items 1 and 2 are replaced with labels showing the layer's current blend and bump
            // modes. The blend value goes through findBlendMode to become an array index. The bump
            // value is used as an index directly.
            singleLayerOptionsArray[1] =  getResources().getString(R.string.blend_title) + " " + getResources().getStringArray(R.array.blendmodes)[findBlendMode((int)mActivityCallback.queryLayerValue(4L, layerID))];
            singleLayerOptionsArray[2] =  getResources().getString(R.string.bump_mode) + ": " + getResources().getStringArray(R.array.bumpmodes)[(int)mActivityCallback.queryLayerValue(5L, layerID)];

            singleLayerListView.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1,
				    singleLayerOptionsArray, singleLayerDisabledOptions, singleLayerDisabledCheckedOptions, null));


			LayoutInflater layInfl = LayoutInflater.from(mContext);
	        LinearLayout singleLayerView = (LinearLayout) layInfl.inflate(R.layout.single_layer_popup, new LinearLayout(mContext), false);
	        singleLayerView.setOrientation(LinearLayout.VERTICAL);
	        
	        LinearLayout singleLayerOptionList = (LinearLayout) singleLayerView.findViewById(R.id.single_layer_options_list);

			if (singleLayerOptionList != null)
			    singleLayerOptionList.addView(singleLayerListView);

			CustomSeekBar opacitySeekBar = (CustomSeekBar) singleLayerView.findViewById(R.id.single_layer_opacity_bar);

			if (opacitySeekBar != null)
			    opacitySeekBar.setTag(view.getTag());
			    
			// Opacity is 0..1 in the engine and 0..100 on the seek bar. For example, 0.75 shows as
			// 75.
			opacitySeekBar.setProgress((int)(mActivityCallback.queryLayerValue(1L, layerID)*100));
			// A final copy is needed so the anonymous listeners below can read the layer id.
			final int capturedLayerId = layerID;

			opacitySeekBar.setOnSeekBarChangeListener(new SeekBarListener()
			{
				@Override
				public void onProgressChanged(CustomSeekBar sb, int p, boolean f)
				{
				}

				@Override
				public void onStartTrackingTouch(CustomSeekBar sb) {}

				// The new opacity is sent once, when the drag ends, not on every progress change.
				// A progress of 40 is sent as 0.4.
				@Override
				public void onStopTrackingTouch(CustomSeekBar sb)
				{
				    mActivityCallback.handleCanvasMessage(3001000289L, sb.getProgress() / 100.0f, capturedLayerId);
				}
			});
			
            builder.setView(singleLayerView);
            
            builder.setNegativeButton(R.string.close, null);

            final AlertDialog singleLayerDialog = builder.create();
            singleLayerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapt, View view,
                        int position, long id) {
                	layersManager.handleLayerOption(position, capturedLayerId);
                	
                    // Item 6 also closes the pop-up after the layer option has been handled.
                    if (position == 6)
                    {
                        closePopUp(true, false);
                    }
                    
                    if (singleLayerDialog != null)
                    	singleLayerDialog.dismiss();
                }
            });
            
            singleLayerDialog.setCanceledOnTouchOutside(true);

	        if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
	            singleLayerDialog.show();

            break;
        	
        }
        
        case R.id.presets_menu: // presets options

            builder.setTitle(R.string.preset_options);
        	
            final ListView presetListView = new ListView(mContext);
            disabledPositions = new ArrayList<Integer>();
            
            // Item 1, which enters preset selection mode, is disabled when there are no presets.
            if (presetManager.presets.size() < 1)
                disabledPositions.add(1);
            presetListView.setPadding((int)(1.5 * getResources().getDimension(R.dimen.normal_padding)), 0, (int)(1.5 * getResources().getDimension(R.dimen.normal_padding)), 0);
            presetListView.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1,
				    getResources().getStringArray(R.array.preset_options_array), disabledPositions, null, null));

            builder.setView(presetListView);

            builder.setNegativeButton(R.string.cancel, null);
            final AlertDialog presetDialog = builder.create();

            presetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapt, View view,
                        int position, long id) {
                	// The dialog is dismissed before acting, so selection mode starts with it
                	// already gone.
                	presetDialog.dismiss();
                	if(position == 1)
                		setPresetSeletionMode(true, true);
                	else if(position == 0) {
	                    presetManager.unhideCurrentPresets();
                	}
                }
            });
            presetDialog.setCanceledOnTouchOutside(true);
            
            if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
                presetDialog.show();
            
            break;
	    
	    case R.id.trace_settings: // tracing options
	    	tracingManager.showTracingOptions();
	    	break;
	    	
        case R.id.ref_menu: // single reference image options
            builder.setTitle(R.string.refs_options);
            
            String[] refItemOptionsArray = getResources().getStringArray(R.array.single_ref_options_array);
            // -1 is kept if the tag is not a number. In that case the visibility label is left
            // unchanged.
            int ref = -1;
            
            try {
            	ref = Integer.parseInt(view.getTag().toString());
            } catch (NumberFormatException e) {}
            
            // Item 1 reads "show" instead of its default label when this reference is currently
            // hidden.
            if(ref >= 0 && !refsCanvas.isRefVisible(ref))
            	refItemOptionsArray[1] = getResources().getString(R.string.show_ref);
            
            builder.setItems(refItemOptionsArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                    if(view.getTag() == null)
                        return;
                    
                    int index = 0;
                    
                    // The tag is read again at click time. A tag that is not a number falls back
                    // to index 0.
                    try {
                        index = Integer.parseInt(view.getTag().toString());
                    } catch (NumberFormatException e) {}

                    switch(choice) {
                    case 0: // Fit To Screen
                    	refsCanvas.fitRefToScreen(index);
                    	refsCanvas.invalidate();
                    	setRefsListHeight();
                    	break;
                        
                    case 1: // Show/Hide current image
                        toogleRefVisibility(index);
                        refsCanvas.invalidate();
                        updateRefsPopUp();
                        break;
                        
                    case 2: // Delete current image
                    	deleteThisRefImage(index);
                    	
                        break;
                        
                    case 3: // Switch to Tracing Mode
                    	// The index is bounds-checked here before refsCollection.get is called.
                    	if(index < 0 || index >= refsCollection.size()) //sanity check
                    		return;
                    	
                        if(!mActivityCallback.handleBitmapMessage(0L, refsCollection.get(index).getPreview()))
                        	ArtRageUtil.logWarning("Could not convert reference image #" + index + " to tracing image");
                        else
                        	tracingManager.resetTraceImage();
                        
                        break;
                    }
                }
            });
            AlertDialog refItemDialog = builder.create();
            
            refItemDialog.setCanceledOnTouchOutside(true);
            
            if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
                refItemDialog.show();
            
            break;
            
        case R.id.swatch_settings_button: // Swatch options dialog
        	
        	// The dialog only appears when at least one swatch exists.
        	if(swatchAdapter.swatches.size() > 0) {
        	
                builder.setTitle(R.string.swatch_options);
                
	            final ListView swatchListView = new ListView(mContext);
	            
	            List<Integer> checkedPositions = new ArrayList<Integer>();
	            
	            // The stored sort setting is one higher than its list position, and -1 means none.
	            // A stored 3 checks item 2.
	            int swatchSortSetting = ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SORT", -1);
	            
	            if(swatchSortSetting > -1)
	            	checkedPositions.add(swatchSortSetting - 1);

	            swatchListView.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1,
						getResources().getStringArray(R.array.swatch_options_array), null, checkedPositions, null));
	
	            builder.setView(swatchListView);
	
	            builder.setNegativeButton(R.string.cancel, null);
                final AlertDialog swatchDialog = builder.create();
                
                swatchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	                public void onItemClick(AdapterView<?> adapt, View view, int position, long id) {
	                	swatchDialog.dismiss();
	                	// Items 6 and 7 delete all swatches and enter selection mode. Any other
	                	// item sorts, using position + 1 so that it matches the stored setting
	                	// (item 0 sorts with 1).
	                	if(position == 7)
	                		setSwatchSelectionMode(true, true);
	                	else if(position == 6)
	                		swatchAdapter.deleteAllSwatches();
	                	else 
	                		swatchAdapter.sortSwatches(position + 1);
	                }
	            });
		            
	            swatchDialog.setCanceledOnTouchOutside(true);

	            if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
	                swatchDialog.show();
        	}
            
            break;
        }
    }

	/**
	 * Maps an engine blend mode to its index in blendModesMapping, scanning from the end so the
	 * last matching index wins. An unknown mode, or an empty mapping, gives 0. With {0, 3, 5},
	 * mode 5 gives 2 and mode 9 gives 0.
	 */
	protected int findBlendMode(long mode)
	{
		int i = blendModesMapping.length - 1;

		while (i >= 0)
		{
			if (blendModesMapping[i] == mode)
				break;

			i--;
		}

		return Math.max(0, Math.min(blendModesMapping.length - 1, i));
	}

    /**
     * Switches the swatch panel between its normal buttons and the selection-mode bar. OK always
     * starts disabled. clearSelected discards the previous selection.
     */
    void setSwatchSelectionMode(boolean isInSelectionMode, boolean clearSelected) {
    	if(swatchAdapter != null) {
    		if(clearSelected)
    			swatchAdapter.selectedSwatches = new ArrayList<Integer>();
    		
    		swatchAdapter.selectionMode = isInSelectionMode;
            colourPopUp.findViewById(R.id.swatch_buttons).setVisibility(isInSelectionMode ? View.GONE : View.VISIBLE);
            colourPopUp.findViewById(R.id.swatch_selection_mode).setVisibility(isInSelectionMode ? View.VISIBLE : View.GONE);
            colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);	
    		swatchAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Same as setSwatchSelectionMode, but for the presets pop-up.
     */
    private void setPresetSeletionMode(boolean isInSelectionMode, boolean clearSelected) {
    	if(presetAdapter != null) {
    		if(clearSelected)
    			presetAdapter.selectedPositions = new ArrayList<Integer>();
    		
    		presetAdapter.selectionMode = isInSelectionMode;
    		presetsPopUp.findViewById(R.id.preset_buttons_layout).setVisibility(isInSelectionMode ? View.GONE : View.VISIBLE);
    		presetsPopUp.findViewById(R.id.preset_selection_mode).setVisibility(isInSelectionMode ? View.VISIBLE : View.GONE);
    		presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(false);
    		presetAdapter.notifyDataSetChanged();
    	}
    }
    
    private void setAllRefsVisible(boolean visible) {
    	for(int i = 0; i < refsCollection.size(); i++) {
    		if(i >= 0 && i < refsCollection.size()) {
		    	ReferenceLayer ref = refsCollection.get(i);
		    	ref.setOpacity(0.0f);
    		}
    	}
    }
    
	private void addGlobalSwatchToBundle() {
		// Hue is in degrees and saturation and value are in 0..1, as Color.HSVToColor expects. The
		// defaults 168, 1, 1 give a fully saturated, full-brightness colour.
		float[] colour = {hue, saturation, light};
		
		((MainActivity)getContext()).addGlobalSwatch(Color.HSVToColor(colour));
	}

    private void cancelSampling() {
        hideColourPreview();
    }
    
    /**
     * Sharing needs an up-to-date file in saveDir. If the project is dirty or the file is missing,
     * the user is asked to save first, and the save is run with MenuAction.SHARE.
     */
    private void askForSaveThenSharePainting(final int type, boolean fromGallery) {
    	File checkFile = new File(ArtRageUtil.saveDir + ArtRageUtil.currentName);
        if(isProjectDirty() || !checkFile.exists()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(getResources().getStringArray(R.array.gallery_export_share)[0]);
            dialog.setMessage(R.string.save_painting_message);

            final String filePath = ArtRageUtil.paintingsDir + ArtRageUtil.currentName;

            dialog.setPositiveButton(R.string.save_painting, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                	doSavePaintingTask(MenuAction.SHARE, ArtRageUtil.currentName, "", true);
                }
            });
            
            dialog.setNegativeButton(R.string.cancel, null);
            
            AlertDialog saveDialog = dialog.create();
            
            if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
                saveDialog.show();
            
            saveDialog.setCanceledOnTouchOutside(true);
        }
        else {
	    	sharePainting(type, fromGallery);
        }
    }
    
    /**
     * Type 0 asks the user where to export, then calls itself again with 1 (pictures) or 2 (share
     * file). Any other type does nothing.
     */
    private void sharePainting(int type, boolean toGallery) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.share); 

		switch(type) {
		case 0: //get options
	        builder.setTitle(R.string.share);
	        builder.setItems(getResources().getStringArray(R.array.gallery_export), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int choice) {
	                switch(choice) {
	                case 0:
	                    sharePainting(1, true);
	                    break;
	                case 1:
	                    sharePainting(2, true);
	                    break;
	                }
	            }
	        });
	        builder.setNegativeButton(R.string.cancel, null);
            AlertDialog askTypeDialog = builder.create();

            if(mActivityCallback != null && !mActivityCallback.isActivityFinishing())
                askTypeDialog.show();
            
            askTypeDialog.setCanceledOnTouchOutside(true);
			break;
		case 1: // save to pictures
			shareToPictures(0);
			break;
		case 2: // share file
			shareFile(1);
			break;
		default:
			break;
		}
	}

	// fileType 0 saves a JPEG on a white background, anything else a PNG
	private void shareToPictures(int fileType) {
		String fileName = ArtRageUtil.currentName;
		String filePath = ArtRageUtil.saveDir + ArtRageUtil.currentName;
		
		File toCopy = new File(filePath);
		
		if(!toCopy.exists())
			return;
		
		boolean saved = false;
		
		try {
			// save to pictures
            Bitmap bmp = null;
			long[] canvasDims = mActivityCallback.getCanvasDimensions();
			// Both canvas dimensions must be positive before a bitmap is created. Otherwise
			// nothing is written and the failure toast is shown.
			if (canvasDims[0] > 0 && canvasDims[1] > 0)
            {
				bmp = Bitmap.createBitmap((int)canvasDims[0], (int)canvasDims[1], Bitmap.Config.ARGB_8888);
				
				mActivityCallback.loadPaintingToBitmap(bmp, filePath, -1, -1);
				// JPEG has no alpha channel, so the painting is first drawn over an opaque white
				// bitmap. This way transparent areas come out white.
				if(fileType == 0) {
					Bitmap bgBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
					bgBmp.eraseColor(Color.WHITE);
					
					Bitmap combined = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
					Canvas canvas = new Canvas(combined);
	
					canvas.drawBitmap(bgBmp, new Matrix(), null);
					canvas.drawBitmap(bmp, new Matrix(), null);
					
					bmp = combined;
				}
				
		        if(bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
		
					String galleryFilePath = ArtRageUtil.getPicturesFilePath(fileName, fileType == 0);
					
					FileOutputStream f = new FileOutputStream(galleryFilePath);
					// Quality 90 only affects JPEG. PNG output is lossless, and the value is
					// ignored there.
					bmp.compress(fileType == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, f); // 90% quality
					if(mActivityCallback != null)
						mActivityCallback.notifyPictureSaved(galleryFilePath);
				
					f.close();
					
					// Success is reported only if the output file exists after the write.
					if(new File(galleryFilePath).exists()) {
						saved = true;
					}
		        }
		
			} else saved = false;
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if(!saved)
			Toast.makeText(mContext, R.string.not_saved_to_pictures, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(mContext, R.string.saved_to_pictures, Toast.LENGTH_LONG).show();
	}

}
