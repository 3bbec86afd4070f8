/*
 * Fetches up to 30 popular artworks for the week from the artwork API and shows them in a grid,
 * opening a full-screen activity on tap. onCreate builds the static session, then either logs in,
 * so that onSuccess sends the request, or sends the request at once. onListResult fills the static
 * artworks list and the adapter, and starts one ImageLoadTask per artwork. Each task downloads its
 * preview off the main thread, then on the UI thread stores it at its index and refreshes the
 * adapter.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.obbenia.api.sdk.ApiError;
import com.obbenia.api.sdk.ArtworkApi;
import com.obbenia.api.sdk.AuthConfig;
import com.obbenia.api.sdk.ListCallback;
import com.obbenia.api.sdk.Period;
import com.obbenia.api.sdk.Scope;
import com.obbenia.api.sdk.model.ArtworkModel;
import com.elbevia.artrage.oils.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the PEN.UP gallery in a grid and opens artworks full screen.
 */
public class PenUpListActivity extends Activity implements AuthConfig.AuthListener, ListCallback<ArtworkModel>{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The static list is replaced on each create, before the request, so entries from a
		// previous visit are gone until the new result arrives.
		artworks  = new ArrayList<PresetPreview>();		
		super.onCreate(savedInstanceState);
		setTitle(R.string.penup_gallery);
		if (getActionBar() != null)
		{
			// showing back button on action bar
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// setting back arrow not to have extra padding on left edge
			View upArrow = findViewById(android.R.id.home);
			if (upArrow != null)
			{
				upArrow.setPadding(0, 0, (int)getResources().getDimension(R.dimen.seekbar_padding), 0);
			}
		}

		// Session requesting the three listed scopes. It is kept static, so it stays reachable as
		// PenUpListActivity.penUpSession.
		penUpSession = new AuthConfig.Builder(this).setListener(this).setClientId("YOUR_PENUP_APP_ID")
				.addScope(Scope.READ_MY_RESOURCES).addScope(Scope.READ_RESOURCES)
				.addScope(Scope.POST_RESOURCES).build();

		// When this test fails, login() is called and the gallery request waits for the onSuccess()
		// callback. Otherwise the request is sent at once.
		if(!penUpSession.isAuthorized()) {
			penUpSession.login();
		} else {
			ArtworkApi.getPopularArtworkList(penUpSession, Period.WEEK, 30, 
					null, this);
		}			

		// Setting default content view 
		setContentView(R.layout.penup_gallery_layout);

