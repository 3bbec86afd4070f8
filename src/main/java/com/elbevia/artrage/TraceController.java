/*
 * Drives the tracing feature: it shows an options list and a scale list, turns each choice into a
 * call to the shared engine bridge, and updates the pop-up preview and the colour pod. Choices
 * from the options dialog go through performTracingAction, which either calls the activity
 * callback, runs a TraceTask off the UI thread, or opens the scale dialog. Picking a scale option
 * sends an engine message, and one scale option also starts a manual trace, which adds a
 * TouchImageView2 overlay over the canvas. The overlay field is shared state: finishTrace and
 * dismissOverlay act on whatever overlay startManualTrace last created.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TraceController {

	/**
	 * Runs the refresh and confirm-import actions in the background between two busy-indicator
	 * calls. The action code passes through as the result, so onPostExecute knows which action has
	 * finished.
	 */
	private class TraceTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... tracingAction) {
			return runTraceAction(tracingAction);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onTraceActionDone(result);
		}

		@Override
		protected void onPreExecute() {
			mainView.showBusy(0); // on the UI thread
		}

		/**
		 * For a refresh, startTrace only runs when engine flag 2 reads true at that moment;
		 * otherwise only the action code is returned.
		 */
		protected Integer runTraceAction(Integer... tracingAction) {
			switch (tracingAction[0]) {
			case LAYER_REFRESH_TRACE:
				if (engine.getBackboneDataFlag(
						2L, false)) {
					startTrace();
				}
				break;
			case LAYER_CONFIRM_IMPORT_FOR_TRACE_BUTTON:
				mainView.ensureCurrentLayerIsVisible();
				engine.setBackboneDataNull(3001000171L);
				break;
			}
			return tracingAction[0];
		}

		protected void onTraceActionDone(Integer result) {

			// Only the refresh action clears the preview to plain white and leaves trace mode,
			// even if startTrace did not run; the confirm-import action only clears the busy
			// state.
			if (result == LAYER_REFRESH_TRACE) {
				mainView.closePopUp(true, false);
				mainView.colourPod.setTraceMode(false, false);
				((ImageView) container.findViewById(R.id.traceImage))
						.setImageBitmap(null);
				((ImageView) container.findViewById(R.id.traceImage))
						.setBackgroundColor(Color.WHITE);
			}

			mainView.showBusy(2); // on UI thread

		}

	}

	/**
	 * Lists the scale options and shows a check on the one that matches the engine's current scale
	 * value.
	 */
	class ScaleAdapter extends ArrayAdapter<String> {
		private String[]	scaleNames	= null;

		public ScaleAdapter(Context context, List<String> objects) {
			super(context, R.layout.trace_dialog_row, objects);

			scaleNames = mainView.getResources().getStringArray(
					R.array.tracing_scale_options_array);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mainView.mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater
						.inflate(R.layout.trace_dialog_row, parent, false);
			}

			// The bounds check keeps getItem from failing when the list asks for a row outside the
			// adapter's data.
			if (view != null && position >= 0 && position < getCount()) {
				view.setPadding(
						(int) mainView.getResources().getDimension(
								R.dimen.normal_padding), 0, 0, 0);

				String option = getItem(position);
				((TextView) view.findViewById(R.id.text_trace)).setText(option);
				view.findViewById(R.id.check_trace).setVisibility(View.INVISIBLE);

				// The engine value maps to an option shifted by one: value 0 checks scaleNames[1],
				// and value 2 checks scaleNames[3]. The option at index 0 is not matched against
				// any value.
				long parentId = engine
						.getBackboneDataInt(4L);

				// mark the currently selected scale option
				if (option.equalsIgnoreCase(scaleNames[1])
						&& parentId == 0L
						|| option.equalsIgnoreCase(scaleNames[2])
						&& parentId == 1L
						|| option.equalsIgnoreCase(scaleNames[3])
						&& parentId == 2L
						|| option.equalsIgnoreCase(scaleNames[4])
						&& parentId == 3L
						|| option.equalsIgnoreCase(scaleNames[5])
						&& parentId == 4L) {
					view.findViewById(R.id.check_trace).setVisibility(View.VISIBLE);
				}
			}

			return view;
		}
	}

	private static final int LAYER_REMOVE_REFERENCE_BUTTON = 0;
	private static final int LAYER_IMPORT_TO_TRACE_BUTTON = 1;
	private static final int LAYER_REFRESH_TRACE = 2;
	private static final int LAYER_CONFIRM_IMPORT_FOR_TRACE_BUTTON = 3;
	private static final int LAYER_HIDE_TRACE = 4;
	private static final int LAYER_TRACE_SCALE_OPTIONS = 5;

	/**
	 * Worked at class load from the display scale at that time; for example, a scale of 2 gives
	 * 900.
	 */
	public static int defaultSize = (int) (450f * MainActivity.displayScale);

	MainView	mainView;
	ArtEngineBridge engine;
	LinearLayout	container;

	AlertDialog dialog;
	Bitmap traceBitmap;
	TouchImageView2 overlay;
	/**
	 * The preview is this many pixels wide. Its height follows the engine image's aspect ratio in
	 * resetTraceImage.
	 */
	float			bitmapSize	= 150f;
	private boolean	traceEnabled = false;
	ScaleAdapter	scaleAdapter;

	public TraceController(MainView mView, ArtEngineBridge ae) {
		mainView = mView;
		engine = ae;
		init();
	}

	/**
	 * Helper to show the engine's tracing image, on white, in the pop-up's preview.
	 */
	void resetTraceImage() {
		// The preview height is bitmapSize × height ÷ width in float arithmetic, then cut to an
		// int. An 800×600 image gives 150 × 600 / 800 = 112.5, which becomes 112.
		engine.getBackboneDataFlag(2L, false);

		long[] size = engine.getBackboneDataIntArray(1L, 0);
		traceBitmap = Bitmap.createBitmap((int) bitmapSize,
				(int) (bitmapSize * size[1] / size[0]), Config.RGB_565);
		// The image is painted white first, so any area the engine leaves unfilled shows as white
		// in the preview.
		traceBitmap.eraseColor(Color.WHITE);
		engine.getBackboneDataBitmap(1L, traceBitmap, 0L);
		((ImageView) container.findViewById(R.id.traceImage)).setImageBitmap(traceBitmap);
	}

	/**
	 * Starts the trace if layer 2 is not linked and locks it.
	 * 
	 * @return true if the trace was started
	 */
	public boolean startTrace() {

		// The message goes out before the flag check, so it is sent whether or not the method
		// returns true.
		engine.setBackboneDataNull(3001000170L);

		if (false == engine.getBackboneDataFlag(2L, false)) {
			traceEnabled = false;

			engine.setBackboneDataBool(
					2L, true);

			return true;
		} else {
			return false;
		}

	}

	/**
	 * Enables tracing: resets the trace image, locks layers 2 and 1 and sets
	 * up the colour pod for tracing.
	 */
	public void enableTracing() {
		resetTraceImage();

		engine.setBackboneDataBool(
				2L, true);
		engine.setBackboneDataBool(
				1L, true);

		// This passes the references icon through the main view's click handler, the same path a
		// user tap takes.
		mainView.onClick(mainView.fullLayout
				.findViewById(R.id.ic_refs));
		mainView.colourPod.setTraceMode(true, false);
	}

	/**
	 * Performs opening, refreshing, removing or importing of the imported image
	 * (trace).
	 * 
	 * @param tracingAction
	 *            the command to perform to (or involving) the imported image.
	 */
	public void performTracingAction(int tracingAction) {

		// The action codes match the row positions of the tracing options list, which is why
		// showTracingOptions passes the clicked position straight in.
		switch (tracingAction) {
		case LAYER_REMOVE_REFERENCE_BUTTON:
			mainView.mActivityCallback.pickImageFromGallery();

			break;

		case LAYER_IMPORT_TO_TRACE_BUTTON:
			// The placeholder view carries the tag "trace", so the photo callback can tell this
			// request apart from other photo requests.
			View oilsCloud = new View(mainView.mContext);
			oilsCloud.setTag("trace");
			mainView.mActivityCallback.takeNewPhoto(oilsCloud);

			break;

		case LAYER_REFRESH_TRACE:
		case LAYER_CONFIRM_IMPORT_FOR_TRACE_BUTTON:
			new TraceTask().execute(tracingAction);

			break;

		case LAYER_HIDE_TRACE:
			toggleTracing(false);
			break;

		case LAYER_TRACE_SCALE_OPTIONS:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					mainView.mContext);
			builder.setTitle(R.string.tracing_scale_options);
			final List<String> scaleNames = Arrays.asList(mainView.mContext
					.getResources().getStringArray(
							R.array.tracing_scale_options_array));
			final ListView lvScale = new ListView(mainView.mContext);

			int padding = (int) (mainView.getResources().getDimension(
					R.dimen.normal_padding) * 1.5);

			lvScale.setPadding(padding, 0, padding, 0);

			scaleAdapter = new ScaleAdapter(mainView.mContext, scaleNames);
			lvScale.setAdapter(scaleAdapter);
			builder.setView(lvScale);
			builder.setNegativeButton(R.string.ok, null);

			final AlertDialog alertDialog = builder.create();
			
			lvScale.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					applyTracingOption(position);
					// Redraws the rows so the check mark moves to the option the engine now
					// reports.
					scaleAdapter.notifyDataSetChanged();
					
					// Option 1 starts a manual trace, which closes pop-ups and disables the UI, so
					// the dialog is closed as well. Other options leave it open, so the user can
					// see the check move.
					if(position == 1){
						alertDialog.dismiss();
					}
				}
			});
			
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			break;

		default:
			ArtRageUtil.logError("no switch value found for tracingAction ("
					+ tracingAction + ")");
		}
	}

	/**
	 * Unlocks layer 1 or toggles the trace visibility, then updates the colour
	 * pod's tracing state.
	 * 
	 * @param showUI
	 *            whether to unlock layer 1 instead of toggling the trace
	 */
	public void toggleTracing(boolean showUI) {
		if (showUI) {
			engine.setBackboneDataBool(
					1L, false);
		} else {
			// Sends the opposite of the current combined state from isTracing. The colour pod then
			// reads the state again, so it shows whatever the engine reports after the message.
			engine.setBackboneMessageBool(
					3001000167L, !isTracing());
		}

		mainView.colourPod.setTraceMode(isTracing(), false);
	}

	public void applyTracingOption(int trace_option) {

		// Each list position sends its own engine message. Positions outside 0 to 5 do nothing.
		switch (trace_option) {
		case 0:
			engine.setBackboneDataNull(3001000172L);
			break;

		case 1:
			engine.setBackboneDataNull(3001000173L);
			startManualTrace();
			break;

		case 2:
			engine.setBackboneDataNull(3001000174L);
			break;

		case 3:
			engine.setBackboneDataNull(3001000175L);
			break;

		case 4:
			engine.setBackboneDataNull(3001000176L);
			break;

		case 5:
			engine.setBackboneDataNull(3001000177L);
			break;

		}

	}

	public void cancelTrace() {
		mainView.cancelManualTrace();
	}

	/**
	 * Requires startManualTrace to have created an overlay first; if it has not, overlay is null
	 * and resetView throws.
	 */
	public void finishTrace() {

		engine.setBackboneDataNull(3001000172L);

		overlay.resetView();
	}

	public void dismissOverlay() {
		if (overlay != null) {
			overlay.saveTrace();
		}
	}

	/**
	 * Hides the pods, disables input and locks the orientation before the overlay appears, so the
	 * user can only work on the trace.
	 */
	public void startManualTrace() {
		mainView.toolPod.togglePod(true);

		mainView.colourPod.togglePanel(true);

		mainView.enableAllUI(false);
		mainView.mActivityCallback.applyOrientationLock(true, true, true);

		mainView.closePopUp(true, false);
		mainView.resetCanvasSizeAndPos(null);

		mainView.fullLayout.findViewById(R.id.top_bar_overlay).setVisibility(
				View.VISIBLE);

		long[] imgData = engine.getBackboneDataIntArray(
				1L, 0);
		// Unlike the small preview, this bitmap is full engine size and ARGB_8888. The overlay is
		// only built if the engine fills the bitmap.
		Bitmap bitmap = Bitmap.createBitmap((int) imgData[0],
				(int) imgData[1], Config.ARGB_8888);

		if (engine.getBackboneDataBitmap(
				1L, bitmap, 0L)) {
			if (engine.getBackboneDataFlag(
					1L, true)) {
				engine.setBackboneDataFloat(
						3001000168L, 0f);
			}

			overlay = new TouchImageView2(mainView, engine, bitmap);
			// Inserted at child index 2, so it sits above the layout's first two children and
			// below any later ones.
			mainView.fullLayout.addView(overlay, 2);
		}

	}

	private void init() {
		// the tracing image's preview and visibility button sit in the references pop-up
		container = mainView.refTracePopUp;
	}

	public boolean acceptBitmap(Bitmap image) {
		// Passes the picked image to the engine as message 0 and returns whether the engine
		// accepted it.
		return engine.setBackboneMessageBitmap(0L, image);
	}

	protected void onBitmapChanged(Bitmap bmp) {
	}

	public boolean hasTrace() {
		return false;
	}

	public void showTracingOptions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainView.mContext);
		final ListView lvTracingOptions = new ListView(mainView.mContext);
		
		List<Integer> disabledOptions = new ArrayList<Integer>();
		// While engine flag 6 is true, the hide-trace row is passed to the adapter as disabled.
		if(engine.getBackboneDataFlag(6L, true)){
			disabledOptions.add(LAYER_HIDE_TRACE);
		}
		
		int padding = (int) (mainView.getResources().getDimension(
				R.dimen.normal_padding) * 1.5);

		lvTracingOptions.setPadding(padding, 0, padding, 0);
		lvTracingOptions.setAdapter(new TraceDialogAdapter(
				mainView.mContext,
				android.R.layout.simple_list_item_1,
				mainView.mContext.getResources().getStringArray(
						R.array.tracing_options_array), null, disabledOptions, null));
		
		lvTracingOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				performTracingAction(position);
				// The field dialog holds the dialog created below, so this listener closes the
				// dialog it belongs to.
				dialog.dismiss();
			}
		});
		
		builder.setTitle(R.string.tracing_options);

		builder.setView(lvTracingOptions);

		builder.setNegativeButton(R.string.cancel, null);

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Helper to check if tracing is active.
	 */
	public boolean isTracing(){
		// Both engine flags must be true. If either one is false, tracing counts as inactive.
		return ((engine.getBackboneDataFlag(2L, true)) && (engine.getBackboneDataFlag(6L, true)));
	}
	
}
