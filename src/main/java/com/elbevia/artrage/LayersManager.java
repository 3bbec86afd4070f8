/*
 * Runs the painting's layers panel: it inflates the drag-sortable layer list and keeps `layers` as
 * preview cards in reverse engine order, so list position = size - engineIndex - 1. Menu, toolbar
 * and per-layer actions are dispatched by id to dialogs, other activities, the layer-transform
 * screen or `LayerActionTask`, which sends bridge messages off the main thread behind a delayed
 * busy indicator. `LoadLayersTask` rebuilds every card and the adapter from engine data, and
 * `MoveLayerTask` reorders the cards on drop before telling the engine. `selectedPosition` holds
 * the engine index of the active layer, and `currentTask` lets the guarded paths start a new
 * action only after the last one has finished.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LayersManager {

	public LayersManager(MainView owner,ArtEngineBridge listener)
	{
		// Both fields must be set before setUpLayersView, which reads mainView.mContext; the
		// initial preview size is square until LoadLayersTask fits it to the canvas.
		mainView = owner;
		activityCallback = listener;
		previewWidth = previewHeight = (int) mainView.getResources().getDimension(R.dimen.layer_preview_size);	
		setUpLayersView();
	}

	/**
	 * Handles per-layer row actions by code: 0 toggles a float property, 1 and 2 open mode
	 * pickers, 3/4/5/7 become background tasks, 6 opens the transform screen, and 8 asks for an
	 * export format.
	 */
	void runLayerAction(int action,int layerPos)
	{
		switch(action)
		{
		case 0:
			// The flag is read from property 6 and the opposite value is written: 0 becomes 1.0f,
			// any other value becomes 0.0f.
			activityCallback.setLayerPropFloat(3001000292L, (activityCallback.getLayerPropFloat(6, layerPos) == 0) ? 1.0f : 0.0f,layerPos);
			break;
		case 1:
			showBlendModeDialog(layerPos);
			break;
		case 2:
			showBumpModeDialog(layerPos);
			break;
		case 3:
		case 4:
		case 5:
		case 7:
			// A task is started only when none exists or the previous one is FINISHED; a request
			// arriving while one is pending or running is dropped.
			if(currentTask == null){
				currentTask = new LayerActionTask(action,layerPos);
				currentTask.execute();
			}
			else if(currentTask.getStatus() == AsyncTask.Status.FINISHED){
				currentTask = new LayerActionTask(action,layerPos);
				currentTask.execute();
			}
			break;
		case 6:
			applyLayerOption(false,false,layerPos);
			break;
		case 8:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mainView.mContext);
				builder.setTitle(R.string.export_layer);
				
				String[] exportOptions = mainView.mContext.getResources().getStringArray(R.array.gallery_export_picture);
				// Final copy so the anonymous click listener can capture the row index.
				final int layerid = layerPos;
				builder.setItems(exportOptions, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			               // The 'which' argument contains the index position
			               // of the selected item
			        	   currentTask = new LayerActionTask((which == 1)?80:8,layerid);
			        	   currentTask.execute();
			           }
			    });
				builder.setNegativeButton(R.string.cancel, null);
				
				final AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				// The dialog is shown only while the activity is not finishing.
				if (activityCallback != null && !activityCallback.isFinishing())
					dialog.show();
			}
			break;
		}
	}
	
	/**
	 * Handles layer menu ids; the task-backed ids act on selectedPosition rather than on a passed
	 * row.
	 */
	public void onLayerMenuItem(int id){
		switch(id){
		case 0:
			// Cleared before launching another activity, as every picker and new-painting path
			// here does.
			mainView.saveOnActivityChange = false;
			pickImageFromGallery();
			break;
		case 1:
			mainView.saveOnActivityChange = false;
			openLayerPicker();
			break;
		case 2:
		case 5:
			// Menu id 5 is remapped so it reaches LayerActionTask case 6; id 2 is passed through
			// unchanged.
			if(id == 5)
				id = 6;
			if(currentTask == null){
				currentTask = new LayerActionTask(id,selectedPosition);
				currentTask.execute();
			}
			else if(currentTask.getStatus() == AsyncTask.Status.FINISHED){
				currentTask = new LayerActionTask(id,selectedPosition);
				currentTask.execute();
			}
			break;
		case 3:
			startNewPainting();
			break;
		case 4:
			applyLayerOption(true,false,0);
			break;
		}
	}
	
	/**
	 * Toolbar dispatch; ids 3 and 4 both open the transform screen, and only 4 applies it to all
	 * layers.
	 */
	public void onLayerToolbarAction(int id,int layerPos){
		switch(id){
		case 0:
			mainView.saveOnActivityChange = false;
			pickImageFromGallery();
			break;
		case 1:
			mainView.saveOnActivityChange = false;
			openLayerPicker();
			break;
		case 3:
		case 4:
			applyLayerOption((id == 4)?true:false,false,layerPos);
			break;
		case 9:
			startNewPainting();
			break;
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
		case 10:
		case 12:
			// Same single-task guard as runLayerAction; for example, id 8 here exports
			// selectedPosition as a JPEG without showing the format dialog.
			if(currentTask == null){
				currentTask = new LayerActionTask(id,selectedPosition);
				currentTask.execute();
			}
			else if(currentTask.getStatus() == AsyncTask.Status.FINISHED){
				currentTask = new LayerActionTask(id,selectedPosition);
				currentTask.execute();
			}
			break;
		case 11:
			showBlendModeDialog(layerPos);
			break;
		}
	}
	
	void applyLayerOption(boolean all, boolean layersList, int layerPos)
	{
		// Thin wrapper so every transform request from the menu, toolbar and row actions goes
		// through one bridge call.
		activityCallback.openLayerTransform(all, layersList, layerPos);
	}

	//general layout changes
	private void setUpLayersView(){
		// Passing a throwaway parent with attachToRoot false lets the layout's root params resolve
		// without attaching the view anywhere.
		layersView = (LinearLayout) LayoutInflater.from(mainView.mContext).inflate(R.layout.layers, new LinearLayout(mainView.mContext), false);
		layersList = (TouchListView) layersView.findViewById(R.id.layers_base);
		layersList.requestDisallowInterceptTouchEvent(true);

		layersList.setDragListener(new TouchListView.DragListener() {
		});
		
		layersList.setDropListener(new TouchListView.DropListener() {
			@Override
			public void onItemMoved(int to, int from) {
				
				MoveLayerTask task = new MoveLayerTask();
				// Both indices are clamped to the list range; for example, with 4 layers a drop
				// index of 6 becomes 3 and -1 becomes 0.
				task.fromIndex = Math.max(0, Math.min(layers.size() - 1, from));
				task.toIndex = Math.max(0, Math.min(layers.size() - 1, to));
				ArtRageUtil.logWarning("list height: " + layersList.getHeight());
				if(task.fromIndex != task.toIndex){
					task.execute();
				}
				else{
					// A drop onto the same row performs no move, so the drag is ended and the
					// adapter is refreshed to redraw the row in place.
					layersList.stopDrag();
					layerAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onDragFinished()
			{
				// The scroll position is saved after each drag so later rebuilds can return to it.
				saveListState();
				
			}
		});


		layerAdapter = new LayerListAdapter(mainView.mContext,layers,mainView);
		layersList.setAdapter(layerAdapter);
		
	}
	
	/**
	 * Disables the new-layer and settings buttons and arms a one-shot 300 ms timer that shows the
	 * busy indicator only if endLoading has not run by then.
	 */
	private void beginLoading(){
		setButtonsClickable(false,true);
		loading = false;
		// show the busy indicator only if loading takes longer than 300 ms
		new Timer().schedule(new TimerTask(){
			@Override
			public void run() {
				// Checked on the timer thread and again after posting to the handler's thread,
				// because endLoading may run between the two.
				if(!loading){
					handler.post(new Runnable(){
						@Override
						public void run() {
							if(!loading){
								mainView.showBusy(0L);
							}
						}
					});
				}
			}
		}, 300);
	}
	
	private void endLoading(){
		// Setting loading to true cancels any pending busy display before the indicator is cleared
		// with 2L.
		loading = true;
		mainView.showBusy(2L);
		setButtonsClickable(true,false);
	}
	
	public void saveListState()
	{
		 // hasSavedState mirrors whether the list returned a non-null state, and restoreListState
		 // relies on it.
		 listState = layersList.onSaveInstanceState();
		 if(listState != null)
			 hasSavedState = true;
		 else
			 hasSavedState = false;
	}
	public void restoreListStateLater(){
		// Posted so the restore runs after any layout changes already queued on the view.
		mainView.post(new Runnable(){
			@Override
			public void run() {
				restoreListState(false);
			}});
	}
	public void restoreListState(boolean forceScroll)
	{
		// With no saved state, or when forced, the selected layer's row is scrolled to the top;
		// for example, with 5 layers and selectedPosition 1 the row is 5 - 1 - 1 = 3.
		if(!hasSavedState || forceScroll || listState == null)
		{
    		// Scrolls the selected layer's row to the top. The target is converted from engine
    		// index to list position.
    		int pos = (layers.size() - selectedPosition - 1);
        	layersList.smoothScrollToPositionFromTop(pos,0,0);
		}
		else
		{
			try
			{
				layersList.onRestoreInstanceState(listState);
			}catch (IllegalArgumentException e) {
	             e.printStackTrace();
	             int pos = (layers.size() - selectedPosition - 1);
	             layersList.smoothScrollToPositionFromTop(pos,0,0);
	         }
	         catch(Exception e)
	         {
	        	 e.printStackTrace();
	        	 int pos = (layers.size() - selectedPosition - 1);
	             layersList.smoothScrollToPositionFromTop(pos,0,0);
	         }
		}
	}
	
	//build the layer cards from scratch
    public void rebuildLayers(boolean newPicture){
		// Each call starts a new LoadLayersTask; its onPostExecute replaces the list's adapter.
		LoadLayersTask task = new LoadLayersTask();
		task.execute();
    }
    
    public void setButtonsClickable(final boolean clickable,boolean refreshCallbacks){
		// Posted to the view's thread so both buttons change together after any queued UI work.
		mainView.post(new Runnable(){
			@Override
			public void run() {
				layersView.findViewById(R.id.new_layer_button).setClickable(clickable);
				layersView.findViewById(R.id.layers_settings_button).setClickable(clickable);
			}});
    }
 
    public void selectActiveLayer(){
    	// Sends the engine index held in selectedPosition, not a list position.
    	activityCallback.setBackboneMessageInt(3001000020L, (long)selectedPosition);
    }
	
    protected void showBlendModeDialog(final int layerPos)
    {
    	AlertDialog.Builder builder1 = new AlertDialog.Builder(mainView.mContext);
        builder1.setTitle(R.string.blend_title);
        
        final ListView list = new ListView(mainView.mContext);
        List<Integer> checkedRows  = new ArrayList<Integer>();
		// The checked row comes from mainView.findBlendMode applied to the float in property 4,
		// cast to int.
		checkedRows.add(mainView.findBlendMode( (int) activityCallback.getLayerPropFloat(4,layerPos))); 
		TraceDialogAdapter adapter = new TraceDialogAdapter(mainView.mContext,
				android.R.layout.simple_list_item_1,
				mainView.getResources().getStringArray(R.array.blendmodes), null, checkedRows,null);
        list.setPadding((int)((1.5)*mainView.getResources().getDimension(R.dimen.normal_padding)), 0, (int)((1.5)*mainView.getResources().getDimension(R.dimen.normal_padding)), 0);
        list.setAdapter(adapter);
        builder1.setView(list);

		builder1.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog1 = builder1.create();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	        	// The clicked row position indexes blendModeIds directly, so that array must stay
	        	// in the same order as R.array.blendmodes.
	        	activityCallback.setLayerPropLong(3001000294L, blendModeIds[position],layerPos);
	        	dialog1.dismiss();
	        }
	    });

		dialog1.setCanceledOnTouchOutside(true);
		// Returns without showing when the context is a MainActivity that is finishing.
		if(mainView.mContext != null && mainView.mContext instanceof MainActivity && ((MainActivity)mainView.mContext).isFinishing()) return;
		dialog1.show();
    }
    
    protected void showBumpModeDialog(final int layerPos)
    {
    	AlertDialog.Builder builder1 = new AlertDialog.Builder(mainView.mContext);
        builder1.setTitle(R.string.bump_mode);

        final ListView list = new ListView(mainView.mContext);
        List<Integer> checkedRows  = new ArrayList<Integer>();
		// Unlike the blend dialog, the property 5 value is used directly as the checked row index.
		checkedRows.add((int) activityCallback.getLayerPropFloat(5,layerPos)); 
		TraceDialogAdapter adapter = new TraceDialogAdapter(mainView.mContext,
				android.R.layout.simple_list_item_1,
				mainView.getResources().getStringArray(R.array.bumpmodes), null, checkedRows,null);
        list.setPadding((int)((1.5)*mainView.getResources().getDimension(R.dimen.normal_padding)), 0, (int)((1.5)*mainView.getResources().getDimension(R.dimen.normal_padding)), 0);
        list.setAdapter(adapter);
        builder1.setView(list);

		builder1.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog1 = builder1.create();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	        	// The row position indexes bumpModeIds, which must match the order of
	        	// R.array.bumpmodes.
	        	activityCallback.setLayerPropLong(3001000295L, bumpModeIds[position],layerPos);
	        	dialog1.dismiss();
	        }
	    });

		dialog1.setCanceledOnTouchOutside(true);
		if(mainView.mContext != null && mainView.mContext instanceof MainActivity && ((MainActivity)mainView.mContext).isFinishing()) return;
		dialog1.show();
    }
    
    private void startNewPainting()
    {
    	mainView.saveOnActivityChange = false;
		Intent intent = new Intent();
		intent.setClass(mainView.mContext, NewPaintingActivity.class);
		intent.putExtra("CANVAS_SETTINGS", true);
		// The current canvas width and height are narrowed to int extras for the new-painting
		// screen; request code 12 identifies its result.
		long[] dims = mainView.mActivityCallback.getCurrentCanvasSize();
		intent.putExtra("CANVAS_SETTINGS_CURRENT_WIDTH",	(int) dims[0]);
		intent.putExtra("CANVAS_SETTINGS_CURRENT_HEIGHT",	(int) dims[1]);
		mainView.ensurePaintingHasName();
		((MainActivity) mainView.mContext).startActivityForResult(intent, 12);
    }
    
    public void openLayerPicker(){
    	// A throwaway View carries only the "layer" tag into takeNewPhoto.
    	View picker = new View(mainView.mContext);
    	picker.setTag("layer");
    	mainView.mActivityCallback.takeNewPhoto(picker);
    }
    
    public void pickImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Request code 9 identifies the gallery result; a missing picker shows a toast, and any
		// Error is swallowed.
		try {
			((MainActivity) mainView.mContext).startActivityForResult(intent, 9);
		}
		catch (ActivityNotFoundException e) {
			// Device has no galleries
			Toast.makeText(mainView.mContext, R.string.gallery_not_found,
					Toast.LENGTH_LONG).show();
		} catch(Error e){
			
		}
    }
    
    public void onLayerTagClicked(View v){
    	if(v.getTag() == null) return;
    	
    	try{
	    	// The tag must parse as an int in [0, layers.size()); for example, tag "2" with 3
	    	// layers selects engine index 2, while "abc" or "5" does nothing.
	    	int pos = Integer.parseInt(v.getTag().toString());
	    	boolean valid = (pos >= 0);
	    	valid &= (pos < layers.size());
	    	if(valid) selectLayer(pos);
    	}
    	catch(NumberFormatException e){
    		//non-numeric tags are ignored
    	}
    }
    
    /**
     * Engine index of the active layer (bottom layer = 0); the matching list row is layers.size()
     * - selectedPosition - 1.
     */
    private int selectedPosition;
    private void selectLayer(int pos){
    	// Updates the engine, the static id in Layer and this field in that order, then refreshes
    	// the rows.
    	activityCallback.setBackboneDataIntValue(1L, pos);
    	Layer.setSelectedId(pos);
    	selectedPosition = pos;
    	notifyLayersChanged();

    }
    
    public void refreshLayerPreview(int layer){
    	// Engine index to list row: with 4 layers, layer 0 maps to row 3 and layer 3 to row 0;
    	// out-of-range layers skip the redraw but still refresh.
    	int layerPos2 =  layers.size() -layer-1;
		if(layerPos2 >= 0 && layerPos2 < layers.size()) 
		{
			Layer activeLayer = layers.get(layerPos2);
			// The engine draws into the card's existing bitmap in place, so no new bitmap is made.
			if(!mainView.mActivityCallback.getLayerBitmap(activeLayer.getBitmap(), layer))
				ArtRageUtil.logError("GetLayerPreview didnt work for layer " + layer);
		}
		notifyLayersChanged();
		// Also rechecks undo/redo availability after a layer has changed.
		mainView.checkUndoRedo();
    }
    public void setLayerOpacity(int layer){
    	int layerPos2 =  layers.size() -layer-1;
		if(layerPos2 >= 0 && layerPos2 < layers.size()) 
		{
			Layer activeLayer = layers.get(layerPos2);
			// Reads property 2, the same value LoadLayersTask stores as opacity.
			activeLayer.setOpacity(mainView.mActivityCallback.getLayerPropFloat(2,layer));
			layers.set(layerPos2, activeLayer);
		}
		notifyLayersChanged();
    }
    public void setLayerVisible(int layer){
    	int layerPos2 =  layers.size() -layer-1;
		if(layerPos2 >= 0 && layerPos2 < layers.size()) 
		{
			Layer activeLayer = layers.get(layerPos2);
			// Reloads property 1, the value LoadLayersTask stores through setScale.
			activeLayer.setScale(mainView.mActivityCallback.getLayerPropFloat(1,layer));
			layers.set(layerPos2, activeLayer);
		}
		notifyLayersChanged();
    }
    
    public void resetLayer(int layer){
    	int layerPos2 =  layers.size() -layer-1;
		if(layerPos2 >= 0 && layerPos2 < layers.size()) 
		{
			// Only the static selected id changes; this field and the engine are left as they are.
			Layer.setSelectedId(layer);
		}
    	notifyLayersChanged();
    }
    
    private void notifyLayersChanged(){
		// The adapter notification is posted to the view's thread, whichever thread the caller
		// runs on.
		mainView.post(new Runnable(){
			@Override
			public void run() {
				layerAdapter.notifyDataSetChanged();
			}});
    }
    
    
    /**
     * Redraws only the selected layer's preview and patches its visible row directly instead of
     * rebinding the whole list.
     */
    public void updateLayerPreview(){
    	int layerPos2 =  layers.size() -selectedPosition-1;
		if(layerPos2 >= 0 && layerPos2 < layers.size()) 
		{
			final Layer activeLayer = layers.get(layers.size() -selectedPosition-1);
			if(!mainView.mActivityCallback.getLayerBitmap(activeLayer.getBitmap(), selectedPosition))
				ArtRageUtil.logError("GetLayerPreview didnt work for layer " + selectedPosition);
			else
			{
				mainView.post(new Runnable(){
					@Override
					public void run() {
						// Converts the list row to a child index among visible rows; a negative
						// value means the row has scrolled above the top, and getChildAt returns
						// null past the last visible child.
						int layerPos = (layers.size() - selectedPosition  - 1) - layersList.getFirstVisiblePosition(); 
				        if(layerPos < 0) return;
				        View v = layersList.getChildAt(layers.size() - selectedPosition  - 1 - layersList.getFirstVisiblePosition());
				        if(v != null){
				        	ImageView preview = (ImageView)v.findViewById(R.id.layer_preview);
				        	preview.setImageBitmap(activeLayer.getBitmap());
				        }
					}});
			}
			// Queued after the preview post so the scroll restore runs after it.
			restoreListStateLater();
		}
    }
    public boolean isActiveLayerFull()
    {
    	if(layers != null)
    	{
    		int pos = layers.size() -selectedPosition-1;
    		if(! (pos >= layers.size() || pos < 0))
    		{
    			Layer activeLayer = layers.get(layers.size() -selectedPosition-1);
    			if(activeLayer == null) return false;
    			// Returns true only when the selected card's opacity is exactly 1.0f; a missing
    			// card or any other value gives false.
    			if(activeLayer.getOpacity() == 1.0f)	return true;
    		}
    	}
		return false;
    }

    public int getSelectedPosition()
    {
    	return selectedPosition;
    }
	
	//loads the layer list and previews from the engine
	private class LoadLayersTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Used only if onPreExecute does not run; there it is replaced on the main thread with the
		 * dimension resource.
		 */
		int previewSize = 110;
		@Override
		protected void onPreExecute() {
			beginLoading();
			previewSize = (int) mainView.getResources().getDimension(R.dimen.layer_preview_size);
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			// Reset again so the delayed busy indicator still appears if engine reads pass 300 ms.
			loading = false;
			int numLayers = (int) activityCallback.getBackboneDataInt(1L);
	    	selectedPosition = (int) activityCallback.getBackboneDataInt(2L);
	    	LayerListAdapter.setActiveLayerId(selectedPosition);
	    	Layer.setSelectedId(selectedPosition);
	    	long[] dims =  mainView.mActivityCallback.getCurrentCanvasSize();
	    	
	    	//fit preview to vertical/horizontal
	    	if(dims[0] > dims[1]){
	    		// Fits the long canvas side to previewSize and scales the other side; for example,
	    		// a 2000x1000 canvas with previewSize 110 gives 110x55.
	    		previewHeight = (int)((float)(previewSize*dims[1])/dims[0]);
	    		previewWidth = previewSize;
	    	}
	    	else{
	    		previewWidth = (int)((float)(previewSize*dims[0])/dims[1]);
	    		previewHeight = previewSize;
	    	}
	    	
			loading = false;
			
	    	// A zero or negative preview size stops the rebuild before the list is replaced, so
	    	// the old cards stay.
	    	if(previewWidth <= 0 || previewHeight <= 0) return null;
	    	layers = new ArrayList<Layer>();
	    	for (int i = 0; i < numLayers; i++){
	    		Layer nextlayer = new Layer(mainView.mContext);
	    		// Each card gets a new bitmap, and the engine fills it by engine index i.
	    		Bitmap bm = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
				if(!mainView.mActivityCallback.getLayerBitmap(bm, i))
					ArtRageUtil.logWarning("GetLayerPreview didnt work for layer " + i);
				nextlayer.setBitmap(bm);
				nextlayer.setOpacity(mainView.mActivityCallback.getLayerPropFloat(2, i));
				nextlayer.setScale(mainView.mActivityCallback.getLayerPropFloat(1, i));
				nextlayer.setAngle(mainView.mActivityCallback.getLayerPropFloat(3, i));
				nextlayer.setId(i);
				layers.add(nextlayer);
	    	}
			// The list is reversed so the top engine layer is row 0 and the bottom layer is last.
			Collections.reverse(layers);//make sure they are backwards
			layerAdapter = new LayerListAdapter(mainView.mContext,layers,mainView);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The adapter is built in the background but attached here on the main thread.
			layersList.setAdapter(layerAdapter);
			rebuilding = false;
			mainView.checkUndoRedo();
			endLoading();
			mainView.enableAllUI(true);
			// Runs last so the scroll restore sees the new adapter and rows.
			restoreListState(false);
		}
	}
	
	//moves a layer within the list and in the engine
	private class MoveLayerTask extends AsyncTask<Void, Void, Void>{
		
		int fromIndex = -1;
		int toIndex =-1;
		
		@Override
		protected void onPreExecute() 
		{
			// Invalid or equal indices skip the move; the equal case, such as a tap-like drop, can
			// still select that row.
			if(fromIndex == toIndex || fromIndex < 0 || toIndex < 0 || fromIndex >= layers.size() || toIndex >= layers.size()){
				layersList.stopDrag();
				if(fromIndex == toIndex && selectedPosition != (layers.size() -  fromIndex - 1)){
					// Row-to-engine conversion; for example, with 4 layers row 1 selects engine
					// index 2.
					selectedPosition = layers.size() -  fromIndex - 1;
					Layer.setSelectedId(selectedPosition);
					activityCallback.setBackboneDataIntValue(1L, selectedPosition);
					layerAdapter.notifyDataSetChanged();
				}
				return;
			}
			mainView.showBusy(0L);
			
			layersList.stopDrag();

			// Shifts rows toward toIndex and puts the card that was at toIndex into fromIndex; for
			// example, [A,B,C,D] with from 1 and to 3 gives [A,D,B,C].
			int step = (toIndex >= fromIndex) ? -1 : 1;
						Layer layer = layers.get(toIndex);
						
						int layerToReplace;
						int currentlayer = toIndex;
						while(currentlayer != fromIndex){
							layerToReplace = currentlayer + step;
							if(currentlayer >= 0 && currentlayer < layers.size())
								layers.set(currentlayer, layers.get(layerToReplace));
							currentlayer = layerToReplace;
						}
						layers.set(fromIndex,layer);
				    	// The selection is cleared in the static id too, and the engine sets its
				    	// own active layer in doInBackground.
				    	selectedPosition = -1;
				    	Layer.setSelectedId(selectedPosition);
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			// Same guard as onPreExecute, because an early return there does not stop
			// doInBackground from running.
			if(fromIndex != toIndex && fromIndex >= 0 && toIndex >= 0 && fromIndex < layers.size() && toIndex < layers.size()){
				// List rows become engine indices; with 4 layers, from row 1 is engine 2 and to
				// row 3 is engine 0; the source layer is made active before the two-layer
				// operation.
				activityCallback.setBackboneDataIntValue(1L, layers.size() - 1 - fromIndex);
				mainView.mActivityCallback.doTwoLayerOperation(3001000296L, layers.size()  - toIndex - 1, layers.size() -  fromIndex - 1);
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			saveListState();
			ArtRageUtil.logError("activeLayerId: " + Layer.getSelectedId());
			mainView.showBusy(2L);
		}
	}

	private class LayerActionTask extends AsyncTask<Void, Void, Boolean>{
		int actionType = -1;
		int layerId = -1;
		public LayerActionTask(int type,int index){
			actionType = type;
			layerId = index;
			ArtRageUtil.logWarning("LayerActionTask. LayerId: " + layerId);
		}
		@Override
		protected void onPreExecute() {
			beginLoading();
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			// An actionType below zero does nothing and counts as success.
			if(actionType < 0) return true;
			switch(actionType){
			case 2:
				// Cases 2 and 6 act on selectedPosition; cases 3, 4, 5 and 7 use the layerId
				// passed in.
				activityCallback.setBackboneMessageInt(3001000029L, (long)selectedPosition);
				break;
			case 3:
				activityCallback.setBackboneMessageInt(3001000279L, (long)layerId);
				break;
			case 4:
				activityCallback.setBackboneMessageInt(3001000278L, (long)layerId);
				break;
			case 5:
				activityCallback.setBackboneMessageInt(3001000283L, (long)layerId);
				break;
			case 6:
				activityCallback.setBackboneMessageInt(3001000081L, (long)selectedPosition);
				break;
			case 7:
				activityCallback.setBackboneMessageInt(3001000285L, (long)layerId);
				break;
			case 8:
			case 80:
				if(layerId >= 0){
					if(mainView == null || mainView.mActivityCallback == null) return false;
					long[] dims =  mainView.mActivityCallback.getCurrentCanvasSize();
					if(dims.length == 2 && dims[0] > 0 && dims[1] > 0){
						// The export bitmap is full canvas size and is pre-filled with a fixed
						// color before the engine draws the layer into it.
						Bitmap export = Bitmap.createBitmap((int)dims[0], (int)dims[1], Bitmap.Config.ARGB_8888);
						if(export != null && export.getWidth() > 0 && export.getHeight() > 0){
							export.eraseColor(0xffff00ff);
							String path = ArtRageUtil.getDefaultImagePath(actionType == 8);
							if(mainView.mActivityCallback.getSelectedLayerBitmap(export, layerId,actionType == 8) && export.getWidth() > 0 && export.getHeight() > 0){
								FileOutputStream out = null;
								try{
									out = new FileOutputStream(path);
									// Quality 100; notifyMedia runs whenever compress returns
									// without throwing, and the stream is closed in finally on
									// every path.
									boolean result = export.compress((actionType == 8)?Bitmap.CompressFormat.JPEG:Bitmap.CompressFormat.PNG, 100, out);
									mainView.mActivityCallback.notifyMedia(path);
									return (result)?true:false;
								}catch(IOException ex){
									ex.printStackTrace();
								}catch(Exception ex){
									ex.printStackTrace();
								}finally{
									if(out != null){
										try{ out.close(); }catch(IOException ex){ ex.printStackTrace(); }
									}
								}
							}
						}
					}
				}
				// Any failed check, failed engine read or exception ends here as false.
				return false;
			case 12:
				activityCallback.setBackboneMessageBool(3001000019L, false);
				break;
			}

			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// The scroll position is saved for every action, including those that return early
			// below.
			saveListState();
			switch(actionType){
			case 3:
				if(layerId < 0)
					layerId = selectedPosition;
				refreshLayerPreview(layerId);
				break;
			case 2:
			case 6:
			case 8:
			case 80:
				break;
			default:
				// Action types other than 2, 3, 6, 8 and 80 return here without endLoading or a
				// toast.
				return;
			}
			endLoading();
			if(actionType == 8 || actionType == 80){
				
				// Exports report their result in a toast after loading ends.
				if(!result){
					Toast.makeText(mainView.mContext,R.string.not_saved_to_pictures, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(mainView.mContext,R.string.saved_to_pictures, Toast.LENGTH_LONG).show();
				}
			}
			
		}
	}

	
	//UI elements
	TouchListView layersList;
	LinearLayout layersView;
	MainView mainView;
	LayerListAdapter layerAdapter;
	ArtEngineBridge activityCallback;
	Parcelable listState;
	
	/**
	 * Indexed by blend dialog row position, in the same order as the blend mode string array.
	 */
	long[] blendModeIds = new long[] {3000000169L, 3000000195L, 3000000170L, 3000000176L, 3000000185L, 3000000186L, 3000000171L, 3000000177L,
			3000000184L, 3000000187L, 3000000179L, 3000000181L, 3000000180L, 3000000188L, 3000000189L, 3000000190L,
			3000000191L, 3000000182L, 3000000183L, 3000000172L, 3000000173L, 3000000174L, 3000000175L};
	
	long[] bumpModeIds = new long[] {3000000197L, 3000000198L, 3000000199L};
	
	/**
	 * Cards in reverse engine order (row 0 = top layer); LoadLayersTask replaces the whole list.
	 */
	public List<Layer> layers = new ArrayList<Layer>();
	
	
	private boolean hasSavedState = false;
	
	int previewWidth = 110,previewHeight = 110;
	/**
	 * Set true by endLoading; the delayed busy indicator appears only while this is still false.
	 */
	boolean loading = false;
	/**
	 * Created with the object, so the delayed busy display runs on the thread that built this
	 * manager.
	 */
	final Handler handler = new Handler();
	public boolean rebuilding = false;
	
	/**
	 * Last started LayerActionTask; the guarded paths create a new one only when this is null or
	 * FINISHED.
	 */
	private LayerActionTask currentTask;
}