		// Runs after setContentView because it looks up the grid in the loaded layout.
		updateGridColumnWidth();
	}

	//for PEN.UP API
	public static AuthConfig penUpSession;

	@Override
	public void onSuccess() {
		// Same request as in onCreate: period WEEK, 30 items, a null fourth argument, and this
		// activity as the callback.
		ArtworkApi.getPopularArtworkList(penUpSession, Period.WEEK, 30, 
				null, PenUpListActivity.this);
	}

	/**
	 * The artworks parameter hides the static field, so every write to the field here goes through
	 * PenUpListActivity.artworks.
	 */
	@Override
	public void onListResult(ApiError apiError, List<ArtworkModel> artworks, String sessionId) 
	{
		// A null list shows a toast and finishes the activity. An empty list shows a toast only
		// and the screen stays open. In every case the busy view is hidden at the end.
		if (artworks != null)
		{
			if (artworks.size() > 0)
			{
				// create preview list
				PenUpListActivity.artworks = new ArrayList<PresetPreview>();
				for (int i = 0; i < artworks.size(); i++) 
				{
					ArtworkModel image = artworks.get(i);	         					
					// Entries are added in response order, so list index i matches response item i
					// and the position given to its load task.
					PresetPreview preset = new PresetPreview(image.getTitle(), image.getUserName(), image.getDescription(), image.getArtworkId());
					PenUpListActivity.artworks.add(preset);
					URL previewUrl = null;
					ImageLoadTask loadTask = new ImageLoadTask();
					try
					{
						// A malformed URL leaves previewUrl null. The task still runs but skips
						// the download, and the entry gets no preview.
						previewUrl = new URL(image.getMediumUrl());
					} catch (MalformedURLException e)
					{
						ArtRageUtil.logWarning("Could not read PEN.UP ArtworkResource preview. URL malformed");
					}
					loadTask.url = previewUrl;
					loadTask.position = i;
					loadTask.execute();
				}	
				
				//Grid View
				galleryAdapter = new GalleryAdapter(this, PenUpListActivity.artworks);               
				((GridView)findViewById(R.id.penup_gallery_grid)).setAdapter(galleryAdapter);         
				((GridView)findViewById(R.id.penup_gallery_grid)).setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
					{
						openFullScreen(position);
					}
				});					
				galleryAdapter.notifyDataSetChanged();	
			}
			else
			{
				ArtRageUtil.logWarning("Response from PEN.UP. \n\nNumber of Artworks received: " + artworks.size());
				showToast(R.string.penup_gallery_empty);		 
			}
		}
		else 
		{
			showToast(R.string.could_not_retrieve_penup_gallery);
			finish();
		}
		findViewById(R.id.penup_busy).setVisibility(View.GONE);
	}

	@Override
	public void onError(ApiError apiError) {
		// API errors show a toast and then close the screen.
		showToast(R.string.could_not_retrieve_penup_gallery);
		finish();
	}

	// loads one artwork preview and hands it to the gallery
	private class ImageLoadTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set by onListResult before execute. A position of -1 means unset and is rejected in
		 * onPostExecute.
		 */
		URL url = null;
		Bitmap bitmap = null;
		int position = -1;

		@Override
		protected Void doInBackground(Void... voids)
		{
			if (url != null)
			{
				try {
					InputStream in = url.openConnection().getInputStream();
					try {
						// decodeStream returns null for data it cannot decode, which onPostExecute
						// treats as no preview. The finally block closes the stream even if
						// decoding throws.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NetworkOnMainThreadException e){
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voids)
		{
			// Runs on the UI thread. The bounds check keeps a stale position from indexing past
			// the current list.
			if (bitmap != null && position >= 0 && artworks.size() > position)
			{
				PenUpListActivity.artworks.get(position).setPreview(bitmap);
				galleryAdapter.notifyDataSetChanged();
			}
		}
	};

	void showToast(final int string) {

		// Posts the toast to the UI thread, so it can be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() { 
				Toast.makeText(PenUpListActivity.this, string, Toast.LENGTH_LONG).show();
			}});
	}

	/**
	 * Grid view adapter
	 */
	GalleryAdapter galleryAdapter;

	private void openFullScreen(int position)
	{
		// While the static flag is true, further taps are ignored, so a double tap starts only one
		// full-screen activity.
		if (!launchingFullScreen)
		{
			launchingFullScreen = true;			
			// showing full screen window
			Intent intent = new Intent(this, FullScreenPenupActivity.class);
			// Passes the requested orientation and the tapped grid position as extras.
			intent.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());
			intent.putExtra("position", position);
			startActivity(intent);
		}
	}
	public static boolean launchingFullScreen = false;

	private void updateGridColumnWidth()
	{
		int previewWidth = (int)getResources().getDimension(R.dimen.gallery_preview_size);
		Point displaySize = new Point();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(displaySize);
		int galleryPreviewW = displaySize.x;
		// For example, a 1080 px width with 300 px previews and 16 px padding gives 3 columns and
		// padding (3+1)*16 = 64. Then (1080-64)/3 = 338, and one pixel less gives 337.
		int numCols = galleryPreviewW / previewWidth;
		int padding = (numCols + 1)*(int)getResources().getDimension(R.dimen.normal_padding);
		int colW = (galleryPreviewW - padding) / numCols;
		colW--;
		((GridView)findViewById(R.id.penup_gallery_grid)).setColumnWidth(colW);		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the column width for the new display width.
		updateGridColumnWidth();
	}

	/**
	 * Shared preview list; the adapter and the load tasks read it by index.
	 */
	public static List<PresetPreview> artworks = new ArrayList<PresetPreview>();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// The action bar up arrow behaves like the back key.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
