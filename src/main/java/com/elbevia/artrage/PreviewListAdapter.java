/*
 * Shows gallery entries as rows using the thumbnails each ImageItem2 already holds, without
 * loading anything itself. Rows with no usable thumbnail show a loading icon. The row whose file
 * name matches the static highlightedName, ignoring case, gets a lime-green background, provided
 * the entry is displayable and not large.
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

public class PreviewListAdapter extends ArrayAdapter<ImageItem2> {

	private Context context;

    protected PreviewListAdapter(Context context){
        // Starts with no items and resource 0; getView inflates its own rows, and items are added
        // through the ArrayAdapter methods.
        super(context, 0);
        this.context = context;
    }


	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			LayoutInflater inflater = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(R.layout.gallerylistline, parent,
					false);
		}

		if (getCount() > 0 && position >= 0 && position < getCount() && convertView != null) {
			if (position >= 0 && position < getCount()) {
				ImageItem2 gi = getItem(position);
				
				// A recycled bitmap is treated like a missing one because it can no longer be
				// drawn.
				if (gi.getThumbnail() == null || gi.getThumbnail().isRecycled()) {
					convertView.findViewById(R.id.loadingIcon).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.preview).setVisibility(View.INVISIBLE);
				} else {
					convertView.findViewById(R.id.loadingIcon).setVisibility(View.GONE);
					convertView.findViewById(R.id.preview).setVisibility(View.VISIBLE);
				}
				
				if (gi.getThumbnail() != null && !gi.getThumbnail().isRecycled()) {
					ImageView preview = (ImageView) convertView.findViewById(R.id.preview);
					preview.setImageBitmap(gi.getThumbnail());
				}

				if (gi.getFile() != null) {
					TextView name = (TextView) convertView.findViewById(R.id.name);
					// The label is the file name minus its last four characters.
					name.setText(gi.getFile().getName().substring(0, gi.getFile().getName().length() - 4));
				}

				if (gi.isDisplayable() == false) {
					convertView.findViewById(R.id.preview_broken).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.preview_broken).setVisibility(View.GONE);
				}

				// Clears any highlight first, because a recycled row may still carry the
				// background from an earlier position.
				convertView.setBackgroundColor(0x00000000);
				if (gi.isLarge() == false && gi.isDisplayable() == true && gi.getFile() != null && gi.getFile().getName().compareToIgnoreCase(highlightedName) == 0) {
					convertView.setBackgroundResource(R.color.lime_green);
				}
			}
		}
		return convertView;
	}

	public static int highlightCount = 0;
	public static String highlightedName = "";
}
