/*
 * Lists gallery entries as rows, each with a thumbnail, a name and a broken-preview marker, backed
 * by a memory cache of decoded thumbnails. getView takes a thumbnail from the cache or decodes it
 * from disk, but only while the entry's recorded modification time still matches its file.
 * Otherwise it evicts the key, shows a loading icon and starts a ThumbnailLoadTask. The task
 * fetches a fresh item from the ItemProvider, writes it back into ArtRageUtil.entries, caches its
 * decoded thumbnail and reports the position through onThumbnailReady. setListener must be called
 * before any row can start a load.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.List;

public class GalleryAdapter2 extends ArrayAdapter<ImageItem2> {

	private final Context context;

	////////////////////////////////////////////////////////////////////////////

	private LruCache<String, Bitmap> bitmapCache;	// key is a thumbnail path, value is bitmap

	/**
	 * Caps the cache at one eighth of the maximum heap, counted in kilobytes. For a 256 MB heap
	 * that is 262144 / 8 = 32768 KB, room for 32 thumbnails of 512x512 ARGB_8888 at 1024 KB each.
	 */
	private void initCache() {
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return kbSize(key, bitmap);
			}

			protected int kbSize(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Keeps the first bitmap stored under a key and ignores later ones, so a replacement only
	 * lands after evictBitmap removes the old entry.
	 */
	public void cacheBitmap(String key, Bitmap bitmap) {
		if (getCachedBitmap(key) == null) {
			if (bitmapCache == null) { initCache(); }
			if (bitmapCache != null && key != null && bitmap != null) {
				bitmapCache.put(key, bitmap);
			}
		}
	}

	public void evictBitmap(String key) {
		if (bitmapCache != null) {
			bitmapCache.remove(key);
		}
	}

	public Bitmap getCachedBitmap(String key) {
		if (bitmapCache == null) { initCache(); }
		return bitmapCache.get(key);
	}

	protected ItemProvider listener;
	public static String placeholderName = "";
	public static int instanceCount = 0;

	////////////////////////////////////////////////////////////////////////////

	public GalleryAdapter2(Context context, List<ImageItem2> objects) {
		super(context, R.layout.gallerylistline, R.id.tmp, objects);
		this.context = context;

		initCache();
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(R.layout.gallerylistline, parent,
					false);
		}

		if (getCount() > 0 && position >= 0 && position < getCount()) {
			if (convertView != null && position >= 0 && position < getCount() && getCount() > 0) {
				convertView.setTag(Integer.valueOf(position));

				// The gallery's background refresh changes the list holding its lock, so the
				// position is checked again under the lock before the read.
				ImageItem2 gi;
				synchronized (ArtRageUtil.entries) {
					gi = position < getCount() ? getItem(position) : null;
				}

				if (gi == null) {
					// A blank view is returned for a position that vanished during the refresh,
					// instead of a row built from a wrong entry.
					return new View(context);
				}

				// check cache to see if bitmap for this file exists.  if not, try to load from filesystem.  if still not, initiate loading
				Bitmap bmp = null;
				// A changed modification time marks the thumbnail as stale, so bmp stays null and
				// the row goes down the reload branch below.
				if (gi.getLastModified() == gi.getFile().lastModified()) {
					bmp = getCachedBitmap(gi.getResolvedPath());
					if (bmp == null && new File(gi.getResolvedPath()).exists()) {
						bmp = BitmapFactory.decodeFile(gi.getResolvedPath());
						if (bmp != null) {
							cacheBitmap(gi.getResolvedPath(), bmp);
						}
					}
				}

				if (bmp != null) {
					if (convertView.findViewById(R.id.loadingIcon) != null) {
						convertView.findViewById(R.id.loadingIcon).setVisibility(View.GONE);
					}

					if (convertView.findViewById(R.id.preview) != null) {
						convertView.findViewById(R.id.preview).setVisibility(View.VISIBLE);

						// resize image according to current orientation
						float imgWidth = bmp.getWidth();
						float imgHeight = bmp.getHeight();
						float adjustedWidth = 0;
						float adjustedHeight = 0;

						// The longer side is fitted to 140 * displayScale and the other side keeps
						// the aspect ratio; a 200x100 bitmap at displayScale 2 becomes 280x140.
						if (imgWidth > imgHeight) {
							adjustedWidth = 140 * MainActivity.displayScale;
							adjustedHeight = (imgHeight * (140 * MainActivity.displayScale / imgWidth));
						} else {
							adjustedWidth = (imgWidth * (140 * MainActivity.displayScale / imgHeight));
							adjustedHeight = 140 * MainActivity.displayScale;
						}

						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)adjustedWidth, (int)adjustedHeight);
						convertView.findViewById(R.id.preview).setLayoutParams(lp);

						convertView.findViewById(R.id.preview).setBackgroundDrawable(new BitmapDrawable(bmp));
					}
				} else {
					// Dropping the key first lets the background task's cacheBitmap store the new
					// thumbnail, since cacheBitmap never overwrites an existing entry.
					evictBitmap(gi.getResolvedPath());

					if (convertView.findViewById(R.id.loadingIcon) != null) {
						convertView.findViewById(R.id.loadingIcon).setVisibility(View.VISIBLE);
					}

					if (convertView.findViewById(R.id.preview) != null) {
						convertView.findViewById(R.id.preview).setVisibility(View.INVISIBLE);
					}

					loadThumbnailAsync(position);
				}
				
				if (gi.getFile() != null) {
					if (convertView.findViewById(R.id.name) != null) {
						TextView name = (TextView) convertView.findViewById(R.id.name);
						// Shows the file name without its last four characters.
						name.setText(gi.getFile().getName().substring(0, gi.getFile().getName().length() - 4));
					}
				}

				if (gi.isDisplayable() == false) {
					if (convertView.findViewById(R.id.preview_broken) != null) {
						convertView.findViewById(R.id.preview_broken).setVisibility(View.VISIBLE);
					}
				} else {
					if (convertView.findViewById(R.id.preview_broken) != null) {
						convertView.findViewById(R.id.preview_broken).setVisibility(View.GONE);
					}
				}
			} else {
				ArtRageUtil.logWarning("GalleryArrayAdapterNew getView - getCount(): " + getCount() + ", position: " + position);
			}
		} else {
			ArtRageUtil.logVerbose("GalleryArrayAdapterNew getView - getCount(): " + getCount() + ", position: " + position);
		}

		return convertView;
	}
	
	public void setListener(ItemProvider callback){
		this.listener = callback;
	}

	void loadThumbnailAsync(int position) {
		ThumbnailLoadTask task = new ThumbnailLoadTask();		
		task.execute(position);
	}

	private class ThumbnailLoadTask extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
	    protected Integer doInBackground(Integer... positions) {
	        return doLoad(positions);
	    }
		
		@Override
		protected void onPostExecute(Integer pos) {
			notifyLoaded(pos);
		}
		
		protected Integer doLoad(Integer... positions) {
			Integer pos = -1;
			if (positions.length > 0) {
				// Clamps the index into the current list; with 10 entries, position 12 becomes 9,
				// and with an empty list any position becomes 0.
				positions[0] = Math.max(0, Math.min(ArtRageUtil.entries.size()-1, positions[0]));
				
				ImageItem2 gi = listener.getGalleryItem(positions[0]);
				if (gi == null) {
					return -1;
				}
				// update the ImageItem2 entry in entries array with the new ImageItem2 object (with thumbnail)
				for (int i = 0; i < ArtRageUtil.entries.size(); i++) {
					// Every entry whose file name matches, ignoring case, is replaced with the
					// fresh item, not only the one at the clamped position.
					if (ArtRageUtil.entries.get(i).getFile().getName().equalsIgnoreCase(gi.getFile().getName())) {
						ArtRageUtil.entries.set(i, gi);
					}
				}

				Bitmap bmp = BitmapFactory.decodeFile(gi.getResolvedPath());
				String key = gi.getResolvedPath();

				// Cached under the same resolved-path key that getView looks up; a null decode is
				// not stored.
				cacheBitmap(key, bmp);

				pos = positions[0];
			}
			return pos;
		}
		
		/**
		 * Runs on the UI thread via onPostExecute; the range check skips a -1 result and positions
		 * left invalid by a list that shrank meanwhile.
		 */
		protected void notifyLoaded(Integer pos) {
			if (pos >= 0 && ArtRageUtil.entries != null && pos < ArtRageUtil.entries.size()) {

				if (listener != null)
					listener.onThumbnailReady(pos);

			}
		}
	};
}
