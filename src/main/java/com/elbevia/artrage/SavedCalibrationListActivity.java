/*
 * Lists saved touch calibrations and lets the user select, delete or rename them, keeping
 * everything in the shared preferences held by ArtRageUtil. Each calibration fills a numbered slot
 * of four keys (title, time, offset, amplitude), a count key gives the number of slots, and a
 * calibration is identified by its time value, which row views carry as their tag.
 * loadCalibrations reads the slots into the calibrations list for the adapter. Delete and rename
 * edit that list and write slots back, either a single slot or by blanking and rewriting all of
 * them in order. Choosing a calibration copies it into the active touch-calibration keys and
 * closes the activity.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;

public class SavedCalibrationListActivity extends Activity {
	/**
	 * Handed to the adapter on each load; delete and rename change it and then call
	 * notifyDataSetChanged.
	 */
	ArrayList<CalibrationData> calibrations=new ArrayList<CalibrationData>();
	/**
	 * Time value of the selected calibration, -1 for none; public and static, and reloaded from
	 * SELECTED_CALIBRATION by loadCalibrations.
	 */
	public static long selectedCalibrationId=-1;
	CalibrationListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout. saved_calibrations_list_new);
		// The action bar may be absent, hence the null checks before the up arrow and the home
		// view's right padding are set.
		if (getActionBar()!=null){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			View v=findViewById(android.R.id.home);
			if (v!=null){
				v.setPadding(0, 0, (int)(getResources().getDimension(R.dimen.seekbar_padding)), 0);
			}
		}
		loadCalibrations(true);
	}
	
	/**
	 * Position of the entry whose time matches selectedCalibrationId, or -1 when none matches.
	 */
	private int getSelectedIndex(){
		for (int i=0;i<calibrations.size();i++){
			if (calibrations.get(i).getTimeMillis()==selectedCalibrationId){
				return i;
			}
		}
		return -1;
	}
	
	private void loadCalibrations(boolean setSelection){
		// A new list each time, so a reload replaces the entries rather than appending to them.
		calibrations=new ArrayList<CalibrationData>();
		
		int numberSavedCalibrations=ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
		ArtRageUtil.logWarning("#########numberSavedCalibrations: "+numberSavedCalibrations);
		selectedCalibrationId=ArtRageUtil.preferences.getLong("SELECTED_CALIBRATION", -1);
		
		// Slots with an empty title or zero time are skipped; those are the values the delete and
		// save code writes to blank a slot.
		for (int i=0;i<numberSavedCalibrations;i++){
			String savedCalibrationTitle=ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_"+i, "");
			long savedCalibrationTimeMillis=ArtRageUtil.preferences.getLong("SAVED_CALIBRATION_TIME_"+i, 0);
			float savedCalibrationOffset=ArtRageUtil.preferences.getFloat("SAVED_CALIBRATION_OFFSET_"+i, 0);
			float savedCalibrationAmplitude=ArtRageUtil.preferences.getFloat("SAVED_CALIBRATION_AMPLITUDE_"+i, 1);
			
			if (savedCalibrationTitle.compareTo("")!=0&&savedCalibrationTimeMillis!=0){
				CalibrationData cd=new CalibrationData();
				cd.setName(savedCalibrationTitle);
				cd.setTimeMillis(savedCalibrationTimeMillis);
				cd.setOffset(savedCalibrationOffset);
				cd.setScale(savedCalibrationAmplitude);
				calibrations.add(cd);
			}
		}
	
		// A new adapter is built because calibrations now refers to a new list; the list then
		// scrolls to the selected entry.
		adapter=new CalibrationListAdapter(this, calibrations);
		((ListView) findViewById(R.id.saved_calibration_list)).setAdapter(adapter);
		((ListView) findViewById(R.id.saved_calibration_list)).smoothScrollToPosition(getSelectedIndex(), 0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Either result code reloads the list from preferences.
		if(resultCode==0){
			loadCalibrations(false);
		}
		else{
			loadCalibrations(true);
		}
	}
	
	/**
	 * Click handler for the row views. Each row view's tag is the calibration's time value as a
	 * Long, used to find the entry; a failed cast or other exception is caught and printed.
	 */
	public void onClick(View view){
		switch(view.getId()){
			case R.id.single_calibration_background:
				try{
					long calibrationIdLong=(Long) view.getTag();
					CalibrationData data=null;
					for (CalibrationData cd:calibrations){
						if (cd.getTimeMillis()==calibrationIdLong){
							data=cd;
							break;
						}
					}
					// Selecting also finishes the activity.
					if (data!=null){
						selectCalibration(data);
					}
					
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Runs whether or not a matching entry was found.
				if (adapter!=null){
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.single_calibration_delete:
				try{
					final long calibrationIdLong=(Long) view.getTag();
					CalibrationData data=null;
					for (CalibrationData cd:calibrations){
						if (cd.getTimeMillis()==calibrationIdLong){
							data=cd;
							break;
						}
					}
					// Held in a final local so the dialog callback can use it.
					final CalibrationData targetDataForDeletion=data;
					if (data!=null){
						AlertDialog.Builder alertDialogBuilder;

						alertDialogBuilder = new AlertDialog.Builder(SavedCalibrationListActivity.this);

						AlertDialog alertDialog;

						alertDialogBuilder.setTitle(getResources().getString(R.string.delete_touch_profile)+": "+data.getName());
						alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								SharedPreferences.Editor editor=ArtRageUtil.preferences.edit();
								// Blanks the stored count plus ten slots, then writes the
								// remaining calibrations to slots 0, 1, ... through j, so no gap
								// is left. E.g. deleting the middle one of three writes the others
								// to slots 0 and 1, and slot 2 stays blank.
								for (int i=0;i<calibrations.size()+10;i++){
									editor.putString("SAVED_CALIBRATION_TITLE_"+i, "");
									editor.putLong("SAVED_CALIBRATION_TIME_"+i, 0);
									editor.putFloat("SAVED_CALIBRATION_OFFSET_"+i, 0);
									editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_"+i, 1);
								}
								int j=0;
								for (int i=0;i<calibrations.size();i++){
									if (calibrations.get(i).getTimeMillis()!=calibrationIdLong){
										CalibrationData tempData=calibrations.get(i);
										editor.putString("SAVED_CALIBRATION_TITLE_"+j, tempData.getName());
										editor.putLong("SAVED_CALIBRATION_TIME_"+j, tempData.getTimeMillis());
										editor.putFloat("SAVED_CALIBRATION_OFFSET_"+j, tempData.getOffset());
										editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_"+j, tempData.getScale());
										j++;
									}
								}
								// The index is taken before removal so a neighbour can take the
								// deleted entry's place.
								int prevIndex=calibrations.indexOf(targetDataForDeletion);
								calibrations.remove(targetDataForDeletion);
								editor.putInt("NUMBER_SAVED_CALIBRATIONS", calibrations.size());
								editor.commit();

								// An empty list closes the screen.
								if (calibrations.size()==0){
									finish();
								}
								else{
									if (selectedCalibrationId==targetDataForDeletion.getTimeMillis()){
										// If the deleted one was selected, the entry now at its
										// old index, or the last one, is selected; e.g. deleting
										// index 2 of 3 selects the new index 1. selectCalibration
										// then finishes the activity.
										prevIndex=Math.max(0, Math.min(prevIndex,calibrations.size()-1));
										selectCalibration(calibrations.get(prevIndex));
									}
									adapter.notifyDataSetChanged();
								}
							}
						});

						alertDialogBuilder.setNeutralButton(R.string.cancel, null);

						alertDialog = alertDialogBuilder.create();

						if (!SavedCalibrationListActivity.this.isFinishing()){
							alertDialog.show();
						}
						alertDialog.setCanceledOnTouchOutside(true);
					}
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				// This runs as soon as the dialog is shown, before the user answers; the confirm
				// callback refreshes the list again after deleting.
				if (adapter!=null){
					adapter.notifyDataSetChanged();
				}
				break;
			case R.id.single_calibration_edit:
				showRenameDialog(view);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Opens a rename dialog filled with the current name and the cursor at its end. The view is
	 * used only for its tag, so a new View carrying the time value can open the dialog again.
	 */
	private void showRenameDialog(final View viewToHide){
		try{
			final long calibrationIdLong=(Long) viewToHide.getTag();
			int tempPosition=-1;
			for (int i=0;i<calibrations.size();i++){
				if (calibrations.get(i).getTimeMillis()==calibrationIdLong){
					tempPosition=i;
					break;
				}
			}
			final int position=tempPosition;
			// A time value with no matching entry ends here with no dialog.
			if (position<0||position>=calibrations.size()){
				return;
			}
			
			final CalibrationData calibration=calibrations.get(position);
			if (calibration==null){
				
				return;
			}

			AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(SavedCalibrationListActivity.this);

			alertDialogBuilder.setTitle(R.string.rename_calibration);

			LayoutInflater inflater = LayoutInflater.from(SavedCalibrationListActivity.this);
			LinearLayout renameCalibrationBase=(LinearLayout) inflater.inflate(R.layout.rename_calibration_message, new LinearLayout(SavedCalibrationListActivity.this), false);
			final EditText renameCalibrationEditText=(EditText) renameCalibrationBase.findViewById(R.id.change_calibration_title);
			renameCalibrationEditText.setText(calibration.getName());
			renameCalibrationEditText.setSelection(renameCalibrationEditText.getText().length());

			alertDialogBuilder.setView(renameCalibrationBase);

			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					final String enteredTitle=renameCalibrationEditText.getText().toString().trim();
					// A blank or whitespace-only name changes nothing, and the dialog closes.
					if (enteredTitle.length()==0){
						return;
					}

					// The check is case-insensitive against stored titles; the calibration's own
					// title is no clash, so a change of letter case is a plain rename.
					if (titleExists(enteredTitle) && indexOfTitle(enteredTitle) != position){
						ArtRageUtil.logWarning("exists");
						AlertDialog.Builder duplicateNameDialogBuilder = new AlertDialog.Builder(SavedCalibrationListActivity.this);

						duplicateNameDialogBuilder.setTitle(R.string.rename_painting);
						duplicateNameDialogBuilder.setMessage(R.string.duplicate_item_message);
						// Rename opens this dialog again for the same calibration.
						duplicateNameDialogBuilder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								View viewForRename=new View(SavedCalibrationListActivity.this);
								viewForRename.setTag(calibration.getTimeMillis());
								showRenameDialog(viewForRename);
							}
						});

						// Overwrite keeps the entered title; renameCalibration then removes the
						// other calibration that held it.
						duplicateNameDialogBuilder.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								renameCalibration(position, enteredTitle, calibration);
							}
						});

						AlertDialog duplicateNameDialog=duplicateNameDialogBuilder.create();
						duplicateNameDialog.setCanceledOnTouchOutside(true);
						if (!SavedCalibrationListActivity.this.isFinishing()){
							duplicateNameDialog.show();
						}
					}
					else{
						//There is no item with this title, so rename the item
						renameCalibration(position, enteredTitle, calibration);
					}
				}
			});

			alertDialogBuilder.setNegativeButton(R.string.cancel, null);

			AlertDialog alertDialog=alertDialogBuilder.create();

			if (!SavedCalibrationListActivity.this.isFinishing()){
				alertDialog.show();
			}
			alertDialog.setCanceledOnTouchOutside(true);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the stored slot titles, not the in-memory list, ignoring case, for slots below the
	 * stored count.
	 */
	private boolean titleExists(String title){
		int numberSavedCalibrations=ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0);

		for (int i=0;i<numberSavedCalibrations;i++){
			String savedPaintingTitle=ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_"+i, "");
			if (savedPaintingTitle.compareToIgnoreCase(title)==0){
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Slot index of the first stored title equal to this one when case is ignored, or -1; the
	 * rename code compares it against list positions.
	 */
	private int indexOfTitle(String title){
		int numberSavedCalibrations=ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
		for (int i=0;i<numberSavedCalibrations;i++){
			String savedPaintingTitle=ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_"+i, "");
			if (savedPaintingTitle.compareToIgnoreCase(title)==0){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Renames the entry at position. If another stored title matches, that entry is dropped and
	 * every slot is rewritten so the rest close up; otherwise only this entry's four keys at its
	 * slot are written.
	 */
	private void renameCalibration(int position, String newTitle, CalibrationData calibration){
		//If there is another calibration with the same name, that calibration is removed.
		int duplicateNameIndex=-1;
		if (titleExists(newTitle) && indexOfTitle(newTitle) != position){
			duplicateNameIndex=indexOfTitle(newTitle);
		}
		
		ArtRageUtil.logWarning("changing title of calibration # "+position);
		calibration.setName(newTitle);
		
		calibrations.set(position, calibration);
		
		if (duplicateNameIndex>=0){
			// If the removed entry lay before position, the renamed one moves down a place;
			// saveAllCalibrations rewrites every slot from the list, so the stored order follows
			// it.
			calibrations.remove(duplicateNameIndex);
			saveAllCalibrations();
		}
		else{
			ArtRageUtil.logWarning(calibration.getName()+" -> "+calibration.getName());
			SharedPreferences.Editor editor=ArtRageUtil.preferences.edit();
			editor.putString("SAVED_CALIBRATION_TITLE_"+position, calibration.getName());
			editor.putLong("SAVED_CALIBRATION_TIME_"+position, calibration.getTimeMillis());
			editor.putFloat("SAVED_CALIBRATION_OFFSET_"+position, calibration.getOffset());
			editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_"+position, calibration.getScale());
			editor.commit();
		}
	
		if (adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Uses the same blank-then-rewrite scheme as the delete callback: it clears count plus ten
	 * slots, writes the list in order and stores the new count. A list of 4 therefore blanks slots
	 * 0–13 and then fills 0–3.
	 */
	private void saveAllCalibrations(){
		SharedPreferences.Editor editor=ArtRageUtil.preferences.edit();
		for (int i=0;i<calibrations.size()+10;i++){
			editor.putString("SAVED_CALIBRATION_TITLE_"+i, "");
			editor.putLong("SAVED_CALIBRATION_TIME_"+i, 0);
			editor.putFloat("SAVED_CALIBRATION_OFFSET_"+i, 0);
			editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_"+i, 1);
		}
		int j=0;
		for (int i=0;i<calibrations.size();i++){
			CalibrationData tempData=calibrations.get(i);
			editor.putString("SAVED_CALIBRATION_TITLE_"+j, tempData.getName());
			editor.putLong("SAVED_CALIBRATION_TIME_"+j, tempData.getTimeMillis());
			editor.putFloat("SAVED_CALIBRATION_OFFSET_"+j, tempData.getOffset());
			editor.putFloat("SAVED_CALIBRATION_AMPLITUDE_"+j, tempData.getScale());
			j++;
		}
		editor.putInt("NUMBER_SAVED_CALIBRATIONS", calibrations.size());
		editor.commit();
	}
	
	/**
	 * Makes this calibration the active one: its offset and scale go into the TOUCH_CALIBRATION
	 * keys, the done flag is set and its time is stored as the selection, then the activity
	 * closes.
	 */
	private void selectCalibration(CalibrationData calibrationData){
		SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
		editor.putLong("SELECTED_CALIBRATION", calibrationData.getTimeMillis());
		editor.putBoolean("TOUCH_CALIBRATION_DONE", true);
		editor.putFloat("TOUCH_CALIBRATION_OFFSET", calibrationData.getOffset());
		editor.putFloat("TOUCH_CALIBRATION_AMPLITUDE", calibrationData.getScale());
		editor.commit();
		
		selectedCalibrationId=calibrationData.getTimeMillis();
		finish();
	}
	
}
