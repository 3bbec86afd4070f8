/*
 * Shows canvas size presets as list rows, each with a name, a width, a height and a box drawn to
 * the preset's aspect ratio. getView reuses or inflates the row layout, reads the Preset at the
 * position and fills only the child views the layout holds, so a layout lacking one of the ids
 * skips that part.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.List;

class CanvasSizePresetAdapter extends ArrayAdapter<Preset> 
{ 
	Context context; 
	/**
	 * Longest side, in pixels, of the preview box: 50 scaled by MainActivity.displayScale.
	 */
	float maxPreviewSize = 50 * MainActivity.displayScale;

	public CanvasSizePresetAdapter(Context context, List<Preset> values) 
	{
		super(context, R.layout.canvas_size_preset_row, values);
		this.context = context; 
		maxPreviewSize = 50 * MainActivity.displayScale;
	}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) 
			{   	
		View rowView = convertView;

		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.canvas_size_preset_row, parent, false);
		} 
		// If inflation gives no row, an empty View is returned instead of null.
		if (rowView == null) return new View(context);

		Preset preset = getItem(position);

		View view1, view2, view3, view4;

		view1 = rowView.findViewById(R.id.canvas_size_preset_preview_image);
		if (view1 != null)
		{
			// Dividing by the longer side makes that side equal maxPreviewSize and keeps the
			// ratio; e.g. 2000x1000 with maxPreviewSize 100 gives scale 20 and a 100x50 box.
			float scale = (float) Math.max(preset.getWidth(), preset.getHeight()) /maxPreviewSize;
			LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams((int) (preset.getWidth()/scale), (int) (preset.getHeight()/scale));
			view1.setLayoutParams(params);
		}
		view2 = rowView.findViewById(R.id.canvas_size_preset_name);
		if (view2 != null)
		{
			((TextView) view2).setText(preset.getName());
		}
		view3 = rowView.findViewById(R.id.canvas_size_preset_width);
		if (view3 != null)
		{
			((TextView) view3).setText(preset.getWidth() + "");
		}  
		view4 = rowView.findViewById(R.id.canvas_size_preset_height);
		if (view4 != null)
		{
			((TextView) view4).setText(preset.getHeight() + "");
		}  
		return rowView;
	}   
}
