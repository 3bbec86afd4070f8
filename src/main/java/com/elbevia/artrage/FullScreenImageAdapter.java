/*
 * Builds one full-screen ViewPager page for each entry in the shared ArtRageUtil.entries list.
 * Each page is an inflated full_screen_image layout, and that layout is also the key the pager
 * tracks. instantiateItem first shows the entry's resolved-path image with zoom off. If the
 * preview-path image decodes, it swaps that in and turns zoom on; otherwise it shows a loading
 * icon and asks the ImageCallback for the full-size image. setCallback has to be called before
 * pages are built, or full-size requests are dropped and the image view is handed a null callback.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elbevia.artrage.oils.R;

import java.io.File;

public class FullScreenImageAdapter extends PagerAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	public ImageCallback callback;

	// constructor
	public FullScreenImageAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		if (ArtRageUtil.entries != null) {
			return ArtRageUtil.entries.size();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Keys are the layout views returned by instantiateItem, so identity comparison matches
		// each page to its own view; the cast needs the layout root to be a RelativeLayout.
		return view == ((RelativeLayout) object);
	}
	
	static int instanceCount = 0;

	@Override
	public Object instantiateItem(final ViewGroup container, int position) {
		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.full_screen_image,
				container, false);
		
		if (ArtRageUtil.entries != null) {

			viewLayout.setTag(Integer.valueOf(position));

			final TouchImageView imgDisplay;

			imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			ImageItem2 gi = ArtRageUtil.entries.get(position);

			if (gi.isDisplayable()) {
				imgDisplay.setVisibility(View.VISIBLE);

				// Set small bitmap temporarily
				imgDisplay.setActivityCallBack(this.callback);
				imgDisplay.setTag(Integer.valueOf(position));
				imgDisplay.touchEnabled = gi.isDisplayable();
				imgDisplay.setImageBitmap(ArtRageUtil.withCheckerBackground(BitmapFactory.decodeFile(gi.getResolvedPath()), activity));

				imgDisplay.setZoomEnabled(false);

				// If the full-size image exists, set the full size
				boolean finished = false;
				// Runs only when the preview path is non-empty and the file exists. A file that
				// fails to decode leaves the first image in place and falls through to a full-size
				// request.
				if (gi.getPreviewPath().compareTo("") != 0 && new File(gi.getPreviewPath()).exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(gi.getPreviewPath());

					if (bitmap != null) {
						imgDisplay.setImageBitmap(ArtRageUtil.withCheckerBackground(bitmap, activity));
						imgDisplay.setZoomEnabled(true);
						int[] dims = {bitmap.getWidth(), bitmap.getHeight()};
						if (viewLayout.findViewById(R.id.loading_full_size_preview_icon) != null) {
							viewLayout.findViewById(R.id.loading_full_size_preview_icon).setVisibility(View.GONE);
						}
						finished = true;
					}
				}

				if (!finished) {
					if (viewLayout.findViewById(R.id.loading_full_size_preview_icon) != null) {
						viewLayout.findViewById(R.id.loading_full_size_preview_icon).setVisibility(View.VISIBLE);
					}
					requestFullSize(position);
				}
			} else {
				imgDisplay.setVisibility(View.GONE);
			}

			boolean imagable = ArtRageUtil.entries.get(position).isDisplayable();

			int toobigVisibility = View.VISIBLE;
			// The size warning shows only for large entries, and the broken-preview notice only
			// for entries that are not displayable, whichever image branch ran above.
			if (ArtRageUtil.entries.get(position).isLarge() == false) { toobigVisibility = View.GONE; }
			viewLayout.findViewById(R.id.tooBig_popup).setVisibility(toobigVisibility);

			viewLayout.findViewById(R.id.preview_broken_popup).setVisibility(imagable ? View.GONE : View.VISIBLE);
		}
		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

	/**
	 * Without a callback set, no request goes out and the page keeps showing the loading icon.
	 */
	void requestFullSize(int position) {
		if (this.callback != null) {
			this.callback.requestFullSize(position);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

	public void setCallback(ImageCallback callback) {
		this.callback = callback;
	}
}
