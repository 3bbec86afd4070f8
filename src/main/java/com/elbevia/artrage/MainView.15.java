package com.elbevia.artrage;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {
	private SeekBar pb_progressBar;
	private TextView tv_progress;
	public Context mContext;
	protected FrameLayout fullLayout;
	protected ArtEngineBridge mActivityCallback;

	enum MenuAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY
	}

	int currentTask = -1;

	private class PaintingLoadTask extends AsyncTask<Uri, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			setCurrentPaintingName(ArtRageUtil.preferences.getString("CURRENT_PAINTING_NAME", ""));
			currentTask = 5;
		}

		@Override
		protected Boolean doInBackground(Uri... params) {
			try {
				publishProgress(7, 1);
				boolean is_settings_initialized = init2(mContext);
				// Each step's elapsed time is appended to this log, and startTime is reset so the
				// next entry times only its own step.
				MainActivity.lastSavePath += "\ninit2 [Setup Environment]: " + (new Date().getTime() - MainActivity.startTime);
				MainActivity.startTime = new Date().getTime();
				if (is_settings_initialized) {
					publishProgress(27, 1);
					init3(mContext);
					MainActivity.lastSavePath += "\ninit3 [Setup Project]: " + (new Date().getTime() - MainActivity.startTime);
					MainActivity.startTime = new Date().getTime();
					// The result chooses between 65 with the "loading painting" text and 85 with
					// the setup text.
					if (init4a()) {
						publishProgress(65, 2);
					} else {
						publishProgress(85, 1);
					}
					MainActivity.lastSavePath += "\ninit4a [Check has painting]: " + (new Date().getTime() - MainActivity.startTime);
					MainActivity.startTime = new Date().getTime();
					// Only the first Uri is used; a call with no Uri throws, is caught below and
					// reports failure.
					init4(mContext, params[0]);
					publishProgress(85, 3);
					MainActivity.lastSavePath += "\ninit4 [Load painting]: " + (new Date().getTime() - MainActivity.startTime);
					MainActivity.startTime = new Date().getTime();
					init4b();
					MainActivity.lastSavePath += "\ninit4b [Presets and Previews]: " + (new Date().getTime() - MainActivity.startTime);
					MainActivity.startTime = new Date().getTime();
					publishProgress(100, 3);

					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached when settings do not initialise or any step throws; finishLoading then shows
			// the reinstall message and calls undo.
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			finishLoading(result);
		}

		// progress[0] is the percentage, progress[1] (optional) selects the status text
		protected void updateProgress(Integer... progress) {

			// Status text changes only when a second value is passed; codes outside 0 to 3 leave
			// it as it is.
			if (progress.length > 1 && tv_progress != null) {
				switch(progress[1].intValue()) {
				case 0: tv_progress.setText(R.string.copying_files); break;
				case 1: tv_progress.setText(R.string.setup_ArtRage); break;
				case 2: tv_progress.setText(R.string.loading_painting); break;
				case 3: tv_progress.setText(R.string.loading_resources); break;
				}
			}

			// Percentages above 100 are dropped entirely, though a status code in the same call
			// has already changed the text.
			if (progress[0].intValue() > 100) return;

			// The bar only moves forward; a value at or below the current progress is ignored.
			if (pb_progressBar != null && pb_progressBar.getProgress() < progress[0].intValue()) {
				try {
					if (progress[0].intValue() < 100) {
						ObjectAnimator animation = ObjectAnimator.ofInt(pb_progressBar, "progress", new int[] {
								progress[0].intValue()
						});
						animation.setDuration(500);
						animation.setInterpolator(new LinearInterpolator());
						animation.start();
					} else {
						// 100 is set at once, with no animation, so the bar shows full as soon as
						// loading ends.
						pb_progressBar.setProgress(100);
					}
				} catch (Error | AndroidRuntimeException android_ex) {
					pb_progressBar.setProgress(progress[0].intValue());
				}
			}
		}

		protected void finishLoading(Boolean sequenceSuccessful) {
			if (sequenceSuccessful) {
				init5(mContext);
				MainActivity.lastSavePath += "\ninit5 [create popups]: " + (new Date().getTime() - MainActivity.startTime);
				MainActivity.startTime = new Date().getTime();
				MainActivity.lastSavePath += "\nFULL LOAD TIME: " + (new Date().getTime() - MainActivity.resumeTime);

				MainView.this.startHeartBeat();

				AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(450);
				// Keeps the splash invisible after the fade until it is removed.
				fadeOut.setFillAfter(true);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						View splashScreen = fullLayout.findViewById(R.id.splash_screen);
						if (splashScreen != null) {
							ViewGroup t = (ViewGroup)splashScreen.getParent();
							if (t != null) {
								t.removeView(splashScreen);
							}
						}
						fullLayout.findViewById(R.id.buy_artrage_button).setVisibility(View.VISIBLE);
						fullLayout.findViewById(R.id.buy_artrage_button_shadow).setVisibility(View.VISIBLE);
					}
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
				});
				fullLayout.findViewById(R.id.splash_screen).startAnimation(fadeOut);
				showGalaxyWelcomeAndIntro();
				tv_progress.setText(R.string.loading_resources);
				updateProgress(100);

				// Reset only on success; after a failure currentTask keeps the value 5.
				currentTask = -1;
			} else {
				Toast.makeText(mContext, R.string.please_reinstall, Toast.LENGTH_LONG).show();
				mActivityCallback.undo();
			}
		}
	}

	private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			startTime = new Date().getTime();
		}

		long startTime = 0;

		@Override
		protected Void doInBackground(Void... params) {
			return loadGalleryItems(params);
		}

		// Collects the saved paintings; zero-byte files are deleted instead of listed
		protected Void loadGalleryItems(Void... params) {
			String[] list = ArtRageUtil.listPaintings();

			ArtRageUtil.entries = new ArrayList<GalleryImage>();
			for (int i = 0; i < list.length; i++) {
				// Null names are skipped without touching the file system.
				if (list[i] != null) {
					if (new File(ArtRageUtil.saveDir + list[i]).length() > 0) {
						ArtRageUtil.entries.add(new GalleryImage(list[i]));
					} else {
						new File(ArtRageUtil.saveDir + list[i]).delete();
					}
				}
			}

			GalleryActivity.invalidate();
			return null;
		}

		@Override
		protected void onPostExecute(Void e) {
			onGalleryLoaded(e);
		}

		protected void onGalleryLoaded(Void e) {
			galleryLoaded = true;
		}
	}
}
