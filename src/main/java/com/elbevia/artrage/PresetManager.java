/*
 * Keeps the preset list for the current tool, built from the native bridge and cached per tool id.
 * loadPresets sets the tool, builds the list when it is missing or forced, and points presets at
 * the cached list. Lookups, hiding, unhiding and deleting all work on that cache and on the
 * HIDDEN_PRESETS string set in shared preferences.
 */
package com.elbevia.artrage;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PresetManager 
{
	public List<Preset> presets;

	MainView mainView;
	ArtEngineBridge activityCallback;

	public PresetManager(MainView mainView, ArtEngineBridge activityCallback) 
	{
		presets = new ArrayList<Preset>();
		this.mainView = mainView;
		this.activityCallback = activityCallback;		

		// Reads each tool's saved preset name, stored under PRESET_PREF_ plus the tool id, into
		// the static presetNames; a missing entry becomes "".
		for (int s = 0; s < presetIds.size(); s++)
		{
			String selected = ArtRageUtil.preferences.getString("PRESET_PREF_"+presetIds.get(s), "");
			presetNames.put(presetIds.get(s), selected);
		}
	}

	public void loadPresets(boolean force)
	{	
		// The tool is set to 4900 and reported to the activity before the cache is checked, so the
		// cache key here is always that id.
		ArtRageUtil.defaultBrushType = 4900;
		mainView.mActivityCallback.toolChanged(ArtRageUtil.defaultBrushType);

		if (presetCache.get(ArtRageUtil.defaultBrushType) == null || force == true)
		{
			buildPresetList();
		}
		presets = presetCache.get(ArtRageUtil.defaultBrushType);
	}

	boolean isLoaded()
	{
		return presetCache.get(ArtRageUtil.defaultBrushType) != null;
	}

	Bitmap getPreview(String path2)
	{   		
		if (presetCache.get(ArtRageUtil.defaultBrushType) == null) return null;

		for (Preset p : presetCache.get(ArtRageUtil.defaultBrushType))
		{
			// Paths match case-insensitively; null means either no list is loaded or no preset has
			// that path.
			if (p.getPath().compareToIgnoreCase(path2) == 0) 
			{
				return p.getPreview();
			}
		}
		ArtRageUtil.logWarning("SELECTED PRESET: couldnt find preview by name! ["+path2+"]");
		return null;
	}

	String getPresetData(String path2)
	{   	
		if (presetCache.get(ArtRageUtil.defaultBrushType) == null) return "";

		for (Preset p : presetCache.get(ArtRageUtil.defaultBrushType))
		{
			ArtRageUtil.logVerbose(p.getPath());

			if (p.getPath().compareToIgnoreCase(path2) == 0) 
			{
				// Returns the preset's name; "" when nothing matches.
				return p.getName();
			}
		}
		ArtRageUtil.logWarning("SELECTED PRESET: couldnt find preset by name! ["+path2+"]");
		return "";
	}

	/**
	 * Built preset lists keyed by tool id; a missing key means that tool's list hasn't been built
	 * yet.
	 */
	Map<Integer, List<Preset>> presetCache = new HashMap<Integer, List<Preset>>();

	public void buildPresetList()
	{	  	 	
		if (mainView.mContext == null) return;


		List<Preset> tempList = new ArrayList<Preset>();
		int index = 0;
		String [] tempName0 = mainView.mActivityCallback.getToolPresets();

		String str;
		for (int i = 0; i < tempName0.length; i++) 
		{
			str = tempName0[i];

			// i stays the index into the full native array even when presets are skipped, so icon
			// calls use the bridge's numbering, while index counts only the rows added.
			if (isHidden(str)) continue;

			long [] iconOffsetAndSize = new long[2]; iconOffsetAndSize[0] = -1; iconOffsetAndSize[1] = -1;       
			iconOffsetAndSize = mainView.mActivityCallback.getPresetIconSize(i);
			Bitmap test;

			// Both reported dimensions must be positive before a bitmap of that size is allocated
			// and filled by getPresetIcon; a failed fill keeps the blank bitmap and only logs.
			if (iconOffsetAndSize[0] > 0 && iconOffsetAndSize[1] > 0)
			{
				test = Bitmap.createBitmap((int)iconOffsetAndSize[0], (int)iconOffsetAndSize[1], Bitmap.Config.ARGB_8888);
				boolean couldRetrieveImage = mainView.mActivityCallback.getPresetIcon(i, test);

				if (couldRetrieveImage == false)
				{
					ArtRageUtil.logWarning("Error retrieving Preset Icon at position "+i);
				}
			}
			else // otherwise use a stock icon depending on the tool the user is using
			{
				test = BitmapFactory.decodeResource(mainView.mContext.getResources(), ToolSettingsPanel.toolIconMap.get(ToolSettingsPanel.toolIconMap.get(ArtRageUtil.defaultBrushType)));
			}

			// With no icon, a light gray square of 60 times displayScale pixels stands in.
			if (test == null) 
			{
				test = Bitmap.createBitmap((int) (MainActivity.displayScale*60), (int) (MainActivity.displayScale*60), Bitmap.Config.ARGB_8888);
				test.eraseColor(Color.LTGRAY);
			}

			tempList.add(index, new Preset(test, tempName0[i], false,  mainView.mContext.getResources(), ""));
			index++;				
		}		 
		// Sorting by name before caching means list positions follow name order, not bridge order.
		Collections.sort(tempList, new PresetNameComparator());  
		presetCache.put(ArtRageUtil.defaultBrushType, tempList); 
	}	 

	private boolean isHidden(String string)
	{
		Set<String> set = ArtRageUtil.preferences.getStringSet("HIDDEN_PRESETS", new HashSet<String>());
		// Drops the last four characters before the set lookup; a string shorter than four would
		// throw.
		string = string.substring(0, string.length() - 4);

		return set.contains(string);
	}

	public void unhideCurrentPresets()
	{
		SharedPreferences.Editor edit = ArtRageUtil.preferences.edit(); 
		Set<String> hidden = ArtRageUtil.preferences.getStringSet("HIDDEN_PRESETS", new HashSet<String>());  
		Set<String> filteredHidden = new HashSet<String>(); 
		// Keeps hidden entries from other tools and drops those whose path contains the current
		// tool's preset folder, so only this tool's presets reappear after the forced reload.
		for (String s : hidden)
		{ 
			String path = "Resources_NDK/Tool Presets/"+ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType);
			if (!s.contains(path))
			{
				filteredHidden.add(s);
			}  
		} 
		edit.remove("HIDDEN_PRESETS");
		edit.commit(); 

		edit.putStringSet("HIDDEN_PRESETS", filteredHidden); 
		edit.commit();

		reload();
	}

	public void reload()
	{
		loadPresets(true);
	}

	public boolean deleteSelectedPresets()
	{		 
	    
	    Set<String> set = ArtRageUtil.preferences.getStringSet("HIDDEN_PRESETS", new HashSet<String>());
	    SharedPreferences.Editor edit = ArtRageUtil.preferences.edit(); 
	     
	    // selectedPositions are indexes into presets. Bundled presets, whose path contains
	    // Resources_NDK, are hidden through the preference set; other presets are files, deleted
	    // from disk.
	    for (Integer i : mainView.presetAdapter.selectedPositions)
		{
	    	String path = presets.get(i).getPath();
			if (path.contains("Resources_NDK")) set.add(path);
			else
			{		
				File f = new File(presets.get(i).getPath());
				f.delete();
			}	
		} 
	     	     
		edit.remove("HIDDEN_PRESETS");
		edit.commit();

		edit.putStringSet("HIDDEN_PRESETS", set);

		// Only when the new set commits is presets rebuilt without the selected positions; in
		// either case the list gets a new adapter and the cache takes presets.
		if (edit.commit())
		{	
			List<Preset> tempPresets2 = presets;
			presets = new ArrayList<Preset>();

			for (int i = 0; i < tempPresets2.size(); i++)
			{
				if (mainView.presetAdapter.selectedPositions.contains(i)) continue;
				presets.add(tempPresets2.get(i));
			}

		}
 		mainView.presetAdapter = new PresetAdapter(mainView.mContext, presets, mainView);
		mainView.presetAdapter.notifyDataSetChanged();		           
        mainView.presetList.setAdapter(mainView.presetAdapter); 		
		presetCache.put(ArtRageUtil.defaultBrushType, presets);
		return true;
	} 
	/**
	 * Maps list positions 0 to 13 to tool ids; the constructor walks positions from 0 up to size
	 * minus one.
	 */
	public static HashMap<Integer, Integer> presetIds = new HashMap<Integer, Integer>(); 
    static
    {
    	presetIds.put(0, 4900);
        presetIds.put(1, 4916);
        presetIds.put(2, 4914);
        presetIds.put(3, 4915);
        presetIds.put(4, 4908);
        presetIds.put(5, 4901);
        presetIds.put(6, 4917);
        presetIds.put(7, 4904);
        presetIds.put(8, 4902);
        presetIds.put(9, 4906);
        presetIds.put(10, 4913);
        presetIds.put(11, 4905);
        presetIds.put(12, 4918);
        presetIds.put(13, 4921);
    }  
    public static Map<Integer, String> presetNames = new HashMap<Integer, String>();
    /**
     * Raw comparator that casts its arguments to Preset and orders them case-insensitively by
     * getName().
     */
    private class PresetNameComparator  implements Comparator 
	{
		@Override 
		public int compare(Object o1, Object o2) {
			return compareByName((Preset) o1,(Preset) o2);
		}
		   
		public int compareByName(Preset d1, Preset d2){
			return  d1.getName().compareToIgnoreCase(d2.getName());
		} 
	}
}
