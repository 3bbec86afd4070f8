/*
 * Shows the paintings held in the shared ArtRageUtil.entries list as a full-screen, swipeable
 * pager. The action bar shows each page's name, date and pixel size, and buttons rename, delete,
 * duplicate, share or rotate the current painting. The pager's adapter talks back through an
 * ImageCallback: it asks for a full-size preview, which PreviewLoaderTask renders off the UI
 * thread, writes as a PNG into the previews directory and hands back to onPageSelected to replace
 * the page image. Tapping the tap-to-open area sets paintingIsOpening, returns the chosen index to
 * the caller and finishes. Pager positions index ArtRageUtil.entries, which can change while a
 * preview is being made, so the task re-finds its painting by file name before writing results
 * back.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FullScreenViewActivity extends BaseActivity {

	ArrayList<String> path  = new ArrayList<String>();
	
	static boolean scrollEnabled = true;
	private GestureDetector gestureDetector;

	private Timer timer;
	/**
	 * Set once a painting starts opening; while true, the title tap no longer renames, the Up
	 * button no longer navigates back and setCurrentPage will not start a second load.
	 */
	private boolean paintingIsOpening = false;
    private String tmpTitle = "";

	/**
	 * While true, PreviewLoaderTask neither builds a preview nor applies one; being static, its
	 * value is shared with code outside this instance.
	 */
	static public boolean loadingImage = false;
	
	/**
	 * Handed to each adapter built here; onDestroy drops it, and applyPreviewResult and
	 * writePreviewPng test it for null before use.
	 */
	private ImageCallback mActivityCallback;

	// Adapter for the fullscreen gallery
	private FullScreenImageAdapter adapter;
	private MyViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("","ON CREATE");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_gallery);
		// Find Action Bar and activate Up Feature
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle("");

			// Adds right padding, sized by seekbar_padding, to the system home view when that view
			// can be found.
			final View aView = findViewById(android.R.id.home);
			if (aView != null) {
				aView.setPadding(0, 0, (int) getResources()
						.getDimension(R.dimen.seekbar_padding), 0);
			}

			LayoutInflater lf = LayoutInflater.from(this);
			View customView = lf.inflate(R.layout.preview_title,
					new LinearLayout(this), false);
			// Tapping the custom title renames the painting on the current page, passing an empty
			// string as the new name, unless a painting is already opening.
			customView.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					if (!paintingIsOpening) {
						renamePainting(viewPager.getCurrentItem(), "");
					}
				}
			});
			getActionBar().setCustomView(customView);

			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);
		}
		viewPager = (MyViewPager) findViewById(R.id.pager);

		// Cannot instantiate the ViewPager
		if (viewPager == null) {

			finish();
		}
		// Retrieve the index from the intent
		int position = getIntent().getIntExtra("position", -1);

		// The adapter calls back into these methods. Page views are looked up by tag, so each page
		// view must carry its page index as its tag for onPageSelected to find it.
		mActivityCallback = new ImageCallback() {
			public void onPageSelected(int pageIndex) {
				View aView = null;
				if (viewPager != null) {
					aView = viewPager.findViewWithTag(pageIndex);
				} else {
					return;
				}

				if (aView != null) {

					TouchImageView touchImgView = (TouchImageView) aView
							.findViewById(R.id.imgDisplay);

					if (touchImgView != null) {
						boolean bmpAssigned = false;
						Bitmap bm  = null;

						// The rendered preview PNG is preferred: when it decodes, zoom is enabled,
						// the action-bar info is refreshed if this is the page on screen, and the
						// zoom is reset for the new image.
						if (ArtRageUtil.entries.get(pageIndex).getPreviewPath().compareTo("") != 0 && new File(ArtRageUtil.entries.get(pageIndex).getPreviewPath()).exists()) {
							bm = BitmapFactory.decodeFile(ArtRageUtil.entries.get(pageIndex).getPreviewPath());

							if (bm != null) {
								touchImgView.setImageBitmap(ArtRageUtil.withCheckerBackground(bm, FullScreenViewActivity.this));
								touchImgView.setZoomEnabled(true);
								bmpAssigned = true;

								if (viewPager.getCurrentItem() == pageIndex)
									updatePaintingInfo(pageIndex);

								touchImgView.resetZoom();
							}
						}
						// Without a decodable preview the page falls back to the entry's resolved
						// path, and zooming is turned off for that image.
						if (bmpAssigned == false) {
							bm = BitmapFactory
									.decodeFile(ArtRageUtil.entries.get(pageIndex).getResolvedPath());
							touchImgView.setImageBitmap(ArtRageUtil.withCheckerBackground(bm, FullScreenViewActivity.this));
							touchImgView.setZoomEnabled(false);
							bmpAssigned = true;
						}
						aView.invalidate();
						adapter.notifyDataSetChanged();
					}
					// The loading icon is hidden whichever image was assigned.
					if (aView.findViewById(R.id.loading_full_size_preview_icon) != null) {
						aView.findViewById(R.id.loading_full_size_preview_icon).setVisibility(View.GONE);
					}
				}
			}

			public void setCurrentPage(int index) {
				// Opens only entries that are displayable and whose file still exists; otherwise a
				// toast reports the missing file. The paintingIsOpening check makes repeated taps
				// start at most one load.
				if (ArtRageUtil.entries.get(index).isDisplayable() && ArtRageUtil.entries.get(index).getFile().exists()){
					if (!paintingIsOpening) {
						paintingIsOpening = true;
						loadPaintingByPosition(index);
					}
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.file_doesnt_exist), Toast.LENGTH_LONG).show();
				}
			}

			public void onReset() {
				doHideUI();
			}

			@Override
			public int getCurrentPage() {
				if (viewPager == null)
					return 0;
				else
					return viewPager.getCurrentItem();

			}

			@Override
			public void onPathChanged(String previewFullFilePath) {
				notifyMedia(previewFullFilePath);
			}

			@Override
			public void requestFullSize(int position) {
				// Each request starts its own PreviewLoaderTask; the rendered result comes back
				// through onPageSelected on the UI thread.
				new PreviewLoaderTask().execute(position);
			}
		};

		// Initialize the adapter and inject the adapter into the viewpager
		adapter = new FullScreenImageAdapter(this);
		adapter.setCallback(mActivityCallback);

		viewPager.setAdapter(adapter);
		// The 20-pixel page gap is multiplied by MainActivity.displayScale so it scales with the
		// display.
		viewPager.setPageMargin((int) (20 * MainActivity.displayScale));
		// Register OnPageChangeListener
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int pageSelected) {
				// Records the new page in CurrentPageState. If the page's image view holds no
				// bitmap, one is decoded the same way as in the callback's onPageSelected: preview
				// PNG first with zoom, else the resolved path without zoom.
				checkIfPaintingIsSuitable(pageSelected);
				updatePaintingInfo(pageSelected);

				CurrentPageState.page = pageSelected;
				CurrentPageState.name = ArtRageUtil.entries.get(pageSelected)
						.getFile().getName();

				// Returns early when no page view with this tag, or no image view inside it,
				// exists yet.
				if (viewPager.findViewWithTag(pageSelected) == null
						|| viewPager.findViewWithTag(pageSelected)
								.findViewById(R.id.imgDisplay) == null)
					return;
				TouchImageView img = (TouchImageView) viewPager
						.findViewWithTag(pageSelected).findViewById(
								R.id.imgDisplay);

				if (img != null) {
					BitmapDrawable bmp = ((BitmapDrawable) img.getDrawable());
					if (bmp == null || bmp.getBitmap() == null) {
						ArtRageUtil.logWarning("BITMAP ATTACHED TO THE FULL SCREEN PREVIEW "
								+ pageSelected + " IS NULL");
						Bitmap bm = null;

						boolean bmpAssigned = false;

						if (ArtRageUtil.entries.get(pageSelected).getPreviewPath().compareTo("") != 0 && new File(ArtRageUtil.entries.get(pageSelected).getPreviewPath())
								.exists()) {
							bm = BitmapFactory.decodeFile(ArtRageUtil.entries.get(pageSelected).getPreviewPath());
							if (bm != null) {
								img.setImageBitmap(ArtRageUtil.withCheckerBackground(bm, FullScreenViewActivity.this));
								img.setZoomEnabled(true);
								bmpAssigned = true;

							}
						}
						if (bmpAssigned == false) {
							bm = BitmapFactory
									.decodeFile(ArtRageUtil.entries.get(pageSelected)
											.getResolvedPath());
							img.setImageBitmap(ArtRageUtil.withCheckerBackground(bm, FullScreenViewActivity.this));
							img.setZoomEnabled(false);
							bmpAssigned = true;

						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});


		viewPager.setPageTransformer(false, new ViewPager.PageTransformer()
        {
            // Amount to scale adjacent views when they appear.
            float a = 0.75f;

            // Pages at or left of the centre (position -1 to 0) are drawn unchanged. A page coming
            // in from the right (0 to 1) is shifted back by its own offset so it stays in place,
            // and it fades and shrinks from full size toward 0.75. At position 0.5 this gives
            // alpha 0.5, translationX -0.5 × width and scale 0.75 + 0.25 × 0.5 = 0.875. Pages
            // further away are hidden.
            @Override
            public void transformPage(View view, float position)
            {
                if (position < -1)
                {
                    view.setAlpha(0);
                }
                else if (position <= 0)
                {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                else if (position <= 1)
                {
                    view.setAlpha(1-position);
                    view.setTranslationX(view.getWidth()*-position);

                    float scale = a + (1 - a) * (1 - Math.abs(position));
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                }
                else
                {
                    view.setAlpha(0);
                }
            }
        });

		// displaying selected image first
		viewPager.setCurrentItem(position);
		
		isUiVisible = true;
		// Fills in the tap-to-open text and action-bar info for the starting page.
		checkIfPaintingIsSuitable(position);
		updatePaintingInfo(position);
		
		// The task runs on the timer's own thread, not the UI thread. After 2000 ms it clears
		// GalleryActivity.openingPaintingPreview.
		timer = new Timer();
		TimerTask mPreviewTimerTask = new TimerTask() {
			@Override
			public void run() {
				GalleryActivity.openingPaintingPreview = false;
				ArtRageUtil.logWarning("openingPaintingPreview = false");
			}
		};
		timer.schedule(mPreviewTimerTask, 2000);
	}


    /**
     * Public and static, so other classes can read whether the action bar and popup button bar are
     * shown; onCreate sets it back to true.
     */
    static public boolean isUiVisible = true;
	/**
	 * Each call flips isUiVisible and slides popup_button_bar by pods_button_width: down out of
	 * view when hiding, and back from that offset to 0 when showing. setFillAfter keeps the bar at
	 * its end position, and the action bar is shown or hidden to match.
	 */
	protected void doHideUI() {
		
		isUiVisible = !isUiVisible;
		
		final float translate = getResources().getDimension(R.dimen.pods_button_width);
		TranslateAnimation animation;
		animation = new TranslateAnimation(0,0,isUiVisible? translate : 0,isUiVisible ? 0 : translate);
		animation.setDuration(200);
		animation.setInterpolator( new AccelerateInterpolator(1.f));
        animation.setFillAfter(true);
		findViewById(R.id.popup_button_bar).startAnimation(animation);	 
		if ( isUiVisible ) getActionBar().show();
		else getActionBar().hide();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up is ignored while a painting is opening, but the item still counts as handled.
			if (!paintingIsOpening) {
				// app icon in action bar clicked; go home
				onBackPressed();
			}
			return true;
		default:

			return super.onOptionsItemSelected(item);
		}
	}

	// update info for pictures in the action bar - date last modified and size
	private void updatePaintingInfo(int position) {
		if (ArtRageUtil.entries.size() > 0) {

			// Because && binds before ||, the size is re-read when the preview file exists and the
			// stored width is not positive, or whenever the stored height is not positive.
			// inJustDecodeBounds fills only outWidth and outHeight without decoding pixels; a file
			// that cannot be decoded gives -1 for both.
			if (new File(ArtRageUtil.entries.get(position).getPreviewPath()).exists()
					&& ArtRageUtil.entries.get(position).getWidth() <= 0 || ArtRageUtil.entries.get(position)
							.getHeight() <= 0) {
				ImageItem2 gItem = ArtRageUtil.entries.get(position);
				
				// Image dimensions
				BitmapFactory.Options bmpFacOpt = new BitmapFactory.Options(); 
				bmpFacOpt.inJustDecodeBounds=true; 
			    BitmapFactory.decodeFile(gItem.getPreviewPath(), bmpFacOpt); 
			
			    int[] w_h = new int[] { bmpFacOpt.outWidth, bmpFacOpt.outHeight }; 
				ArtRageUtil.logDebug("updatePaintingInfo " + gItem.getBaseName() + ": "
						+ w_h[0] + " x " + w_h[1]);
				gItem.setSize(w_h);
		
				if (ArtRageUtil.entries.size() > position) {
					ArtRageUtil.entries.set(position, gItem);
					adapter.notifyDataSetChanged();
				}
			}
			// Date and size are joined with a comma, e.g. a date followed by ", 1024 x 768". A
			// lastModified of -1 drops the date, and a non-positive width or height drops the
			// size.
			String info = (String) (ArtRageUtil.entries.get(position).getLastModified() != -1 ? formatDate(ArtRageUtil.entries.get(position)
					.getLastModified()) : "");

			if (ArtRageUtil.entries.get(position).getWidth() > 0
					&& ArtRageUtil.entries.get(position).getHeight() > 0) {
				if (info.compareTo("") != 0)
					info = info + ", ";

				info = info + ArtRageUtil.entries.get(position).getWidth() + " x "
						+ ArtRageUtil.entries.get(position).getHeight();
			}
			((TextView) getActionBar().getCustomView().findViewById(
					R.id.preview_title)).setText(ArtRageUtil.entries.get(position)
					.getBaseName());
			((TextView) getActionBar().getCustomView().findViewById(
					R.id.preview_info)).setText(info);
		}
	}

	private CharSequence formatDate(long aTime) {
		// Uses the date format for the user's locale and settings.
		return DateFormat.getDateFormat(this).format(new Date(aTime));
	}

	// Function to load painting by position

	void loadPaintingByPosition(int position) {
		((TextView) findViewById(R.id.tap_to_open_text)).setTextColor(getResources().getColor(R.color.light_lime_green));
		((TextView) findViewById(R.id.tap_to_open_text)).setScaleX(1.08F);
		((TextView) findViewById(R.id.tap_to_open_text)).setScaleY(1.08F);
		// The caller receives the index as LOAD_PAINTING_POSITION with RESULT_OK, and the main
		// canvas is hidden before the activity finishes. The tap-to-open text is recoloured and
		// enlarged just before this.
		Intent data = new Intent();
		data.putExtra("LOAD_PAINTING_POSITION", position);
		setResult(RESULT_OK, data);
		MainActivity.mainView.showCanvas(false);

		finish();
	}
	
	// Check if painting is suitable for opening.
	protected void checkIfPaintingIsSuitable(int position) {
		// Indexes outside entries are ignored, leaving the tap-to-open text as it was; otherwise
		// it is shown only for displayable entries.
		if (ArtRageUtil.entries.size() > 0 && position >= 0 && position < ArtRageUtil.entries.size()) {
			
			boolean suitable = ArtRageUtil.entries.get(position).isDisplayable();
			
			findViewById(R.id.tap_to_open_text)
					.setVisibility(suitable ? View.VISIBLE : View.GONE);
		}
	}
	public void onClick(View v) {
		// Bottom-bar buttons act on the current page only when there are files and the pager index
		// lies inside entries. Rotation passes -90 for left and 90 for right.
		if (hasFiles()
				&& viewPager.getCurrentItem() >= 0
				&& viewPager.getCurrentItem() < ArtRageUtil.entries.size())
			switch (v.getId()) {
			case R.id.delete_painting:

				deletePainting(viewPager.getCurrentItem());
				break;
			case R.id.duplicate_painting:

				duplicatePainting(viewPager.getCurrentItem(), "");
				break;
			case R.id.share_painting:

				sharePainting(viewPager.getCurrentItem(), 0);
				break;
			case R.id.rotate_left:

				rotatePainting(viewPager.getCurrentItem(), -90);
				break;
			case R.id.rotate_right:

				rotatePainting(viewPager.getCurrentItem(), 90);
				break;
			default:
				break;
			}
	}
	
	@SuppressWarnings("unused")
	private void doPaintingAction(int position) {

		// Maps a menu index to an action on the current page: 0, 1 and 2 rotate by -90, 90 and 180
		// degrees, 3 duplicates and 4 deletes; other values do nothing.
		switch (position) {
		case 0:
			rotatePainting(viewPager.getCurrentItem(), -90);
			break;
		case 1:
			rotatePainting(viewPager.getCurrentItem(), 90);
			break;
		case 2:
			rotatePainting(viewPager.getCurrentItem(), 180);
			break;
		case 3:
			duplicatePainting(viewPager.getCurrentItem(), "");
			break;
		case 4:
			deletePainting(viewPager.getCurrentItem());
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void showToast(final String message) {
		// Posted to the UI thread so it can be called from background work; a null message shows
		// nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message != null) {
					Toast.makeText(FullScreenViewActivity.this, message,
							Toast.LENGTH_LONG).show();
					ArtRageUtil.logDebug("############# TOAST: " + message);
				}
			}
		});
	}

	@Override
	void showToast(final int stringId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FullScreenViewActivity.this, stringId,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	private int getPositionForName(String fileName) {
		int position = 0;
		// Linear search by exact, case-sensitive file name. It returns entries.size() when nothing
		// matches, so with three entries and no match it returns 3, and callers must check the
		// result before indexing.
		while (position < ArtRageUtil.entries.size()
				&& ArtRageUtil.entries.get(position).getFile().getName().compareTo(fileName) != 0)
			position += 1;
		return position;
	}

	private void addNewPaintings() {
		ArtRageUtil.logDebug("addNewPaintings(): " + String.valueOf(ArtRageUtil.entries.size()));
		String[] files = ArtRageUtil.listPaintings();
		int i = 0;
		// Adds each listed painting whose name is not already in entries, comparing names without
		// regard to case. Files of length 0 are skipped, which File.length also reports for files
		// that do not exist, as are files for which loadPaintingPreview returns null. The adapter
		// is notified after each addition.
		while (i < files.length) {
			int j = 0;
			boolean paintingAlreadyShown = false;
			while (j < ArtRageUtil.entries.size() && paintingAlreadyShown == false) {
				if (j < ArtRageUtil.entries.size() && ArtRageUtil.entries.get(j) != null
						&& ArtRageUtil.entries.get(j).getFile().getName()
								.compareToIgnoreCase(files[i]) == 0) {
					paintingAlreadyShown = true;
					break;
				}
				j++;

			}
			if (!paintingAlreadyShown) {
				ArtRageUtil.logWarning("files[i]: " + files[i]);

				File file = new File(ArtRageUtil.saveDir + files[i]);
				if (file.length() > 0) {

					ImageItem2 g = loadPaintingPreview(files[i]);

					if (g != null) {
						ArtRageUtil.entries.add(g);
						adapter.notifyDataSetChanged();
					}
				}
			}
			i += 1;

		}
	}

	private String getDuplicateAppendix(String filename) {
		// Drops the last four characters (the extension, such as ".ptg") and builds a copy name
		// from the rest. A name ending in the duplicate appendix gets "2"; a name with a numeric
		// suffix after its last appendix gets the first free number, counting up from that suffix;
		// anything else gets the appendix added at the end. If the resulting .ptg already exists,
		// the method runs again on that name.
		String copyNameBase = filename.substring(0, filename.length() - 4);

		String resultFilename = "";
		boolean createdNewString = false;
		if (copyNameBase.contains(getResources().getString(
				R.string.duplicate_appendix))) {
			if (copyNameBase.lastIndexOf(getResources().getString(
					R.string.duplicate_appendix)) == copyNameBase.length()
					- getResources().getString(R.string.duplicate_appendix)
							.length()) {
				resultFilename = copyNameBase + "2";
				createdNewString = false;
			} else {

				try {
					String base = (String) copyNameBase.subSequence(
							0,
							copyNameBase
									.lastIndexOf(getResources().getString(
											R.string.duplicate_appendix)));
					String suffix = (String) copyNameBase
							.subSequence(
									copyNameBase.lastIndexOf(getResources()
											.getString(
													R.string.duplicate_appendix))
											+ getResources()
													.getString(
															R.string.duplicate_appendix)
													.length(),
									copyNameBase.length());
					if (isNumeric(suffix)) {
						ArtRageUtil.logDebug("number behind _Copy");
						int i = Integer.parseInt(suffix);
						// Say the base is "Cat" and the suffix is 3. If the names ending in 3 and
						// 4 both exist, i climbs 3 → 4 → 5 and the result ends in 5.
						while (new File(ArtRageUtil.saveDir + base
								+ getResources().getString(
										R.string.duplicate_appendix) + i
								+ ".ptg").exists()) {
							i += 1;
						}
						resultFilename = base
								+ getResources().getString(
										R.string.duplicate_appendix) + i;

					} else {

						createdNewString = true;
					}
				} catch (IndexOutOfBoundsException e) {
					// If slicing out the base or suffix fails, the plain appendix is added
					// instead.
					createdNewString = true;
				} catch (Error e) {
					createdNewString = true;
				}
			}
		} else {
			resultFilename = copyNameBase;
			createdNewString = true;
		}

		if (createdNewString == true) {
			resultFilename = copyNameBase
					+ getResources().getString(R.string.duplicate_appendix);
		}

		// Recursion stops once a name is produced whose .ptg does not exist in saveDir.
		if (new File(ArtRageUtil.saveDir + "/" + resultFilename + ".ptg")
				.exists()) {
			return getDuplicateAppendix(resultFilename + ".ptg");
		}
		return resultFilename;

	}

	@Override
	public void showBusy(long show) {
		// A value of 0 shows the busy icon; any other value hides it.
		if (findViewById(R.id.gallery_busy_icon) != null)
			findViewById(R.id.gallery_busy_icon).setVisibility(
					show == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	void updateGalleryAdapter(int position) {
		if (ArtRageUtil.entries.size() == 0)
			finish();

		// Builds a fresh adapter rather than reusing the old one, then clamps the requested page
		// into 0 to size − 1: with five entries, 7 becomes 4 and -1 becomes 0.
		adapter = new FullScreenImageAdapter(this);
		adapter.setCallback(mActivityCallback);
		if (viewPager != null) {
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(Math.min(ArtRageUtil.entries.size() - 1,
					Math.max(0, position)));
			checkIfPaintingIsSuitable(viewPager.getCurrentItem());
			updatePaintingInfo(viewPager.getCurrentItem());

		}
	}

	private void updatePager() {
		adapter.notifyDataSetChanged();
		viewPager.invalidate();
	}

	@Override
	void afterRenameFile(int renamedItem, File newFile) {
		ImageItem2 g = ArtRageUtil.entries.get(renamedItem);
		// The entry keeps its slot and only its File changes; the action-bar title is then
		// refreshed from the new base name.
		g.setFile(newFile);

		ArtRageUtil.entries.set(renamedItem, g);
		adapter.notifyDataSetChanged();
		updatePaintingInfo(renamedItem);

	}

	/**
	 * Renders a full-size preview for one position. generatePreview runs on a worker thread
	 * through doInBackground, and applyPreviewResult runs on the UI thread through onPostExecute.
	 * The fields carry the painting name, the possibly updated position and whether a preview path
	 * was set, from the first step to the second.
	 */
	private class PreviewLoaderTask extends AsyncTask<Integer, Void, Void> {
		String paintingName = "";
		int position = -1;
		boolean assigned = false;

		@Override
		protected Void doInBackground(Integer... posis) {

			return generatePreview(posis);
		}

		@Override
		protected void onPostExecute(Void nothing) {

			applyPreviewResult(nothing);
		}

		Bitmap previewBitmap;

		protected Void generatePreview(Integer... posis) {

			if (ArtRageUtil.entries != null) {

				// Only the first argument is used.
				position = posis[0];

				if (FullScreenViewActivity.this.loadingImage == false
						&& position >= 0
						&& position < ArtRageUtil.entries.size() && ArtRageUtil.entries.size() > 0) {
					paintingName = ArtRageUtil.entries.get(position).getFile().getName();
					String paintingPath = paintingName;
					// A name that does not already contain saveDir is joined to it with a
					// separator.
					if (paintingName.contains(ArtRageUtil.saveDir) == false) {
						paintingPath = ArtRageUtil.saveDir + "/" + paintingName;
					}
					File f = new File(paintingPath);

					long[] previewSize = { -1, -1 };

					boolean file_usable = true;
					if (!f.exists() || !f.canRead()) {
						file_usable = false;
					} else {
						// A cached preview PNG that getPreviewPngBmp accepts needs no rendering;
						// the file stays usable and its path is set below.
						if (getPreviewPngBmp(ArtRageUtil.entries.get(position)
								.getFile()) == null) {

							previewSize = GetPaintingDimensions(ArtRageUtil.saveDir + "/"
									+ f.getName());
							// The painting is rejected when either dimension is unknown (-1) or
							// exceeds ImageItem2.maxDimension.
							if (previewSize[0] > ImageItem2.maxDimension
									|| previewSize[1] > ImageItem2.maxDimension
									|| previewSize[0] == -1
									|| previewSize[1] == -1) {

								file_usable = false;
							}

							else {
								// Create a shadow Bitmap
								try {
									// ARGB_8888 takes four bytes per pixel, so a 2000 × 1500
									// painting needs 12,000,000 bytes. On OutOfMemoryError the
									// bitmap is dropped, a collection is requested and the
									// allocation is tried once more before it gives up with null.
									previewBitmap = Bitmap.createBitmap(
											(int) previewSize[0],
											(int) previewSize[1],
											Bitmap.Config.ARGB_8888);
								} catch (OutOfMemoryError er) {
									ArtRageUtil.logWarning("OutOfMemoryError - shadowBitmap");
									if (previewBitmap != null) {
										previewBitmap.recycle();
										previewBitmap = null;
									}
									System.gc();
									try {
										previewBitmap = Bitmap.createBitmap(
												(int) previewSize[0],
												(int) previewSize[1],
												Bitmap.Config.ARGB_8888);
									} catch (OutOfMemoryError er2) {
										previewBitmap = null;
									}
								}

								// A null bitmap, or a -1 dimension returned by
								// GetPTGBitmapForBitmap, marks the painting unusable; otherwise
								// the filled bitmap is written as the preview PNG.
								long[] retValue = previewBitmap == null ? new long[] { -1, -1 } : GetPTGBitmapForBitmap(
										previewBitmap, ArtRageUtil.saveDir + "/"
												+ f.getName(), -1, -1);
								if (retValue[0] == -1 || retValue[1] == -1) {
									file_usable = false;
								} else {
									// save the Bitmap

									writePreviewPng(previewBitmap, f.getName(),
											position);

								}

							}
						}
					}
					System.gc();

					// Entries may have been added, removed or reordered while this ran. If the
					// slot no longer holds the same file name, the position moves to wherever that
					// name now is; if the name is gone, the old position stays.
					if (position < ArtRageUtil.entries.size()
							&& ArtRageUtil.entries.get(position).getFile().getName()
									.compareTo(paintingName) != 0) {
						for (int j = 0; j < ArtRageUtil.entries.size(); j += 1) {
							if (ArtRageUtil.entries.get(j).getFile().getName()
									.compareTo(paintingName) == 0) {
								ArtRageUtil.logWarning("New Position for Big Preview. Old: "
										+ position + " / New: " + j);
								position = j;
								break;
							}
						}
					}

					if (!file_usable) {
						ArtRageUtil.logWarning("FILE NOT SUITABLE: "
								+ f.getName());

						if (position >= 0 && position < ArtRageUtil.entries.size() && ArtRageUtil.entries.size() > 0)
							ArtRageUtil.entries.get(position).setUsable(false);

					} else {
						if (position >= 0 && position < ArtRageUtil.entries.size() && ArtRageUtil.entries
								.size() > 0) {
							// The preview path is the previews dir, plus the painting name without
							// its last four characters, plus ".png". This is the same name
							// writePreviewPng and getPreviewPngBmp use, so "Cat.ptg" maps to
							// "Cat.png".
							String title = MainActivity.getPreviewsDir(false)+paintingName.substring(0,
									paintingName.length() - 4) + ".png";
							ArtRageUtil.entries.get(position).setPreviewPath(title);

							assigned = true;
						}
					}

				}
			}
			return null;
		}

		protected void applyPreviewResult(Void nothing) {
			if (ArtRageUtil.entries != null) {
				if (adapter != null)
					adapter.notifyDataSetChanged();

				if (FullScreenViewActivity.this.loadingImage == false
						&& position >= 0
						&& position < ArtRageUtil.entries.size() && ArtRageUtil.entries.size() > 0) {
					// The page is refreshed through onPageSelected only when the entry at position
					// still carries the painting's name; otherwise a warning is logged.
					if (paintingName != "" && position != -1
							&& mActivityCallback != null
							&& ArtRageUtil.entries.get(position).getFile().getName()
									.compareTo(paintingName) == 0) {
						if (mActivityCallback != null) {
							mActivityCallback.onPageSelected(position);
						}
						return;
					}
					ArtRageUtil.logWarning("couldnt update list for: "
							+ paintingName + " [" + position + "]");
				}

				if (assigned == false) {
					ArtRageUtil.logWarning("This big preview was not assigned correctly: "
							+ position + " (" + paintingName + ")");

				}

			}
		}

	}

	
	@Override
	public int getDeviceDefaultOrientation() {

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Configuration config = getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Reports the display's natural orientation. A landscape configuration at rotation 0 or
		// 180, or a portrait one at 90 or 270, means the unrotated device is landscape; a device
		// held upright at rotation 90 with a portrait configuration therefore returns landscape.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}

	}

	private Bitmap getPreviewPngBmp(File f) {

		// A cached preview is returned only when it is newer than the painting and its pixel size
		// equals the painting's dimensions from GetPaintingDimensions. A preview older than the
		// painting is deleted; equal timestamps keep the file but still return null.
		File previewFile = new File(
				MainActivity.getPreviewsDir(false) + f.getName().substring(0,
						f.getName().length() - 4) + ".png");
		long[] dim = GetPaintingDimensions(ArtRageUtil.saveDir + "/" + f.getName());

		if (previewFile.exists()
				&& previewFile.lastModified() > f.lastModified()) {

			Bitmap bmp = BitmapFactory.decodeFile(previewFile.getAbsolutePath());

			if (bmp != null && bmp.getWidth() == dim[0]
					&& bmp.getHeight() == dim[1]) {
				System.gc();
				return bmp;
			} else
				return null;
		} else {
			if (previewFile.exists()
					&& previewFile.lastModified() < f.lastModified())
				previewFile.delete();
			System.gc();

			return null;
		}

	}

	public void writePreviewPng(Bitmap previewBitmap, String previewName,
			int position) {
		FileOutputStream is = null;
		try {

			// write preview PNG to the previews directory
			String previewFullFilePath = MainActivity.getPreviewsDir(false)
					+ previewName
					.substring(0, previewName.length() - 4)
					+ ".png";

			is = new FileOutputStream(previewFullFilePath);

			previewBitmap.compress(Bitmap.CompressFormat.PNG, 90, is);

			// After the PNG is written, onPathChanged passes the path to notifyMedia and the entry
			// at position takes it as its preview path. Any exception is printed, and the stream
			// is closed in finally either way.
			if (mActivityCallback != null) {
				mActivityCallback.onPathChanged(previewFullFilePath);
			}

			ArtRageUtil.entries.get(position).setPreviewPath(previewFullFilePath);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		System.gc();

	}

	private boolean getPreviewPng(File f, boolean overwrite) {
		return false;
	}

	@Override
	public void doInvalidateRect(int bX, int bY, int bWid, int bHei) {

	}

	@Override
	public void doInvalidate() {

	}

	@Override
	public void doReassignBitmap() {

	}

	@Override
	public void onSamplingToolChanged() {

	}

	@Override
	public void showColourSampler(long x, long y, long width, long height,
			long gridSize) {

	}

	@Override
	public void hideColourPreview() {

	}

	@Override
	public void changeColourUI(int[] rgb, boolean hsvSquareTarget) {

	}

	

	@Override
	public void showProgress(long progresspercent, long isSaving, String text) {
		updateProgress(progresspercent, isSaving, text);

	}

	@Override
	public void showMemoryWarning() {

	}

	@Override
	public void showGeneralWarning() {

	}

	@Override
	public void redrawLayers() {

	}

	@Override
	public void updateLayerOpacity(long index) {

	}

	@Override
	public void updateLayerVisibility(long index) {

	}

	@Override
	public void updateSelectedLayer(long index) {

	}

	@Override
	public void updateLayerPreview(long index) {

	}

	@Override
	public void onPause() {
		Log.e("","ON PAUSE");
		
		// Clears openingPaintingPreview at once instead of waiting for the 2000 ms task, and
		// cancels the timer so that task does not run afterward.
		GalleryActivity.openingPaintingPreview = false;
		timer.cancel();
		super.onPause();
	}

	
	@Override
	public void onDestroy() {
		Log.e("","ON DESTROY");

		if (viewPager != null) {

			viewPager.setAdapter(null);
			viewPager = null;
		}
		if (adapter != null) {

			adapter = null;
		}
		if (mActivityCallback != null)
			mActivityCallback = null;
		super.onDestroy();
	}



	@Override
	public void onStop() {
		Log.e("","ON STOP!;");
		super.onStop();

	}

	
	@Override
	public void onStart() {
		Log.e("","ON START");



		super.onStart();

	}
	
	@Override
	public void onResume() {
		Log.e("","ON RESUME!;");
		
		SetCurrentProgressEnv();
		super.onResume();

	}



	@Override
	public void setCurrentSaveFile(String saveName) {

	}

	@Override
	public String getCurrentSaveFile() {

		return "";
	}

	@Override
	public void showWarningIcon(long recoverysave) {

	}

	@Override
	public String getComponentsFromPath(String path) {
		return "";
	}

	@Override
	public long getFileSize(String filePath) {
		return 0;
	}

	@Override
	public String getDirectoryContents(String path, boolean foldersOnly) {
		return "";
	}

	@Override
	public boolean doesFileExist(String path) {

		// Paths under external storage are checked on disk; any other path is treated as an app
		// asset. Asset paths containing "Resources_NDK" gain ".mp3" if missing, then the files-dir
		// prefix and a leading "/" are removed. For example, getFilesDir() +
		// "/Resources_NDK/click" becomes "Resources_NDK/click.mp3".
		if (!path.contains(Environment.getExternalStorageDirectory()
				.toString())) {
			if (path.contains("Resources_NDK") && !path.endsWith(".mp3")) {
				path = path + ".mp3";
			}
			if (path.contains(getFilesDir().toString())) {
				path = path.replace(getFilesDir().toString(), "");
			}
			String fileN = path;
			if (path.substring(0, 1).equals("/"))
				fileN = path.substring(1, path.length());

			try {
				// Opening and at once closing the asset only tests that it is present; an
				// IOException is taken to mean it does not exist.
				getAssets().open(fileN).close();
			} catch (IOException e) {

				return false;
			}

			return true;
		}
		File f = new File(path);

		return f.exists();
	}

	@Override
	public void createFolder(String path) {

	}

	@Override
	public void createFile(String path) {

	}

	@Override
	public boolean doesFolderExist(String path) {
		return false;
	}

	@Override
	public Bitmap getBitmapForSize(long assetType, long sel1, long sel2,
			boolean forceReloadExists, boolean stereo) {
		return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Bitmap getBitmapForByteArray(byte[] array, boolean playPaintingAnim) {
		return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	}

	@Override
	public boolean moveFile(String path1, String path2) {
		return false;
	}

	

}
