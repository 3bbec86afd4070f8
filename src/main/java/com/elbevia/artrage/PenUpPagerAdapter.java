/*
 * Pages through a fixed list of PresetPreview items in a ViewPager. Each page shows the item's
 * preview bitmap and, when it has one, its label. The inflated full_screen_penup_image layout is
 * both the page view and the key that isViewFromObject compares and destroyItem removes.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.List;

public class PenUpPagerAdapter extends PagerAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	private List<PresetPreview> items;

	public PenUpPagerAdapter(Activity activity, List<PresetPreview> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Reads the list on every call, so the list passed to the constructor must not be null.
		return items.size();
	}	

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, int position) {
		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.full_screen_penup_image,
				container, false);

		if (viewLayout != null && position >= 0 && position < items.size()) {			
			PresetPreview item = items.get(position);
			
			ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.penup_imgDisplay);
			if (imgDisplay != null) {
				imgDisplay.setImageBitmap(item.getPreview());
			}
			
			TextView description = (TextView) viewLayout.findViewById(R.id.penup_description);
			if (description != null) {
				description.setText(item.getLabel());
				// A null or empty label hides the description view entirely.
				if (item.getLabel() != null && item.getLabel().compareTo("") != 0) {
					description.setVisibility(View.VISIBLE);
				} else {
					description.setVisibility(View.GONE);
				}
			}
			
			((ViewPager) container).addView(viewLayout);
			return viewLayout;
		} else {
			// An out-of-range position adds no view and returns null as its key.
			return null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}
}
