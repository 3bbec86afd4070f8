package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener{

	
	
	public Context mContext;
	protected FrameLayout fullLayout;

	protected ArtEngineBridge mActivityCallback;
	

	ScrollView menuPopUp;
	ToolSettingsPanel settingsManager;
	LayersManager layersManager;
	
	protected LinearLayout refTracePopUp;
	private LinearLayout popup_body;
	private FrameLayout popup_container;
	private LinearLayout popup_container_wrap;
	
	private Timer busyTimerDelayed;
	private boolean cancelBusyTimer;
	protected boolean initiated;

	Animation.AnimationListener openPopUpListener;



	
	/**
	 * Shows busy and closes the popup on the UI thread, activates the preset in the background,
	 * then refreshes the preview and settings and clears busy back on the UI thread.
	 */
	class PresetLoadTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			showBusy(0);
			closePopUp(false, false);
		}
	    @Override
		protected Boolean doInBackground(String... params) {
	    	return activateThisPreset(params[0]);
	    }
		
		 protected void onPostExecute(Boolean values) {
			 onPresetActivated(values);
		 }
		 
	 protected void onPresetActivated(Boolean result) {
		settingsManager.updatePresetPreview();
		updateSettingsPopUp();
		// Pairs with showBusy(0) in onPreExecute.
		showBusy(2);
     }
	}

	
	private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {
		long startTime = 0;
		
		@Override
		protected void onPreExecute() {
			startTime =  new Date().getTime();
		}
	    @Override
		protected Void doInBackground(Void... params) {
	    	return loadGalleryItems(params);
	    }
		
		 protected void onPostExecute(Void values) {
			 onGalleryLoaded(values);
		 }
		 
	 protected void onGalleryLoaded(Void result) {
		 // Set on the UI thread only after the whole list has been rebuilt.
		 galleryLoaded = true;
     }

		
	 protected Void loadGalleryItems (Void... params) {
		 
		 String[] PaintingFiles = PaintingStorage.listPaintings();
		 // The list is replaced, not cleared, before it is refilled. Null file names are skipped.
		 PaintingStorage.entries = new ArrayList<GalleryImage>();
			for (int i = 0; i < PaintingFiles.length; i++)
			{
				if (PaintingFiles[i] != null) {
					// Empty painting files are removed instead of listed
					if ((new File(PaintingStorage.saveDir + PaintingFiles[i])).length() > 0 ) 
						PaintingStorage.entries.add(new GalleryImage(PaintingFiles[i]));
					else {
						(new File(PaintingStorage.saveDir + PaintingFiles[i])).delete();
					}
				}
			}
			GalleryActivity.invalidate();
			return null;
	 }
	}
	
	enum MenuAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY
	}
	
	
	private void savePaintingAs(String useThisName)
	{
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(R.string.save_painting_as);
		LayoutInflater li = LayoutInflater.from(mContext);
		LinearLayout savePaintingDialog =(LinearLayout) li.inflate(R.layout.painting_name_check, new LinearLayout(mContext),false);
		
		final EditText paintingName = (EditText) savePaintingDialog.findViewById(R.id.paintingNameCheck);
		paintingName.setSelectAllOnFocus(true);
		paintingName.setFilters(new InputFilter[] {
				 new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title)),MainActivity.filenameFilter
			     });
			
		 String currentNameWithoutExtension = "";
		 int i;
		 // currentName must be at least four characters long here, or substring throws.
		 if (PaintingStorage.currentName.substring(PaintingStorage.currentName.length()-4, PaintingStorage.currentName.length()).compareTo(".ptg") == 0 )
	    	currentNameWithoutExtension = PaintingStorage.currentName.substring(0, PaintingStorage.currentName.length()-4);
		else
			currentNameWithoutExtension = PaintingStorage.currentName;
		 
		 // Find where the trailing digits of the name start
		 int[] digit = new int[currentNameWithoutExtension.length()]; 
		 boolean endsWithDigit = false;
		 for(i=currentNameWithoutExtension.length()-1; i>=0; i--)
		 {				
			digit[i] = currentNameWithoutExtension.charAt(i); 
			
			// Scanning from the end, the loop stops at the first character outside the ASCII digit
			// range '0' to '9'.
			if((digit[i] < 48) || (digit[i] > 57))
				break;

		}
		 
		 // When the loop ran to the start or stopped on the last character, i equals length-1 only
		 // in the second case, so endsWithDigit is true only when at least one trailing digit was
		 // found. An empty name gives i = -1, which also equals length-1, so it counts as not
		 // ending in a digit.
		 if (i != currentNameWithoutExtension.length()-1)
				 endsWithDigit = true;
		 String fileNameSoFar = "";
		 String newName = "";
		 // For "Sunset12", i stops on 't', the prefix is "Sunset" and the suggestion is
		 // "Sunset13", or "Sunset14" if "Sunset13.ptg" exists. "Sunset007" gives "Sunset8",
		 // because parsing drops the leading zeros. An all-digit name "123" gives the prefix ""
		 // and the suggestion "124".
		 if (endsWithDigit) {
				 // Suggest the next free number after the current one
				 fileNameSoFar = currentNameWithoutExtension.substring(0, i+1);
				 try {
				 newName = currentNameWithoutExtension.substring(i+1, currentNameWithoutExtension.length());
					 int num = Integer.parseInt(newName)+1;
					 
					 // Names that already exist are skipped one number at a time, so the
					 // suggestion is the first free number above the current one.
					 while ((new File(PaintingStorage.saveDir+fileNameSoFar + Integer.toString(num) + ".ptg")).exists()) {
						 num++;}
					 
					newName = fileNameSoFar + Integer.toString(num);
				}
				 catch (NumberFormatException e) {
					 PaintingStorage.logWarning("Couldnt convert number here");
						newName = currentNameWithoutExtension+"_001";	
				}
		 }
			else {

				newName = currentNameWithoutExtension+"_001";			 
			}
		 
		 paintingName.setText(useThisName.compareTo("")==0 ? newName : useThisName);
		 paintingName.setGravity(Gravity.CENTER);
		 
		 alert.setView(savePaintingDialog);

		 alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {
			 String finalName = paintingName.getText().toString().trim();

			 // Cut the name down until it fits the byte limit of a title
			 boolean noGood = finalName.getBytes().length > getResources().getInteger(R.integer.max_length_title);
			 
			 while (noGood) {
				 finalName = finalName.substring(0, finalName.length()-2);
				 if (finalName.getBytes().length <= getResources().getInteger(R.integer.max_length_title))
					 noGood = false;
			 }
			 
			 String fileName = finalName+".ptg";
			 // An existing file or an empty trimmed name both lead to the rename-or-overwrite
			 // choice instead of saving directly.
			 boolean rename = ((new File(PaintingStorage.saveDir+"/"+paintingName.getText().toString()+".ptg").exists())||(finalName.compareTo("")==0));
			 if (rename)
			 {
				 final String checkedName = finalName;
				
				 AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				 alert.setTitle(R.string.save_painting_as);
				 alert.setMessage(R.string.duplicate_item_message);
				 alert.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 // Reopens this dialog with the trimmed name prefilled, because a
						 // non-empty argument replaces the suggested name.
						 savePaintingAs(checkedName);
					 }
				 });
				 alert.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 if (fileName.compareTo("")!=0)
						 {
							 SharedPreferences.Editor editor = PaintingStorage.preferences.edit();
							 editor.putBoolean("FIRST_TIME_SAVE_DONE", true);
							 // commit writes the flag synchronously, before the save starts.
							 editor.commit();
							 PaintingStorage.logWarning("do save painting: "+ checkedName);
							 savePainting1(checkedName);
							 }
					 }
				 });
				AlertDialog dialog1 = alert.create();
				dialog1.setCanceledOnTouchOutside(true);
				// Like every dialog in this class, it is shown only when a callback exists and is
				// not locked.
				if (mActivityCallback != null)
					if (!mActivityCallback.isLocked())
						dialog1.show();
			 }
			 else {
					savePainting1(fileName);
        	}
		 }
		 });
		 
		 
			 
		 alert.setNegativeButton(R.string.cancel, null);
		 final AlertDialog foo = alert.create();
		 paintingName.setOnKeyListener(new OnKeyListener() {
	          public boolean onKey(View v, int keyCode, KeyEvent event) {
					String finalName = paintingName.getText().toString().trim();
					PaintingStorage.logWarning("String char length: " + finalName.getBytes().length);
					PaintingStorage.logWarning("String String length: " + finalName.length());
				  
	        	  if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                  (keyCode == KeyEvent.KEYCODE_ENTER))
	                {
	                	InputMethodManager imm =  (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	        		 // Enter hides the keyboard and then acts exactly like pressing OK, so both
	        		 // paths run the same checks.
	        		 foo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	        		 return(true);
	                }
	                return false;
	               }
	              });
		 foo.setCanceledOnTouchOutside(true);
		 if (mActivityCallback != null) {
				if (!mActivityCallback.isLocked())
					foo.show();
			 }
		 ((AlertDialog)foo).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 

		 
		 closePopUp(false, false);
	
	}

	private void savePainting1(String fileName) {
		// An empty name is replaced by a generated untitled name, so the save task never receives
		// "".
		fileName = (fileName.compareTo("")==0) ? PaintingStorage.createUntitledName(mContext) : fileName;
		doSavePaintingTask(MenuAction.NONE, fileName, "", true);
	}
	
	private void showBasicMenu() {
		final Dialog basicMenu = new Dialog(mContext,android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		basicMenu.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		basicMenu.setCanceledOnTouchOutside(true);
		basicMenu.setContentView(R.layout.system_popup_basic);
		basicMenu.findViewById(R.id.system_popup_basic_background).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				basicMenu.dismiss();
							
			}
		});		
		basicMenu.findViewById(R.id.ic_save_painting).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.ic_new_painting).setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				basicMenu.dismiss();
				askForSaveThenNewBasicPainting();
			}
		});		
		basicMenu.findViewById(R.id.ic_gallery).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.ic_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.ic_upgrade_info).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.ic_help).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.system_popup_basic_background).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				basicMenu.dismiss();		
			}
		});
		if (mActivityCallback != null) {
			if (!mActivityCallback.isLocked())
				basicMenu.show();
		}
	}
	
	
	protected void askForSaveThenNewBasicPainting() {
		if (isProjectDirty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
	        builder.setItems(getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            
	               if (item == 0)
	            	   doSavePaintingTask(MenuAction.NEWPAINTING, "", "", true);
	               else if (item == 1) {
	            	   newBasicPainting();}
            }
		});
			
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = builder.create();
			if (mActivityCallback != null) {
				if (!mActivityCallback.isLocked())
					alertDialog.show();
			}
			alertDialog.setCanceledOnTouchOutside(true);
		
		}	
		else
			newBasicPainting();
	}

	protected void handleNewIntent(final String data) {
		if (isProjectDirty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
	        builder.setItems(getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	// Only the first item saves the current painting first
	            	doSavePaintingTask(MenuAction.IMAGETOPAINTING, "", data, item == 0);
            }
		});
			
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = builder.create();
			if (mActivityCallback != null) {
				if (!mActivityCallback.isLocked())
					alertDialog.show();
			}
			alertDialog.setCanceledOnTouchOutside(true);
		
		}	
		else {
			mActivityCallback.openFile(data);
		}
	}

	protected void newBasicPainting() 	{
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(R.string.new_painting);
		LayoutInflater li = LayoutInflater.from(mContext);
		LinearLayout newPaintingDetailsCheck =(LinearLayout) li.inflate(R.layout.painting_name_check, new LinearLayout(mContext),false);
		final ImageView checkUnique = (ImageView) newPaintingDetailsCheck.findViewById(R.id.checkUnique);
		
		final EditText paintingName = (EditText) newPaintingDetailsCheck.findViewById(R.id.paintingNameCheck);
		paintingName.setText(R.string.untitled);
		alert.setView(newPaintingDetailsCheck);
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        float[] initColor = {60.0f, 0.019607844f, 1.0f}; 
				  
				  String path = PaintingStorage.saveDir;
					    File file = new File(path);
					    
					    if (!file.exists()) {
							file.mkdir();
						}
					 
					    int i = 1;
					    // Tries the untitled name without a number first, then appends 1, 2 and so
					    // on until no such .ptg file exists.
					    File newFile = new File(path+(String)mContext.getText(R.string.untitled)+".ptg");
					    while (newFile.exists()) {
					    	newFile = new File(path+(String)mContext.getText(R.string.untitled)+i+".ptg");
					    	i++;
					    }
					   
					    String shortFileName = newFile.getName().substring(0, newFile.getName().length() - 4);
	
					 	Point size = new Point();
					 	
							size = getDisplaySize();
						// Limit the longer side of the canvas to 1024 pixels
						if (size.x > 1024 || size.y > 1024) {
							float ratio = (float) 1024 / (float) Math.max(size.x, size.y);
							size.x *= ratio;
							size.y *= ratio;
						}
						 createNewPainting(shortFileName, size.x, size.y, initColor, 
								 5,Color.WHITE, 0.5f, 0.0f, 0.5f, 1.0f, false); 
						 	afterNewPainting(false,shortFileName);
			}
		});
		
		checkUnique.setVisibility(View.INVISIBLE);
		final AlertDialog foo = alert.create();
		paintingName.setFilters(new InputFilter[] {
				MainActivity.filenameFilter
		     });
		paintingName.addTextChangedListener(new TextWatcher(){
			

			 @Override
			 public void afterTextChanged(Editable s) {
				 // OK is disabled while the name is empty or a file with that name already exists.
				 // getButton returns null until the dialog is shown, hence the check.
				 boolean noCanDoAtAll = (doesPaintingNameExist(paintingName.getText().toString() ));
				 noCanDoAtAll |= (paintingName.getText().length() == 0);
				 checkUnique.setVisibility(noCanDoAtAll ? View.VISIBLE : View.INVISIBLE);
		  
				 if (foo.getButton(DialogInterface.BUTTON_POSITIVE) != null)
					 foo.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!noCanDoAtAll);
				 
			 }
			 @Override
			 public void beforeTextChanged(CharSequence s, int start, int count,
					 int after) {
			 }
			 @Override
			 public void onTextChanged(CharSequence s, int start, int before,
					 int count) {
			 }
		});
		foo.setCanceledOnTouchOutside(true);

	   String path = PaintingStorage.saveDir;
		 
	    int i = 1;
	    File newFile = new File(path+(String)mContext.getText(R.string.untitled)+".ptg");
	    while (newFile.exists()) {
	    	newFile = new File(path+(String)mContext.getText(R.string.untitled)+i+".ptg");
	    	i++;
	    }
	    paintingName.setText(newFile.getName().substring(0, newFile.getName().length() - 4));
	    if (mActivityCallback != null) {
			if (!mActivityCallback.isLocked())
				foo.show();
	    	}
	    }

	private boolean doesPaintingNameExist(String inputFile) {
		return (new File(PaintingStorage.saveDir+"/"+inputFile+".ptg")).exists();
	}
	
	private void onClickBasic(View view) {
		onClick(view);
	}
	

	void cancelBusyDelayed() {
		cancelBusyTimer = true;
		if (busyTimerDelayed != null) {
			busyTimerDelayed.cancel();
			PaintingStorage.logVerbose("busy timer cancelled");
		}
		// The busy state is reset even when no timer was pending.
		showBusy(2);
		
	}

	void showBusyDelayed(int ms) {
		cancelBusyTimer =false;
	    final Handler handler = new Handler();
	        busyTimerDelayed = new Timer();
	        TimerTask doAsynchronousTask = new TimerTask() {       
	            @Override
	            public void run() {
	                // The Timer runs on its own thread. The Handler was created on the calling
	                // thread, so showBusy runs back on that thread.
	                handler.post(new Runnable() {
	                    public void run() {    
	                            // The flag is checked again because the task may already be queued
	                            // when cancelBusyDelayed runs. Cancelling the Timer does not
	                            // remove a posted Runnable.
	                            if(!cancelBusyTimer) {
	                            	PaintingStorage.logDebug("show busy from timer");
	                            	showBusy(0);
	                            }
	                    }
	                });
	            }
	        };
	        busyTimerDelayed.schedule(doAsynchronousTask, ms);
	        
	   
	}
	
	void doUndoRedoTask(boolean undo) {
		new UndoRedoTask().execute(new Boolean[] { undo });
	}
	

	protected void positionPopup(View button) {
		// Centres the popup on the button, then clamps it so it starts no further left than minus
		// the normal padding and its right edge stays within the display width. A button at left
		// 100, 60 wide, with a 300 popup gives 100 + 30 - 150 = -20 before clamping.
		int left = (int) (button.getLeft() + button.getWidth()/2 - getPopUpWidthForViewId(button.getId()) / 2);
		left = Math.max(-(int) getResources().getDimension(R.dimen.normal_padding), Math.min(getDisplaySize().x - getPopUpWidthForViewId(button.getId()), left)); 
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The popup is anchored to the top when auto-save is enabled and to the bottom otherwise.
		// The animation and cap choices below follow the same flag.
		params.gravity = PaintingStorage.autoSaveEnabled ? Gravity.TOP : Gravity.BOTTOM;
		int bottomMargin = (int) ((PaintingStorage.autoSaveEnabled ? 0 : (MainActivity.lowResScreen ? 3 : 30)) * MainActivity.displayScale);
		params.setMargins(left, (int) (MainActivity.lowResScreen ? 8 * MainActivity.displayScale : 0), 0, bottomMargin); 
		((LinearLayout) fullLayout.findViewById(R.id.popup_container_wrap)).setLayoutParams(params);
		
		if (MainActivity.lowResScreen && !PaintingStorage.autoSaveEnabled) {
			fullLayout.findViewById(R.id.popup_top_cap).setVisibility(View.VISIBLE);
			fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(View.GONE);
		} else {
			fullLayout.findViewById(R.id.popup_top_cap).setVisibility(View.GONE);
			fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(View.VISIBLE);
		}
		popup_body.setVisibility(View.VISIBLE);
		popup_container_wrap.setVisibility(View.VISIBLE);
		popup_container.setVisibility(View.VISIBLE);
		
		Animation openPopUp = AnimationUtils.loadAnimation(mContext, PaintingStorage.autoSaveEnabled ? R.anim.open_popup_anim_incl_alpha : R.anim.open_popup_anim_incl_alpha_bottom);
		if (openPopUp != null) {
			openPopUp.setAnimationListener(openPopUpListener);
			popup_container_wrap.startAnimation(openPopUp);
		}
		
		if (button.getId() == R.id.ic_layers) {
			layersManager.restoreListState(true);
		}
	}

	private int getPopUpWidthForViewId(int id) {
		int width = (int) (200 * MainActivity.displayScale);
		switch (id) {
			case R.id.ic_system:
				// Before the menu has been laid out, getWidth is 0, so a width built from the
				// button dimension is used instead.
				menuPopUp.measure(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
				width = menuPopUp.getWidth() > 0 ? menuPopUp.getWidth() : (int) (getResources().getDimension(R.dimen.pods_button_width) + 203 * MainActivity.displayScale); 
				break;
			case R.id.ic_settings:
				width = settingsManager.settingsPopup.getWidth() > 0 ? settingsManager.settingsPopup.getWidth() : (int) (318 * MainActivity.displayScale);
				break;
			case R.id.ic_layers:
				width = (int) (238 * MainActivity.displayScale);
				break;
			case R.id.ic_samples:
				width = (int) (getResources().getDimension(R.dimen.colour_chooser_size_incl_padding1));
		}
		// Every popup width, including the 200-unit default, gets 44 scaled units added on top.
		return (int) (width + MainActivity.displayScale * 44);
	}
	
	

	private void showPresetsPopup(View button) {
		new PresetDialog(mContext, "TOOL_PRESETS").setListener(new ValueCallback() {

			@Override
			public void onCancel() {
				// Cancelling the preset dialog opens the new-preset popup instead.
				showNewPresetPopUp(null, true);
				
			}

			@Override
			public void onResult(Object object) {
				if (object instanceof Preset) {
					
					Preset result = (Preset) object;
					new PresetLoadTask().execute(result.getPath()); 
				}
			}
			
		});
		
		final View button1 = button;
		if (button != null)
		post(new Runnable() {
			
			@Override
			public void run() {
				button1.setClickable(true);
				button1.setEnabled(true);				

			}
		});
	}


	void showPopUp( final View button)	{
		boolean isInitiated = initiated;
	}
	
	
	
	private void showPopUp1(View button) {	
		if (button.getId() == R.id.ic_system) {
			showBasicMenu();
		}
	}

	
	private void checkRefNewButton() {
		if (refTracePopUp != null) {
			View newButton = refTracePopUp.findViewById(R.id.new_ref_button);
			if(newButton != null) {
				// The new-reference button is disabled once getParentLayer(3) returns 20 or more.
				if(mActivityCallback.getParentLayer(3) >= 20) {
					newButton.setEnabled(false);
	    		}
	    		else {
	    			newButton.setEnabled(true);	 
	    		}
				
			}
		}
	}

	private void disableAllTopBarButtons() {
		findViewById(R.id.ic_settings).setFocusable(false);
		findViewById(R.id.ic_layers).setFocusable(false);
		findViewById(R.id.ic_refs).setFocusable(false);
		findViewById(R.id.ic_samples).setFocusable(false);
		findViewById(R.id.ic_system).setFocusable(false);
		
		// Focus is switched off and then on again for each top-bar button before focus moves to
		// the ic_fake view.
		findViewById(R.id.ic_settings).setFocusable(true);
		findViewById(R.id.ic_layers).setFocusable(true);
		findViewById(R.id.ic_refs).setFocusable(true);
		findViewById(R.id.ic_samples).setFocusable(true);
		findViewById(R.id.ic_system).setFocusable(true);
		if (mActivityCallback != null) {
			View canvas = mActivityCallback.getCanvasView();
			if (canvas != null)
				canvas.clearFocus();
		}
		View v = fullLayout.findViewById(R.id.ic_fake);
		if (v != null)
			v.requestFocus();

	}

	public boolean isProjectDirty() {
		// Dirty if the engine call returns true or the stored flag is set. Because of
		// short-circuit evaluation, the preference is read only when the engine call returns
		// false.
		return (mActivityCallback.setLayerLinked(5, false) ||
				PaintingStorage.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false));
	}


	
}
