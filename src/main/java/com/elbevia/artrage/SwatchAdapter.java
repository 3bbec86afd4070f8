/*
 * Shows saved colour swatches and handles picking, multi-selection, deletion and sorting. Swatches
 * live in shared preferences as GLOBAL_SWATCHES_SIZE plus one GLOBAL_SWATCHES_ int per index, and
 * the swatches list mirrors them. A tap applies a swatch through mainView, and a long press
 * switches into selection mode. Selected positions collect in selectedSwatches, and saveSwatches
 * removes them and rewrites the stored list. The chosen sort code is stored so that restoreSort
 * can reapply it.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SwatchAdapter extends ArrayAdapter<Integer> 
{ 
	MainView mainView;
	/**
	 * When true, each cell shows a tick and a tap toggles its selection instead of applying the
	 * colour.
	 */
	boolean selectionMode = false;
	ArrayList<Integer> swatches;
	/**
	 * Holds positions in swatches, not colour values.
	 */
	List<Integer> selectedSwatches;
	
	private Context context; 
	public SwatchAdapter(Context context, ArrayList<Integer> swatches, MainView mainView) 
	{
		// R.id.tmp is the text view id the base class would fill; the overridden getView never
		// calls the base version.
		super(context, R.layout.single_swatch, R.id.tmp, swatches);
		this.mainView = mainView;
		this.context = context; 
		this.swatches = swatches; 
		this.selectedSwatches = new ArrayList<Integer>(); 
	}
	
	@Override
	public int getCount()
	{
		// Counts the swatches field, which saveSwatches and the delete dialog replace with new
		// lists, rather than the list first handed to the base class.
		return this.swatches.size();
	}
	
	public void addSwatch(Integer swatch)
	{
		if (this.swatches != null) this.swatches.add(swatch);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;

		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.single_swatch, parent, false);
		} 

		int num = getCount();
		// A row outside the range is returned unfilled.
		if (num > 0 && position >= 0 && position < num)
		{
			if (rowView != null)
			{ 
				Integer rgb = swatches.get(position); 

				final ImageView iv = (ImageView) rowView.findViewById(R.id.swatch);
				final ImageView selected = (ImageView) rowView.findViewById(R.id.selected);
				
				selected.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
				if (selectionMode) selected.setImageResource(this.selectedSwatches.contains(position) ? R.drawable.select_tick_on : R.drawable.select_tick_off);
				((GradientDrawable) iv.getDrawable()).setColor(rgb);
				iv.setFocusable(true);
				 
				// Each listener captures this cell's position. A long press enters selection mode,
				// selects the cell and enables the OK button.
				iv.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						 
						mainView.setSwatchSelectionMode(true, false); 
						if (!SwatchAdapter.this.selectedSwatches.contains(position)) SwatchAdapter.this.selectedSwatches.add(position);
						selected.setImageResource(R.drawable.select_tick_on);
						
						mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(true);
						return true;
					}
				});
				
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{					 
						if (!selectionMode) 
						{												 
							mainView.changeToSwatch(position);	 
						}
						else
						{
							if ( SwatchAdapter.this.selectedSwatches.contains(position)) 
							{
								// The Integer cast picks remove(Object), so the position value is
								// removed, not the element at that index.
								SwatchAdapter.this.selectedSwatches.remove((Integer) position);
								selected.setImageResource(R.drawable.select_tick_off);
								
								// OK is disabled once no swatch is selected.
								if (selectedSwatches.size() <= 0) mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);
							}
							else
							{								
								SwatchAdapter.this.selectedSwatches.add(position);
								selected.setImageResource(R.drawable.select_tick_on);

								mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(true);
							}
						}	 	 
					}
				});
				
				// Tapping the tick toggles selection the same way a tap in selection mode does.
				selected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{					 
						 if ( SwatchAdapter.this.selectedSwatches.contains(position)) 
							{
								SwatchAdapter.this.selectedSwatches.remove((Integer) position);
								selected.setImageResource(R.drawable.select_tick_off);
								
								if (selectedSwatches.size() <= 0) mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);
							}
							else
							{								
								SwatchAdapter.this.selectedSwatches.add(position);
								selected.setImageResource(R.drawable.select_tick_on);

								mainView.colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(true);
							}

						ArtRageUtil.logWarning("currently selected items: " + selectedSwatches.size());
					}
				});
	
			}
		}
		  
		return rowView;
	} 

	public int getSwatchColor(int position)
	{ 
		// An empty list yields Color.GRAY; an out-of-range position falls back to the first
		// swatch.
		if (swatches.size() <= 0) return Color.GRAY;
		if (position < 0 || position >= swatches.size()) return swatches.get(0);
		return swatches.get(position); 
	}
	

	public class HueComparator  implements Comparator 
	{
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override 
		public int compare(Object o1, Object o2) {
			return compareByHue((Integer) o1,(Integer) o2);
		} 
		 
		public int compareByHue(Integer ii, Integer jj) 
		{
			int i = ii;
			int j = jj;
			
			// colorToHSV fills hue, saturation and value; hue runs from 0 to 360 and sorts
			// ascending, so reds near 0 come first.
			float[] hsvi = new float[]{1,0,0};
			Color.colorToHSV(i, hsvi);
			      
			float[] hsvj = new float[]{1,0,0}; 
			Color.colorToHSV(j, hsvj); 

			if (hsvi[0]-hsvj[0] < 0) return -1;
			if (hsvi[0]-hsvj[0] > 0) return 1;
			return 0;
		}
	} 
	
	public class LightnessComparator  implements Comparator
	{
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override 
		public int compare(Object o1, Object o2) { 
			return compareByLightness((Integer) o1,(Integer) o2);
		} 
		
		public int compareByLightness(Integer ii, Integer jj)
		{
			int i = ii;
			int j = jj;
			 
			// Lighter colours sort first, because 1 and -1 are swapped relative to ascending
			// order.
			float lig1 = getLightness(i),
					lig2 = getLightness(j);			
								 
			if (lig1-lig2 < 0) return 1;
			if (lig1-lig2 > 0) return -1;
			return  0;
			
		}
	}
	
	public class SaturationComparator  implements Comparator 
	{
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override 
		public int compare(Object o1, Object o2) {
			return compareBySaturation((Integer) o1,(Integer) o2);
		} 
		 
		public int compareBySaturation(Integer ii, Integer jj) 
		{
			int i = ii;
			int j = jj;
			
			float[] hsvi = new float[]{1,0,0};
			Color.colorToHSV(i, hsvi);
			      
			float[] hsvj = new float[]{1,0,0}; 
			Color.colorToHSV(j, hsvj);
		        	 
			// Higher saturation sorts first.
			if (hsvi[1]-hsvj[1] < 0) return 1;
			if (hsvi[1]-hsvj[1] > 0) return -1;
			return  0;
		}
	} 
	

	public class RedComparator  implements Comparator 
	{
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override 
		public int compare(Object o1, Object o2) {
			return compareByRed((Integer) o1,(Integer) o2);
		} 
		 
		public int compareByRed(Integer ii, Integer jj) 
		{ 
			// Subtracting ii from jj sorts by descending red; channels are 0 to 255, so the
			// difference can't overflow.
			return (Color.red(jj) - Color.red(ii));
		}
	} 
	

	public class GreenComparator  implements Comparator 
	{
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override 
		public int compare(Object o1, Object o2) {
			return compareByGreen((Integer) o1,(Integer) o2);
		} 
		 
		public int compareByGreen(Integer ii, Integer jj) 
		{ 
			return (Color.green(jj) - Color.green(ii));

		}
	}
	

	public class BlueComparator  implements Comparator 
	{
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override 
		public int compare(Object o1, Object o2) {
			return compareByBlue((Integer) o1,(Integer) o2);
		} 
		 
		public int compareByBlue(Integer ii, Integer jj) 
		{
			return (Color.blue(jj) - Color.blue(ii));
		}
	}
	
	public void saveSwatches()
	{
		SharedPreferences.Editor edit = ArtRageUtil.preferences.edit(); 
		int tmpSize = ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SIZE", 0);
		 
		// Stored count minus selected count; e.g. 5 stored with positions 1 and 3 selected gives
		// 3, and swatches 0, 2 and 4 are renumbered 0 to 2.
		int newSize = tmpSize-selectedSwatches.size();

		int[] tmpSwatch = new int[newSize];
		int index = 0;
		
		for (int i = 0; i < tmpSize; i++)
		{
			if (!selectedSwatches.contains(i)) { 
				tmpSwatch[index] = swatches.get(i);
				index++;
			}

			// Every old key is removed, then the kept colours are written back under new
			// consecutive keys.
			edit.remove("GLOBAL_SWATCHES_"+i); 
		}

		swatches = new ArrayList<Integer>();

		for (int i = 0; i < newSize; i++)
		{
			edit.putInt("GLOBAL_SWATCHES_"+i, tmpSwatch[i]);
			swatches.add(tmpSwatch[i]);
		}    
		edit.putInt("GLOBAL_SWATCHES_SIZE", newSize);
		edit.commit();
		  
		this.notifyDataSetChanged();

		int sort = ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SORT", -1);

		// A saved sort is reapplied to the rebuilt list only when its code is above 0.
		if (sort > 0) sortSwatches(sort);
	}
	
	public void deleteAllSwatches()
	{

		
		AlertDialog.Builder settingsPopUp = new AlertDialog.Builder(context);
 
		settingsPopUp.setTitle(R.string.delete_swatch);
		settingsPopUp.setMessage(R.string.confirm_delete_all_swatches);

		// Setting positive button
		settingsPopUp.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog,int which) {

			// Runs only on OK: empties the in-memory list and removes every stored key, including
			// the count.
			swatches = new ArrayList<Integer>();

			SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();           
			int tmpSize = ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SIZE", 0);

			for (int i = 0; i < tmpSize; i++)
			{
				edit.remove("GLOBAL_SWATCHES_"+i); 
			}   
			edit.remove("GLOBAL_SWATCHES_SIZE");
			edit.commit(); 
			 
			notifyDataSetChanged();
		   }
		});

		// on pressing cancel button
		settingsPopUp.setNegativeButton(R.string.cancel, null);
 
		// Showing Alert Message
		AlertDialog promptDeleteAllSwatches = settingsPopUp.create();
		promptDeleteAllSwatches.show();  		
		// Lets a tap outside close the dialog without deleting anything.
		promptDeleteAllSwatches.setCanceledOnTouchOutside(true); 
	}


	public void restoreSort() 
	{  
		int sort = ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SORT", -1);
		
		// A stored 0, or the -1 default, leaves the saved order alone.
		if (sort > 0) sortSwatches(sort);
	}
	

	public void sortSwatches(int sortBy)
	{ 
		// Codes 1 to 6 pick hue, lightness, saturation, red, green or blue; any other code leaves
		// the order unchanged but is still stored.
		switch (sortBy) 
		{
		case 1:
			Collections.sort(swatches, new HueComparator());  
			break;
		case 2:
			Collections.sort(swatches, new LightnessComparator());  
			break;
		case 3:
			Collections.sort(swatches, new SaturationComparator());  
			break;

		case 4:
			Collections.sort(swatches, new RedComparator());  
			break;
		case 5:
			Collections.sort(swatches, new GreenComparator());  
			break;
		case 6:
			Collections.sort(swatches, new BlueComparator());  
			break;
		}
 			SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
			edit.putInt("GLOBAL_SWATCHES_SORT", sortBy); 
			edit.commit(); 
		  
		notifyDataSetChanged();
	}
	

	private float getLightness(int color)
	{
		float r =  (float) Color.red(color)/255,
				g =  (float) Color.green(color)/255,
				b =  (float) Color.blue(color)/255;
	 
		// HSL lightness is the mean of the largest and smallest channel; e.g. pure red gives
		// (1+0)/2 = 0.5 and white gives 1.0.
		return (Math.max(r,Math.max(g, b)) + Math.min(r,Math.min(g, b))) / 2;
	}
}
