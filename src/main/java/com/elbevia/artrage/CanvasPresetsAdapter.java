/*
 * Shows Preset items as rows from the canvaspresetslist layout, each with a preview image and a
 * display name.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.List;

public class CanvasPresetsAdapter extends ArrayAdapter<Preset> {

	private final Context context;

	public CanvasPresetsAdapter(Context context,List<Preset> layerinfo) {

		super(context, R.layout.canvaspresetslist,  layerinfo);

		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call; convertView is never reused.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.canvaspresetslist, parent, false);

		if(rowView!=null && position>=0 && position<getCount()){

			Preset preset=getItem(position);

			// Rows for presets without a preview keep the layout's default image.
			if(preset.getPreview()!=null)
				((ImageView)rowView.findViewById(R.id.preview)).setImageBitmap(preset.getPreview());
			((TextView)rowView.findViewById(R.id.name)).setText(preset.getDisplayName());
		}

		return rowView;
	}

}
