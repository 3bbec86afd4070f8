/*
 * Bridges the activity to a native painting library through JNI and manages paintings stored as
 * files on the device. A static block loads the library, and the many native declarations call
 * into it. Plain Java helpers answer file and asset queries, often as semicolon-joined strings.
 * The gallery operations (delete, rename, duplicate, rotate, share) work on the shared list
 * ArtRageUtil.entries: dialogs collect the user's choice on the UI thread, and AsyncTasks do the
 * file work before refreshing the list through updateGalleryAdapter and showBusy. The
 * deletePaintingName, progressDialog and currentTask fields carry state from a dialog or task
 * start to its later callbacks, and concrete subclasses supply the abstract UI hooks.
 */
package com.elbevia.artrage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Abstract base for the app's activities. Subclasses implement the UI hooks (gallery refresh,
 * toasts, busy and progress display, canvas invalidation), while this class holds the native
 * method declarations and the shared file and gallery logic.
 */
abstract class BaseActivity extends Activity {

	/**
	 * Values for currentTask. updateProgress rescales progress only while the value is
	 * ROTATE_TASK.
	 */
	static final int NO_TASK = -1;
	static final int ROTATE_TASK = 3;

	/**
	 * File name (with extension) of the painting chosen in the latest delete or duplicate dialog.
	 * The OK handlers and DuplicateTask read it later rather than capturing it, so opening another
	 * such dialog first changes their target. DuplicateTask resets it to "" when it finishes.
	 */
	String deletePaintingName = "";
	/**
	 * Reset to 0 when a rotation starts. updateProgress has a parameter of the same name, which
	 * hides this field inside that method.
	 */
	int progCount = 0;

	/**
	 * Holds NO_TASK or ROTATE_TASK. RotateTask sets it in onPreExecute and clears it in
	 * onPostExecute.
	 */
	int currentTask = NO_TASK;
	boolean currentlyRotatingPainting = false;
	/**
	 * Replaced with a freshly allocated bitmap on each successful getGrainBitmapForSize call.
	 */
	public Bitmap grainBitmap;

	/**
	 * DuplicateTask adds the source entry's index to refreshPositions and sets the whole list as
	 * the "REFRESH" extra of this activity's result. The list grows with each duplicate made
	 * during the activity's lifetime.
	 */
	Intent returnIntent = new Intent();
	ArrayList<Integer> refreshPositions = new ArrayList<Integer>();
	/**
	 * Shared by RotateTask and the progress helpers. Each rotation dismisses the old dialog and
	 * replaces it, and every update checks for null first.
	 */
	ProgressDialog progressDialog;

	static {
		try {
			Date d1 = new Date();
			Calendar cal = Calendar.getInstance();
			cal.set(2114, Calendar.SEPTEMBER, 11, 23, 59);
			System.loadLibrary("artrage");
			ArtRageUtil.logDebug("Native library ARTRAGE loaded");
		}
		catch (UnsatisfiedLinkError u) {
			Log.e("ArtRage", "Native code library ARTRAGE failed to load: " + u);
		}
	}

	/**
	 * Every native method in this class binds by JNI to the library loaded above. Bitmap arguments
	 * are filled or read by the native side, and the boolean and long[] results report success or
	 * returned values.
	 */
	native boolean SetupEnv(Bitmap pBitmap, Bitmap grainBitmap, long dpi, String language,
								   AssetManager mgr, String dirName, String brushesPath, String texturesPath, String presetsPath,
								   String appName, long versionNumber, float displayDensity, boolean isOldAppVersion, String externalPath);

	native boolean SetupProject();

	native long[] GetCanvasColour();

	native void ToolChanged(long gl_iCurrentTool);

	native void SizeChange(Bitmap pBitapAndroid);

	native void PassRedraw();

	native void ColourChanged(int red, int green, int blue);

	native boolean SetCanvasValues(long pixWidth, long pixHeight, long dpi, float diagInch,
										  float widthInch, float heightInch, float themeRAL, long colourDepth, String profile);

	native long[] GetCanvasValues();

	native long[] GetCurrentToolPropertyList();

	native String[] GetToolPresets();

	native boolean ActivatePreset(String target);

	native float GetToolProperty(long toolProperty);

	native void SetToolProperty(long toolProperty, float stringValue);

	/**
	 * Called by renamePainting1 only after the painting file has been renamed, with the entry's
	 * index and its new File.
	 */
	abstract void afterRenameFile(int index, File newFile);

	native boolean UpdateToolPreviewImage();

	native long[] GetCurrentCanvasSize();

	native boolean SetGrainImageByIndex(long size, Bitmap pDataIn);

	native boolean GetCanvasGrainBitmap(Bitmap pDataIn);

	native void SetupCanvasPresetProxyCanvas(long a, long b);

	native boolean GetCanvasPresetBitmap(String filename, Bitmap returnBmp);

	native void OnMouseEventDroid(long getEventType, float x, float y, float getPressure, float getXTilt, float getYTilt, float getAzimuth);

	native boolean ChangeEnv();

	native void SetCurrentEnv();

	native void SetCurrentProgressEnv();

	native void SetUIScale(float a);

	native void StartBackgroundThread();

	/**
	 * Rotates a painting file and returns success. RotateTask calls it on its background thread
	 * with the entry's file name, the rotation and the current painting name ending in .ptg.
	 */
	native boolean DoBackgroundFileRotation(String path, long rotation, String filename);

	native void StopBackgroundThread();

	native void OnIdleTimer();

	native boolean CreateNewPainting(long width, long height, long canvasOrientation, long dpi, long doProfiling, long rotation, String profile,
											float x, float y, float z, float w, boolean addSrcLayer, String sourceFile);

	native boolean SetupCanvasProxyImage(Bitmap bitmap, boolean retainOrientation);

	native boolean AddRefImage(Bitmap bmp);

	native boolean DeleteRefImage(long index);

	native boolean GetRefImageBmp(Bitmap bmp, long index);

	native float[] GetRefImageData(long index);

	native long[] GetRefImageDimen(long index);

	native void SetRefImageData(long index, float dx, float dy, float rot, long w, long h);

	native void ResetOrientation(long newOrientation);

	/**
	 * Key-based getters and setters for values held on the native side. isProjectDirty reads one
	 * such flag, passing false as the fallback.
	 */
	native long GetBackboneDataInt(long key);

	native long[] GetBackboneDataIntArray(long key, int test);

	native long GetBackboneDataLong(long key);

	native float GetBackboneDataFloat(long key);

	native String GetBackboneDataString(long key);

	native long[] GetBackboneDataIntArray4(long key, int test);

	native long[] GetBackboneDataColourArray(long key);

	native float[] GetBackboneDataFloatColourArray(long key);

	native boolean GetBackboneDataFlag(long key, boolean fallback);

	native boolean GetBackboneDataBitmap(long key, Bitmap bitmap, long fallback);

	native boolean SetBackboneDataIntValue(long key, long newValue);

	native void SetBackboneData(long key);

	native void SetBackboneDataInt(long key, long newValue);

	native float GetBackboneMessageFloat(long key);

	native void SetBackboneMessageInt(long key, long newValue);

	native void SetBackboneMessageLong(long key, long newValue);

	native void SetBackboneMessageBool(long key, boolean newValue);

	native void SetBackboneDataBool(long key, boolean newValue);

	native boolean SetBackboneDataFloat(long key, float newValue);

	native boolean SetBackboneDataString(long key, String newValue);

	native boolean SetBackboneDataNull(long key);

	native boolean SetBackboneMessageBitmap(long key, Bitmap bitmap);

	/**
	 * Turns a progress report into a dialog percentage. The value used is total; progCount is
	 * ignored. During a rotation, messages containing "Loading File" or "Please Wait" squeeze
	 * total into the start of the bar, for example 95 becomes (long)(95/3.8) = 25. Messages
	 * containing "Saving File" map onto a later band, for example 90 becomes (int)(90/1.8 + 30) =
	 * 80. Any other message passes total unchanged. A null message throws during a rotation.
	 */
	void updateProgress(long progCount, long total, String currentFileName) {
		if (progressDialog != null) {
			if (currentTask == ROTATE_TASK) {
				if (!currentFileName.contains("Loading File") && !currentFileName.contains("Please Wait")) {
					if (currentFileName.contains("Saving File")) {
						total = (int) (total / 1.8 + 30.0);
					}
				}
				else {
					total = (long) (total / 3.8);
				}
			}

			// The new value is applied only if it is higher than the current progress, so the
			// loading band never pulls the bar back down.
			updateProgressSmoothly((int) total);
		}
	}

	/**
	 * Checks the filesystem only for paths that contain the external storage root. Every other
	 * path, including asset paths, is reported as existing.
	 */
	public boolean doesFolderExist(String path) {
		if (path.contains(Environment.getExternalStorageDirectory().toString())) {
			return new File(path).exists();
		}
		return true;
	}

	/**
	 * Paths that contain the external storage root are checked on disk. Any other path is treated
	 * as an asset path: the files-dir prefix and one leading slash are removed, so
	 * getFilesDir()+"/Resources_NDK/a" becomes the asset "Resources_NDK/a.mp3". An empty path
	 * throws StringIndexOutOfBoundsException at the substring check.
	 */
	public boolean doesFileExist(String path) {
		if (path.contains(Environment.getExternalStorageDirectory().toString())) {
			return new File(path).exists();
		}

		// Sound resources are looked up with the .mp3 extension added.
		if (path.contains("Resources_NDK")) {
			if (!path.endsWith(".mp3")) {
				path = path + ".mp3";
			}
		}

		if (path.contains(getFilesDir().toString())) {
			path = path.replace(getFilesDir().toString(), "");
		}

		if (path.substring(0, 1).equals("/")) {
			path = path.substring(1, path.length());
		}

		String file = path;

		try {
			// Opening the asset is the existence test. It is closed at once, and a missing asset
			// raises IOException and gives false.
			getAssets().open(file).close();

			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns file names (getFile true) or folder names (false), each followed by ';', so two
	 * files give "a.png;b.png;" and an empty result is "". External paths are listed from disk; a
	 * missing directory is created (one level only) and reported as empty. Other paths are listed
	 * as assets, where a name counts as a file only if it contains a '.'.
	 */
	public String getDirectoryContents(String path, boolean getFile) {
		String contents = "";
		ArrayList<String> files = new ArrayList<String>();

		if (path.contains(Environment.getExternalStorageDirectory().toString())) {
			// external

			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdir();
			}
			else {
				File[] folders = dir.listFiles();

				for (int i = 0; i < folders.length; i++) {

					if (folders[i].isFile() && getFile) {
						files.add(folders[i].getName());
					}
					else if (folders[i].isDirectory() && !getFile) {
						files.add(folders[i].getName());
					}
				}
			}
		}
		else {
			// internal

			if (path.contains(getFilesDir().toString())) {
				path = path.replace(getFilesDir().toString(), "");
			}

			// Asset paths must be relative with no trailing slash, so one slash is removed at each
			// end. An empty path throws here.
			if (path.substring(0, 1).equals("/")) {
				path = path.substring(1, path.length());
			}

			if (path.substring(path.length() - 1, path.length()).equals("/")) {
				path = path.substring(0, path.length() - 1);
			}

			try {
				String[] fileNames = getResources().getAssets().list(path);

				for (int i = 0; i < fileNames.length; i++) {
					String name = fileNames[i];

					if (name.contains(".") && getFile) {
						files.add(name);
					}
					else if (!name.contains(".") && !getFile) {
						files.add(name);
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < files.size(); i++) {
			contents = contents + files.get(i) + ";";
		}

		return contents;
	}

	/**
	 * Returns "path;path;first;last" after backslashes become slashes. The first two parts are the
	 * same path string. The last two are the file name split on dots, so "C:\d\a.tar.gz" gives
	 * "C:/d/a.tar.gz;C:/d/a.tar.gz;a;gz". A name with no dot puts the whole name in both of the
	 * last two parts.
	 */
	public String getComponentsFromPath(String path) {
		String result = "";
		path = path.replace("\\", "/");
		File fullFile = new File(path);
		result = result + fullFile.getPath() + ";";
		String partialPath = fullFile.getPath();
		result = result + partialPath + ";";
		String[] fileNames = fullFile.getName().split("\\.");
		result = result + fileNames[0] + ";";
		result = result + fileNames[fileNames.length - 1];

		return result;
	}

	/**
	 * Moves a file by copying its bytes in 1 KB chunks and then deleting the source. It returns
	 * false if the source is missing or if opening, reading or writing throws. The sizes logged
	 * before and after allow the copy to be compared.
	 */
	public boolean moveFile(String oldPath, String newPath) {
		// returns true if move was successful

		File oldFile = new File(oldPath);
		if (oldFile.exists()) {
			try {
				ArtRageUtil.logWarning("===========SOURCE FILE SIZE: " + oldFile.length() + " (" + oldPath + ")");

				File newFile = new File(newPath);

				// The try-with-resources block closes both streams before the media scans and the
				// delete below run.
				try (InputStream in = new FileInputStream(oldFile);
						OutputStream out = new FileOutputStream(newFile)) {
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}

				// Both paths are announced to the media system, so the folder of the old path is
				// rescanned as well as the new file.
				notifyMedia(oldFile.getPath());
				notifyMedia(newFile.getPath());

				// The result of the delete is not checked, so true is returned once the copy has
				// finished.
				oldFile.delete();
				System.gc();

				ArtRageUtil.logWarning("===========DESTINATION FILE SIZE: " + newFile.length() + " (" + newPath + ")");

				return true;
			}
			catch (FileNotFoundException e) {
				ArtRageUtil.logWarning("Cant move file: " + e.getMessage());
			}
			catch (IOException e) {
				ArtRageUtil.logWarning("Cant move file: " + e.getMessage());
			}
		}
		return false;
	}

	public void createFolder(String path) {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * Creates any missing parent folders, then an empty file. An existing file is left untouched,
	 * and an IOException is only logged.
	 */
	public void createFile(String path) {
		File f = new File(path);
		String p = f.getParent();
		if (p != null && p != "") {
			File fP = new File(p);
			if (!fP.exists()) {
				fP.mkdirs();
			}
		}

		try {
			f.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 for a missing path, which no real length can be.
	 */
	public long getFileSize(String path) {
		File f = new File(path);
		if (f.exists()) {
			return f.length();
		}
		return -1;
	}

	/**
	 * A warning is logged both when the file is missing and when the delete fails.
	 */
	public void deleteThisFile(String path) {
		File f = new File(path);
		boolean delete = false;

		if (f.exists()) {
			delete = f.delete();
		}

		if (!delete) {
			ArtRageUtil.logWarning("could not delete file: " + path);
		}
	}

	/**
	 * Allocates a new ARGB_8888 bitmap of the requested size and keeps it in grainBitmap. A zero
	 * or negative side returns null and leaves the field unchanged. The long sizes are cast to
	 * int.
	 */
	public Bitmap getGrainBitmapForSize(long w, long h) {
		if (w <= 0 || h <= 0) {
			return null;
		}
		else {
			grainBitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
			return grainBitmap;
		}
	}

	/**
	 * Returns true is the project is dirty, either within native code or a result of
	 * the current activity's dirten state
	 */
	public boolean isProjectDirty() {
		// The project counts as dirty if either the native flag (fallback false) or the
		// CURRENT_PAINTING_DIRTY preference is set.
		return (GetBackboneDataFlag(5, false) || ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false));
	}

	/**
	 * Deletes a painting from the saves directory and updates the gallery view accordingly
	 * Also prompts user with an "are you sure" box
	 * 
	 * @param index
	 */
	void deletePainting(final int index) {
		// Stored in a field rather than captured, so the OK handler below deletes whatever name
		// the field holds when it is pressed.
		deletePaintingName = ArtRageUtil.entries.get(index).getFile().getName();

		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		// Shows the name without its last four characters, which assumes a four-character
		// extension such as ".ptg". A name shorter than four characters throws.
		builder.setMessage(getResources().getString(R.string.delete_message)
				+ "\n\n"
				+ deletePaintingName.substring(0, deletePaintingName.length() - 4));
		builder.setTitle(R.string.delete_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				File painting = new File(ArtRageUtil.saveDir + "/" + deletePaintingName);

				// The entry is removed and the gallery refreshed only if the file existed and was
				// deleted. The index was captured when the dialog opened.
				if ((painting.exists()) && painting.delete()) {
					ArtRageUtil.entries.remove(index);
					updateGalleryAdapter(index);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog alert1 = builder.create();

		// Dialogs are shown only while the activity is not finishing, because showing a window for
		// a finishing activity can fail.
		if (!isFinishing()) {

			alert1.show();
		}
	}

	/**
	 * Begins the renaming process, resets the name, and allows user to overwrite another painting
	 * 
	 * @param index
	 * @param name
	 */
	void renamePainting(final int index, String name) {
		// Asks for a new name. An empty name argument pre-fills the current file name; a non-empty
		// one is the text retried from the duplicate-name prompt below.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rename_painting);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout root = new LinearLayout(this);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.painting_name_check,
				root, false);

		// Set up the input
		final EditText input = (EditText) layout.findViewById(R.id.paintingNameCheck);
		input.setSelectAllOnFocus(true);
		// The input is capped at the max_length_title length and passed through the app's filename
		// filter.
		input.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title)),
				MainActivity.filenameFilter
		});
		String entry = ArtRageUtil.entries.get(index).getFile().getName();
		String filename = "";
		// Any letter case of ".ptg" is cut as four characters, so "Sky.PTG" gives "Sky". Other
		// names are cut at their last '.'. A name with no '.' would throw, because lastIndexOf
		// returns -1.
		if (entry.endsWith(".ptg") || entry.endsWith(".Ptg") || entry.endsWith(".pTg") || entry.endsWith(".ptG")
				|| entry.endsWith(".PTg") || entry.endsWith(".pTG") || entry.endsWith(".PtG") || entry.endsWith(".PTG")) {

			filename = entry.substring(0, entry.length() - 4);
		}
		else {
			filename = entry.substring(0, entry.lastIndexOf('.'));
		}

		input.setText((name.compareToIgnoreCase("") == 0) ? filename : name);
		input.setGravity(Gravity.CENTER);
		builder.setView(layout);

		final String previous = filename;
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The trimmed text is compared case-sensitively, so "sky" for "Sky" still goes on
				// to rename. Only identical text is treated as unchanged and closes the dialog
				// with no action.
				if (input.getText().toString().trim().compareTo(previous) == 0) {
					ArtRageUtil.logWarning("name hasnt changed");
					return;
				}

				// A name that is free (checked with a lowercase .ptg) and not empty is renamed at
				// once. A taken or empty name opens a second prompt: Rename reopens this dialog
				// with the typed text, and Overwrite renames anyway.
				if (!new File(ArtRageUtil.saveDir + "/" + input.getText().toString().trim() + ".ptg").exists()
						&& input.getText().toString().trim().compareTo("") != 0) {

					ArtRageUtil.logWarning("all good");
					renamePainting1(index, input);
				}
				else {
					ArtRageUtil.logWarning("exists");
					AlertDialog.Builder exists = new AlertDialog.Builder(BaseActivity.this);
					exists.setTitle(R.string.rename_painting);
					exists.setMessage(R.string.duplicate_item_message);
					exists.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							renamePainting(index, input.getText().toString().trim());
						}
					});
					exists.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							renamePainting1(index, input);
						}
					});

					AlertDialog existsAlert = exists.create();
					existsAlert.setCanceledOnTouchOutside(true);

					if (!isFinishing()) {

						existsAlert.show();
					}
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		// Pressing Enter hides the keyboard and clicks the positive button, so it runs the same
		// checks as OK.
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		if (!isFinishing()) {

			dialog.show();
		}
		// Set after the dialog is created so that its window exists. This keeps the soft keyboard
		// open for typing.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Renames the painting file and its preview images to the name in the input
	 * 
	 * @param index
	 * @param input
	 */
	private void renamePainting1(final int index, final EditText input) {
		// Renames the painting in saveDir to the typed name plus ".ptg". Empty text is first
		// replaced with a generated untitled name minus its last four characters, and that name is
		// also written back into the field.
		ArtRageUtil.logWarning("renamePainting1 name = " + input.getText().toString().trim());
		File from = new File(ArtRageUtil.saveDir + "/" + ArtRageUtil.entries.get(index).getFile().getName());
		ArtRageUtil.logWarning("oldfile name = " + from);
		if (from.exists()) {
			if (input.getText().toString().trim().compareTo("") == 0) {
				String title = ArtRageUtil.createUntitledName(BaseActivity.this);
				input.setText(title.substring(0, title.length() - 4));
			}
			File to = new File(ArtRageUtil.saveDir + "/" + input.getText().toString().trim() + ".ptg");
			ArtRageUtil.logWarning("newfile name = " + to);
			// Only after a successful rename are the preview images renamed and the list entry
			// replaced. The new ImageItem2 is built from the name alone, and afterRenameFile is
			// then called.
			if (from.renameTo(to)) {
				renamePreviewImages(from, to);
				ArtRageUtil.entries.set(index, new ImageItem2(to.getName()));
				ArtRageUtil.logWarning("RENAMED PAINTING================");
				if (to.exists()) {
					ArtRageUtil.logWarning("newfile created");
				}
				else {
					ArtRageUtil.logWarning("newfile NOT created");
				}
				afterRenameFile(index, to);
			}
			else {
				ArtRageUtil.logWarning("Sorry, could not rename file.");
			}
		}
		else {
			ArtRageUtil.logWarning("File doesn't seem to exist.");
		}
	}

	/**
	 * Renames the two preview PNGs that follow the painting's base name: "<base>.png" in
	 * getPreviewsDir(false) and "<base>_preview.png" in getPreviewsDir(true). The results are
	 * ignored, so a missing preview is simply skipped.
	 */
	private void renamePreviewImages(File from, File to) {
		String toP = MainActivity.getPreviewsDir(false)
				+ to.getName().substring(0, to.getName().length() - 4) + ".png";
		String toP2 = MainActivity.getPreviewsDir(true)
				+ to.getName().substring(0, to.getName().length() - 4) + "_preview.png";

		File f1 = new File(toP);
		File f2 = new File(toP2);

		String fromP = MainActivity.getPreviewsDir(false)
				+ from.getName().substring(0, from.getName().length() - 4) + ".png";
		String fromP2 = MainActivity.getPreviewsDir(true)
				+ from.getName().substring(0, from.getName().length() - 4) + "_preview.png";

		File f3 = new File(fromP);
		File f4 = new File(fromP2);

		f3.renameTo(f1);
		f4.renameTo(f2);
	}

	/**
	 * Fills the bitmap with the proxy selected layer, eg. image | text
	 * 
	 * @param bitmap
	 * @param layerId
	 * @param isPreview Whether the bitmap is display or storage preview bitmap
	 * @return
	 */
	native boolean GetSelectedLayerBitmap(Bitmap bitmap, long layerId, boolean isPreview);

	/**
	 * Gets selected layer dimensions, eg. image | text
	 * 
	 * @param layerId
	 * @param isPreview
	 * @return
	 */
	native long[] GetSelectedLayerBitmapSize(long layerId, boolean isPreview);

	/**
	 * Rotates a painting file in the background
	 * 
	 * @param index
	 * @param rotation
	 */
	void rotatePainting(final int index, int rotation) {
		RotateTask task = new RotateTask(index);
		task.execute(new String[] {
				"" + rotation, ArtRageUtil.entries.get(index).getFile().getName()
		});
	}

	/**
	 * Runs a rotation with a 0–100 progress dialog. It locks the screen orientation for the
	 * duration, rotates the saved preview image to match the file, and then restores orientation
	 * and refreshes the gallery entry.
	 */
	private class RotateTask extends AsyncTask<String, Integer, Boolean> {
		int rotation = 0;
		int paintingIndex = -1;
		int originalRotation = 0;

		public RotateTask(int index) {
			paintingIndex = index;
		}

		@Override
		protected void onPreExecute() {
			// Locks the orientation first, so a device turn during the task cannot restart the
			// activity and orphan the dialog.
			lockRotationTmp(true);
			progCount = 0;
			currentTask = ROTATE_TASK;
			// Any earlier dialog is dismissed before the field is replaced, so only one progress
			// dialog is shown at a time.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.rotate_painting);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);

			if (!isFinishing()) {
				progressDialog.show();
			}
			currentlyRotatingPainting = true;
			// Saved so that onPostExecute can tell whether the device turned while the task ran.
			originalRotation = ArtRageUtil.display.getRotation();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (params != null) {
				// The current painting name is passed to the native rotation with ".ptg" added if
				// it is missing.
				rotation = Integer.parseInt(params[0]);
				String path = ArtRageUtil.currentName;
				if (!path.endsWith(".ptg")) {
					path += ".ptg";
				}

				if (!DoBackgroundFileRotation(params[1], rotation, path)) {
					ArtRageUtil.logWarning("ERROR! DoBackgroundFileRotation");
					// Progress jumps to 100 whether the rotation succeeded or failed. The result
					// tells onPostExecute whether to clean up.
					publishProgress(100);
					return false;
				}
				else {
					ArtRageUtil.logDebug("SUCCESS! DoBackgroundFileRotation");
					publishProgress(100);
					return true;
				}
			}
			else {
				// Called directly rather than through publishProgress. This is still safe off the
				// UI thread because updateRotateProgress posts its work with runOnUiThread.
				updateRotateProgress(100);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			updateRotateProgress(values);
		}

		/**
		 * Update the progress dialog
		 * 
		 * @param values
		 */
		protected void updateRotateProgress(final Integer... values) {
			if (values != null && values.length > 0 && values[0] >= 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ArtRageUtil.logWarning("ROTATE PROGRESS: " + String.valueOf(values[0]));
						if (progressDialog != null) {
							if (progressDialog.getProgress() < values[0]) {
								try {
									ObjectAnimator animation = ObjectAnimator.ofInt(progressDialog,
											"progress", values[0]);
									animation.setDuration(500);
									animation.setInterpolator(new LinearInterpolator());
									animation.start();
								}
								catch (Error|AndroidRuntimeException e) {
									progressDialog.setProgress(values[0]);
								}
							}
						}
					}
				});
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// After a successful rotation, a file of the same name under paintingsDir is deleted.
			if (result) {
				if (ArtRageUtil.entries != null && ArtRageUtil.entries.get(paintingIndex) != null
						&& ArtRageUtil.entries.get(paintingIndex).getFile() != null) {
					File originalFile = new File(ArtRageUtil.paintingsDir
							+ ArtRageUtil.entries.get(paintingIndex).getFile().getName());
					if (originalFile != null && originalFile.exists()) {
						new File(ArtRageUtil.paintingsDir
								+ ArtRageUtil.entries.get(paintingIndex).getFile().getName()).delete();
					}
				}
			}
			// Cleared before the preview work, so progress reports that arrive later are no longer
			// rescaled.
			currentTask = NO_TASK;
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);

			Bitmap rotated = null;

			// The full preview (the entry's path, else the painting's own under Previews/) is
			// preferred; the small one is used when the full one is missing, fails to decode or is
			// under 10 px on a side.
			if (ArtRageUtil.entries != null && ArtRageUtil.entries.get(paintingIndex) != null) {
				// An empty preview path falls back to the full preview file that MainActivity
				// derives for the painting.
				String fullPreview = ArtRageUtil.entries.get(paintingIndex).getPreviewPath();
				if (fullPreview.compareTo("") == 0) {
					fullPreview = MainActivity.getPreviewFile(ArtRageUtil.entries.get(paintingIndex).getFile(), false);
				}
				if (new File(fullPreview).exists()) {
					rotated = BitmapFactory.decodeFile(fullPreview);
				}
			}

			// If no big preview found or the big preview is broken
			// find small preview and rotate that instead
			if (rotated == null || rotated.getWidth() < 10 || rotated.getHeight() < 10) {
				rotated = BitmapFactory.decodeFile(ArtRageUtil.entries.get(paintingIndex).getResolvedPath());
			}

			// Sides must exceed 10 px here, so an image exactly 10 px wide passes the fallback
			// test above but is not rotated.
			if (rotated != null && rotated.getWidth() > 10 && rotated.getHeight() > 10) {
				// Rotating with the matrix swaps the sides for 90 or 270 degrees, so a 400x300
				// preview becomes 300x400. Those new dimensions are then stored as the entry's
				// size.
				Bitmap rotated1 = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(),
						rotated.getHeight(), matrix, true);

				if (rotated1 != null) {
					writePreviewPng(rotated1, paintingIndex);
					int[] dim = new int[] { rotated1.getWidth(), rotated1.getHeight() };
					if (ArtRageUtil.entries != null) {
						ArtRageUtil.entries.get(paintingIndex).setSize(dim);
					}
				}
			}

			// If the device turned during the task and the view is not locking rotation, the
			// canvas is told about the new rotation.
			if (ArtRageUtil.display != null
					&& originalRotation != ArtRageUtil.display.getRotation()
					&& !MainActivity.mainView.lockRotation) {
				MainActivity.mainView.mActivityCallback.updateCanvasRotation();
			}

			if (progressDialog != null) {
				// Finishes the bar at 100 over 300 ms and dismisses the dialog only when the
				// animation ends, so the user sees it complete.
				ObjectAnimator animation = ObjectAnimator.ofInt(progressDialog, "progress", 100);
				animation.setDuration(300);
				animation.setInterpolator(new LinearInterpolator());
				animation.start();
				animation.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
			}

			updateGalleryAdapter(paintingIndex);
			// Unlocks orientation last, after the gallery has been refreshed.
			lockRotationTmp(false);

		}
	}

	/**
	 * Natively identifies whether the painting has animations or not
	 * 
	 * @param filePath
	 * @return
	 */
	native boolean PaintingHasScript(String filePath);

	/**
	 * Checks whether the device is in Low Memory
	 * 
	 * @param context
	 * @return boolean True if Low Memory
	 */
	public static boolean isAppInLowMemory(Context context) {
		// Reads the system's current lowMemory flag, a one-time snapshot.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.lowMemory;
	}

	/**
	 * Called after the entry at the given position changes or is removed, so the subclass can
	 * refresh its gallery.
	 */
	abstract void updateGalleryAdapter(int position);

	/**
	 * Locks the screen to the current orientation before management of tasks
	 * Must be unlocked afterwards
	 * 
	 * @param lock
	 */
	void lockRotationTmp(boolean lock) {
		// if rotation is locked return out as we do not need to change any view rotation
		if (ArtRageUtil.preferences != null && ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false)) {
			return;
		}

		int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if (lock) {
			// On JELLY_BEAN_MR2 and later the system can lock the current orientation directly.
			// Older versions map the display rotation to an orientation by hand.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
			}
			else {
				// else get current device rotation and set this app activity rotation to that orientation.
				int rotation;
				if (ArtRageUtil.display != null) {
					rotation = ArtRageUtil.display.getRotation();
				}
				else {
					rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay()
							.getRotation();
				}
				// The decrement only happens on portrait-default devices, because && stops after a
				// false first test. There, ROTATION_0 becomes -1 and wraps to 3, giving PORTRAIT,
				// while ROTATION_90 becomes 0 and keeps the LANDSCAPE default.
				if (getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT
						&& --rotation < 0) {
					// on portrait-default devices the rotation is shifted by one, wrapping round to 3
					rotation = 3;
				}
				switch (rotation) {
					case Surface.ROTATION_0:
						break;
					case Surface.ROTATION_90:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					case Surface.ROTATION_180:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					case Surface.ROTATION_270:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					default:
						orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
						break;
				}
			}
		}
		else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
		}

		// setRequestedOrientation can throw IllegalStateException. The exception is logged, and
		// the orientation is then left as it was.
		try {
			setRequestedOrientation(orientation);
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works out the orientation based on the Default Display Orientation relative to the current
	 * screen rotation and the current configuration orientation
	 * 
	 * @return Configuration.ORIENTATION_PORTRAIT / LANDSCAPE
	 */
	public int getDeviceDefaultOrientation() {
		// Finds the device's natural orientation. A landscape configuration at rotation 0 or 180,
		// or a portrait one at 90 or 270, means the natural orientation is landscape. Every other
		// case, including an undefined configuration, is reported as portrait.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Configuration config = getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (config.orientation == Configuration.ORIENTATION_LANDSCAPE))
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (config.orientation == Configuration.ORIENTATION_PORTRAIT))) {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
		else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * Writes the bitmap as the painting's preview png and updates the gallery entry
	 * 
	 * @param bitmap
	 * @param index
	 */
	public void writePreviewPng(Bitmap bitmap, int index) {
		// Writes the bitmap as the entry's full preview "<baseName>.png", announces it to the
		// media system, stores the path in the entry and refreshes the gallery. PNG ignores the
		// quality value of 90. Any exception is only logged.
		try {
			String filename = ArtRageUtil.entries.get(index).getBaseName();
			String path = MainActivity.getPreviewsDir(false) + filename + ".png";
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			notifyMedia(path);
			ArtRageUtil.entries.get(index).setPreviewPath(path);
			updateGalleryAdapter(index);
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Scans the file and notifies the media system about its folder
	 * 
	 * @param filePath
	 */
	public void notifyMedia(String filePath) {
		// An empty or null path skips the scan. A null path also throws in new File, which the
		// catch below absorbs.
		if (filePath != null && filePath.compareToIgnoreCase("") != 0) {
			ArtRageUtil.scanMediaFile(filePath, this);
		}
		try {
			String dir = filePath;

			if (!new File(filePath).isDirectory()) {
				dir = (!new File(filePath).isDirectory()) ? new File(filePath).getAbsoluteFile()
						.getParent() : filePath;
			}

			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + dir)));
		}
		catch (Error e) {
			e.printStackTrace();
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	abstract void showToast(int stringId);

	abstract void showToast(String toastMessage);

	/**
	 * Returns whether the user has any paintings in their library
	 *
	 * @return
	 */
	public boolean hasFiles() {
		// Returns true only when the save folder exists and the list has entries. A missing save
		// folder is created and the list cleared, so the result is then false.
		boolean hasFile = false;

		File saveFolder = new File(ArtRageUtil.saveDir);

		if ((saveFolder.exists()) && (ArtRageUtil.entries.size() > 0)) {
			hasFile = true;
		}

		if (!saveFolder.exists()) {
			saveFolder.mkdirs();
			ArtRageUtil.entries.clear();
		}
		return hasFile;
	}

	/**
	 * Shares the painting differently depending on the mode
	 *
	 * @param index
	 * @param mode
	 */
	public void sharePainting(final int index, final int mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setTitle(R.string.share);

		switch (mode) {
			case 0: {
				if (hasFiles()) {
					builder.setTitle(R.string.share);
					builder.setItems(getResources().getStringArray(R.array.gallery_export),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case 0:
										case 1: {
											sharePainting(index, which + 1);
										}
										break;
										case 2:
										case 3: {
											new ShareScriptTask().execute(index, ((which == 2) ? 1 : 0));
										}
										break;
									}
								}
							});

					builder.setNegativeButton(R.string.cancel, null);
					if (!isFinishing()) {
						builder.show();
					}
				}
				break;
			}
			case 1: {
				shareToPictures(0, index);
				break;
			}
			case 2: {
				shareFile(1, index);
				break;
			}
		}
	}

	/**
	 * Saves the painting as an image in the Pictures location, as a JPEG for type 0 and a PNG
	 * otherwise. A current full preview PNG is used if one exists; otherwise the native side
	 * renders the painting at its full dimensions.
	 */
	private void shareToPictures(int type, int index) {
		String file = ArtRageUtil.entries.get(index).getFile().getName();

		try {
			// A value of -1 marks a failed render. The preview path sets 1, so only a failed
			// native render stops the export.
			long[] canvasDimensions = new long[2];
			canvasDimensions[0] = -1;
			canvasDimensions[1] = -1;

			File exportFile = new File(ArtRageUtil.paintingsDir + file);

			Bitmap previewBitmap = getPreviewPngBmp(exportFile, false);

			if (previewBitmap == null) {
				long[] size = GetPaintingDimensions(ArtRageUtil.saveDir + "/" + file);
				previewBitmap = Bitmap.createBitmap((int) size[0], (int) size[1],
						Bitmap.Config.ARGB_8888);
				canvasDimensions = GetPTGBitmapForBitmap(previewBitmap, ArtRageUtil.saveDir + file,
						-1, -1);
			}
			else {
				canvasDimensions[0] = 1;
				canvasDimensions[1] = 1;
			}

			if (type == 0) {
				// JPEG has no alpha, so draw the painting over a white background
				Bitmap bg = Bitmap.createBitmap(previewBitmap.getWidth(),
						previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				// -1 as an ARGB int has every bit set, which is opaque white.
				bg.eraseColor(-1);

				Bitmap applyBackground = Bitmap.createBitmap(previewBitmap.getWidth(),
						previewBitmap.getHeight(), previewBitmap.getConfig());
				Canvas canvas = new Canvas(applyBackground);
				canvas.drawBitmap(bg, new Matrix(), null);
				canvas.drawBitmap(previewBitmap, new Matrix(), null);
				previewBitmap = applyBackground;
			}

			if (canvasDimensions[0] != -1 && canvasDimensions[1] != -1) {
				//	Save to exported filePath
				String path = ArtRageUtil.getPicturesFilePath(file, (type == 0) ? true : false);
				FileOutputStream out = new FileOutputStream(path);
				try {
					// A mutable copy of the bitmap is the one compressed. The stream is closed
					// even if compression throws.
					previewBitmap.copy(previewBitmap.getConfig(), true).compress(
							(type == 0) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
					notifyMedia(path);
				}
				finally {
					out.close();
				}

				// Success is judged by whether the output file exists afterwards.
				if (new File(path).exists()) {
					showToast(R.string.saved_to_pictures);
				}
				else {
					showToast(R.string.not_saved_to_pictures);
				}
			}
			else {
				showToast(R.string.not_saved_to_pictures);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares the painting file, or a full size image export of it
	 * 
	 * @param type
	 * @param index
	 */
	private void shareFile(final int type, final int index) {
		final String file = ArtRageUtil.entries.get(index).getFile().getName();
		final Intent intent = new Intent(Intent.ACTION_SEND);
		switch (type) {
			case 0:
				intent.setType("file/ptg");
				break;
			case 1:
				intent.setType("image/jpeg");
				break;
			case 2:
				intent.setType("image/png");
				break;
		}

		String path = ArtRageUtil.saveDir + file;

		File sendFile = new File(path);

		boolean shareDirectly = false;
		boolean success = true;

		// As in shareToPictures, an up-to-date full preview is preferred. Otherwise the painting
		// is rendered natively at its stored dimensions.
		if (type == 1 || type == 2) {
			try {
				//	Loads bitmap full size saved preview and crucially ensures correct orientation of exported painting
				long[] canvasDimensions = new long[2];
				canvasDimensions[0] = -1;
				canvasDimensions[1] = -1;

				File exportFile = new File(path);

				Bitmap previewBitmap = getPreviewPngBmp(exportFile, false);

				if (previewBitmap == null) {
					long[] size = GetPaintingDimensions(path);
					previewBitmap = Bitmap.createBitmap((int) size[0], (int) size[1],
							Bitmap.Config.ARGB_8888);
					canvasDimensions = GetPTGBitmapForBitmap(previewBitmap, path, -1, -1);
				}
				else {
					canvasDimensions[0] = 1;
					canvasDimensions[1] = 1;
				}

				if (canvasDimensions[0] != -1 && canvasDimensions[1] != -1) {
					//	Save to exported filePath
					path = ArtRageUtil.getSharedFilePath(file, ((type == 1) ? true : false));
					FileOutputStream out = new FileOutputStream(path);
					ArtRageUtil.logVerbose("Filename :" + path);
					try {
						success = previewBitmap.copy(previewBitmap.getConfig(), true).compress(
								(type == 1) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
					}
					finally {
						out.close();
					}
					sendFile = new File(path);
				}
				else {
					success = false;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		}
		else if (type == 0) {
			// The painting is copied into the Shared folder on external storage, and that copy is
			// the file that gets sent. If the copy fails, a toast is shown and nothing is sent.
			boolean copy = ArtRageUtil.copyFile(sendFile, new File(Environment
					.getExternalStorageDirectory()
					+ "/ArtRage/Shared/" + file));
			if (!copy) {
				showToast("Can not share painting file at this time, please close the app and try again or free up memory.");
				return;
			}

			path = Environment.getExternalStorageDirectory() + "/ArtRage/Shared/" + file;
			sendFile = new File(path);
		}

		// The size is shown in megabytes of 1,000,000 bytes, so 2,345,678 bytes appear as
		// "2.35Mb".
		if (success && sendFile.exists() && sendFile.length() > 1000000) {
			// large files are only shared after the user confirms
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setTitle(R.string.share);
			builder.setMessage(getResources().getString(R.string.file_email_big)
					+ "\n\n"
					+ getResources().getString(R.string.file_size)
					+ ": "
					+ new DecimalFormat("###.##").format(sendFile.length() / 1000000f) + "Mb");

			final String finalPath = path;
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					intent.putExtra(Intent.EXTRA_SUBJECT, new File(finalPath).getName());
					File f = new File(finalPath);
					if (!f.exists()) {
						return;
					}
					try {
						// FileProvider issues a content URI only for files under the paths
						// configured for this authority. Any other file raises
						// IllegalArgumentException, and sharing is abandoned.
						Uri file = FileProvider.getUriForFile(BaseActivity.this,
								"com.elbevia.artrage.oils", f);
						intent.putExtra(Intent.EXTRA_STREAM, file);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					catch (IllegalArgumentException e1) {
						e1.printStackTrace();
						return;
					}

					try {
						// The chooser title comes from gallery_export_share, indexed by type.
						startActivity(Intent.createChooser(intent, getResources().getStringArray(
								R.array.gallery_export_share)[type]));
						// After the chooser starts, the external app folder is announced so that
						// exported files appear to other apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
								.parse("file://" + Environment.getExternalStorageDirectory()
									+ File.separator + "ArtRage")));
					}
					catch (ActivityNotFoundException e) {
						showToast(R.string.intent_not_found);
					}
					catch (Error e) {
					}
					catch (SecurityException e) {
						// If the broadcast is refused with a SecurityException, the exported file
						// is scanned individually instead.
						if (finalPath.compareTo("") != 0) {
							ArtRageUtil.scanMediaFile(finalPath, BaseActivity.this);
						}
					}
					catch (Exception e) {
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			if (!isFinishing()) {
				builder.show();
			}

		}
		else {
			// Only reached for files at or under the size limit. A failed export leaves
			// shareDirectly false, so nothing is sent.
			shareDirectly = success;
		}
		if (shareDirectly && new File(path).exists()) {
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " "
					+ getResources().getString(R.string.painting) + ": " + new File(path).getName());
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message));
			File f = new File(path);
			if (!f.exists()) {
				return;
			}
			try {
				Uri uri = FileProvider.getUriForFile(BaseActivity.this,
						"com.elbevia.artrage.oils", f);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				return;
			}

			try {
				startActivity(Intent.createChooser(intent,
						getResources().getStringArray(R.array.gallery_export_share)[type]));
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://" + Environment.getExternalStorageDirectory()
							+ File.separator + "ArtRage")));
			}
			catch (ActivityNotFoundException e) {
				showToast(R.string.intent_not_found);
			}
			catch (SecurityException e) {
				if (path.compareTo("") != 0) {
					ArtRageUtil.scanMediaFile(path, BaseActivity.this);
				}
			}
			catch (Error e) {
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the recording of a painting's actions as a script in the background. Params are the
	 * entry index and a type: 1 copies the script into the scripts folder, and 0 sends it through
	 * a chooser. showBusy brackets the work.
	 */
	private class ShareScriptTask extends AsyncTask<Integer, Void, Integer> {
		String paintingName = "";
		String scriptName = "";
		String scriptPath = "";

		@Override
		protected Integer doInBackground(Integer... params) {
			return saveScript(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onScriptSaved(result);
		}

		@Override
		protected void onPreExecute() {
			showBusy(0L);
		}

		protected Integer saveScript(Integer... params) {
			if (params.length > 1) {
				int index = params[0];
				int type = params[1];
				paintingName = ArtRageUtil.entries.get(index).getFile().getName();
				String name = paintingName.substring(0, paintingName.length() - 4);
				// Picks the first free name in the share folder: "Sky.arscript", then
				// "Sky_1.arscript", "Sky_2.arscript", and so on.
				scriptPath = MainActivity.getShareDir() + name + ".arscript";
				int i = 1;

				while (new File(scriptPath).exists()) {
					scriptPath = MainActivity.getShareDir() + name + "_" + i + ".arscript";
					i++;
				}

				name = new File(scriptPath).getName();
				// Removes the nine characters of ".arscript" to leave the script's base name.
				name = name.substring(0, name.length() - 9);

				// Recording continues only when sending (type 0). Success also requires that the
				// script file now exists. The result is the type on success and -1 otherwise.
				if (SaveScriptIfRecording(paintingName, scriptPath, name, (type != 0 ? false : true))
						&& scriptPath.compareTo("") != 0 && new File(scriptPath).exists()) {
					scriptName = new File(scriptPath).getName();
				}
				else {
					return -1;
				}
				return type;
			}
			return -1;
		}

		/**
		 * Handles the result on the UI thread. Case 1 copies the script into the scripts folder
		 * under a free name; if the file is missing or the copy fails, control falls through into
		 * case -1 and shows the not-saved toast. Case 0 shares the file through FileProvider. The
		 * early returns in case 0 leave before showBusy(2L) runs.
		 */
		protected void onScriptSaved(Integer result) {
			switch (result) {
				case 1: {
					File file = new File(scriptPath);
					if (file.exists()) {
						String scriptName = file.getName();

						// split takes a regular expression, and "Sky_1.arscript" gives "Sky_1". An
						// empty result falls back to the painting's base name.
						String saved = file.getName().split(".arscript")[0];
						if (saved.compareToIgnoreCase("") == 0) {
							saved = paintingName.substring(0, paintingName.length() - 4);
						}

						file = new File(MainActivity.getScriptsDir() + scriptName);
						int i = 1;

						// Starts from the script's own name, then tries "<saved>_1.arscript",
						// "<saved>_2.arscript", and so on until a name is free.
						while (file.exists()) {
							file = new File(MainActivity.getScriptsDir() + saved + "_" + i
									+ ".arscript");
							i++;
						}
						if (ArtRageUtil.copyFile(new File(scriptPath), file)) {
							notifyMedia(file.getAbsolutePath());
							showToast(getResources().getString(R.string.script_saved)
									+ "\n\nArtRage/Scripts/" + file.getName());
							break;
						}
					}
				}
				case -1: {
					showToast(R.string.script_not_saved);
				}
				break;
				case 0: {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("file/arscript");

					intent.putExtra(Intent.EXTRA_SUBJECT, getResources()
							.getString(R.string.app_name)
								+ " "
								+ getResources().getString(R.string.script)
								+ ": "
								+ scriptName);
					intent.putExtra(Intent.EXTRA_TEXT,
							getResources().getString(R.string.share_message));
					File f = new File(scriptPath);
					if (!f.exists()) {
						return;
					}
					try {
						Uri file = FileProvider.getUriForFile(BaseActivity.this,
								"com.elbevia.artrage.oils", f);
						intent.putExtra(Intent.EXTRA_STREAM, file);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
						return;
					}

					try {
						startActivity(Intent.createChooser(intent, getResources().getString(
								R.string.share_script)));
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
								.parse("file://" + Environment.getExternalStorageDirectory()
									+ File.separator + "ArtRage")));
					}
					catch (ActivityNotFoundException e) {
						showToast(R.string.intent_not_found);
					}
					catch (SecurityException e) {
						if (scriptPath.compareTo("") != 0) {
							ArtRageUtil.scanMediaFile(scriptPath, BaseActivity.this);
						}
					}
					catch (Error e) {
					}
					catch (Exception e) {
					}
				}
				break;
			}
			showBusy(2L);
		}
	}

	// call backs start ==================================================

	/**
	 * Returns a bitmap with the requested size and alpha settings
	 *
	 * @param width
	 * @param height
	 * @param dpi
	 * @param alpha
	 * @param rotate
	 * @return
	 */
	public abstract Bitmap getBitmapForSize(long width, long height, long dpi, boolean alpha, boolean rotate);

	/**
	 * Generate a Bitmap from the given byte array
	 * 
	 * @param bitsIn
	 * @param hasAlpha
	 * @return
	 */
	public abstract Bitmap getBitmapForByteArray(byte[] bitsIn, boolean hasAlpha);

	/**
	 * Set the Warning Icon
	 *
	 * @param warningType
	 */
	public abstract void showWarningIcon(long warningType);

	public abstract void doInvalidate();

	/** 
	 * Re draw the screen only with the dirty rect given.
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	public abstract void doInvalidateRect(int l, int t, int r, int b);

	public abstract void doReassignBitmap();

	public abstract void updateLayerOpacity(long layerId);

	public abstract void updateLayerPreview(long layerId);

	public abstract void updateLayerVisibility(long layerId);

	public abstract void updateSelectedLayer(long layerId);

	public abstract void redrawLayers();

	public abstract void showGeneralWarning();

	public abstract void showMemoryWarning();

	public abstract void onSamplingToolChanged();

	public abstract void changeColourUI(int[] colour, boolean hasWheel);

	/**
	 * If we are showing progress dialog
	 *
	 * @param current
	 * @param total
	 * @param message
	 */
	public abstract void showProgress(long current, long total, String message);

	public abstract void showBusy(long type);

	native void DoTwoLayerOperation(long operation, long layerId1, long layerId2);

	native void BlurCanvas();

	native long[] GetPresetValues(String string);

	native float GetLayerPropFloat(long layerId, long chimaeraPropLayerOpacity);

	native boolean GetLayerBitmap(Bitmap layerData, long layerId);

	native boolean GetAboveLayerBitmap(Bitmap layerData, long layerId);

	native boolean GetActiveLayerBitmap(Bitmap layerData, long layerId);

	native boolean GetBelowLayerBitmap(Bitmap layerData, long layerId);

	native boolean GetAllLayersBitmap(Bitmap layersBitmap);

	native boolean GetCompositeBitmap(Bitmap layerBitmap);

	native long[] GetActiveLayerSize(long layerId);

	native void SetLayerPropFloat(long layerId, float val, long chimaeraPropLayerOpacity);

	native void SetLayerPropLong(long layerId, long val, long chimaeraPropLayerIsVisible);

	native boolean ImportImageToNewLayer(Bitmap petImage);

	native boolean ImportImageToNewPainting(Bitmap petImage);

	native void LoadImageForSource(String path, long source);

	native boolean RenderCanvasProxyImageWithBitmap(long maxDim, long width, long height,
			Bitmap graphic, float offsetX, float offsetY, float scaleX, float scaleY);

	native void ReassignBitmap(Bitmap myBitmap);

	native boolean ApplyLayerTransform(long layerId, float scaleX, float scaleY, float x,
			float y, boolean b, boolean c, float rotation, float radBased);

	native boolean CreatePreset(String string, Bitmap icon);

	native float TestFunction(long l1, long l2, long l3);

	native void TestJniCall();

	native long[] GetPTGBitmapForBitmap(Bitmap pBitapAndroid, String fileName,
			long canvWidth, long canvHeight);

	native boolean AddPresetCategory(String category);

	native boolean GetPresetIcon(long i, Bitmap b);

	native long[] GetPresetIconSize(long i);

	native void ToggleSingleMultiThreading();

	native void ManualScaleTraceImage(float a, long b, long c);

	native void SampleThisStroke(float x, float y);

	native long[] GetPaintingDimensions(String name);

	native boolean SaveScriptIfRecording(String orgFileToSaveWith, String currentFile,
			String name, boolean keepRecording);

	native void SetCurrentOrientation(long newRotation);

	public abstract void showColourSampler(long x, long y, long w, long h, long testColour);

	public abstract void hideColourPreview();

	/**
	 * Posts to the UI thread, so it can be called from any thread. The bar is animated up to value
	 * over 200 ms and is never lowered. If the animator fails, the value is set directly.
	 */
	void updateProgressSmoothly(final int value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.getProgress() < value) {
					try {
						ObjectAnimator animation = ObjectAnimator.ofInt(progressDialog, "progress", value);
						animation.setDuration(200);
						animation.setInterpolator(new LinearInterpolator());
						animation.start();
					}
					catch (Error|AndroidRuntimeException e) {
						progressDialog.setProgress(value);
					}
				}
			}
		});
	}

	public abstract String getCurrentSaveFile();

	public abstract void setCurrentSaveFile(String file);

	/**
	 * Copies the painting named in deletePaintingName to a new .ptg file in the background.
	 * painting, newFile and index are set in doInBackground and read in onPostExecute to insert
	 * the copy into the gallery.
	 */
	private class DuplicateTask extends AsyncTask<String, Void, String> {
		ImageItem2 painting = null;
		File newFile = null;
		int index = 0;

		@Override
		protected String doInBackground(String... params) {
			return copyPainting(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onDuplicateDone(result);
		}

		@Override
		protected void onPreExecute() {
			showBusy(0L);
		}

		protected String copyPainting(String... params) {
			if (params.length > 0) {
				String newName = params[0];
				// An empty name is replaced with a generated untitled name minus its last four
				// characters.
				if (newName.compareTo("") == 0) {
					String filename = ArtRageUtil.createUntitledName(BaseActivity.this);
					newName = filename.substring(0, filename.length() - 4);
				}
				newFile = new File(ArtRageUtil.saveDir + "/" + newName + ".ptg");

				File file1 = new File(ArtRageUtil.saveDir + "/" + deletePaintingName);
				if ((file1.exists())) {
					if (ArtRageUtil.copyFile(file1, newFile)) {
						// Finds the source entry by a case-insensitive name match. The copy keeps
						// its size and usable flag but gets the current time as its modified time.
						// If no entry matches, index ends at the list size and painting stays
						// null.
						for (index = 0; index < ArtRageUtil.entries.size(); index++) {
							if (ArtRageUtil.entries.get(index).getFile().getName()
									.compareToIgnoreCase(deletePaintingName) == 0) {
								painting = new ImageItem2(newFile,
										ArtRageUtil.entries.get(index).getSize(),
										ArtRageUtil.entries.get(index).isUsable());
								painting.setLastModified(new Date().getTime());
								break;
							}
						}
						// If the source's full preview exists, both previews are copied under the
						// new base name, and the source's index is added to the refresh list and
						// set as the activity result.
						if (painting != null
								&& new File(ArtRageUtil.entries.get(index).getPreviewPath()).exists()) {
							String toP = MainActivity.getPreviewsDir(false)
									+ newFile.getName().substring(0, newFile.getName().length() - 4)
									+ ".png";
							String toP2 = MainActivity.getPreviewsDir(true)
									+ newFile.getName().substring(0, newFile.getName().length() - 4)
									+ "_preview.png";
							ArtRageUtil.copyFile(new File(ArtRageUtil.entries.get(index).getPreviewPath()),
									new File(toP));
							ArtRageUtil.copyFile(new File(ArtRageUtil.entries.get(index).getResolvedPath()),
									new File(toP2));
							painting.setPreviewPath(toP);

							refreshPositions.add(index);
							returnIntent.putIntegerArrayListExtra("REFRESH", refreshPositions);
							setResult(RESULT_OK, returnIntent);
						}
						return newFile.getName();
					}
					else {
						showToast(R.string.could_not_save);
					}
				}
			}
			return "";
		}

		/**
		 * A matched copy is inserted just after its source. Otherwise its preview is built from
		 * the file and appended at the end. showBusy(2L) and clearing deletePaintingName happen
		 * whether or not the copy succeeded.
		 */
		protected void onDuplicateDone(String result) {
			if (result.compareTo("") != 0) {
				if (painting != null) {
					ArtRageUtil.entries.add(index + 1, painting);
				}
				else if (newFile != null) {
					ImageItem2 image = loadPaintingPreview(newFile.getName());
					if (image != null) {
						ArtRageUtil.entries.add(image);
					}
				}
				updateGalleryAdapter(index + 1);
			}
			showBusy(2L);
			deletePaintingName = "";
		}
	}

	/**
	 * Duplicates a painting (copy painting and its preview images)
	 * 
	 * @param index
	 * @param name
	 */
	void duplicatePainting(final int index, String name) {
		// Asks for a name for a copy of the entry, by default the name with the duplicate appendix
		// added. A taken or empty name opens the same Rename/Overwrite prompt as renaming.
		// Overwrite runs DuplicateTask directly, and an empty name there becomes an untitled name.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		this.deletePaintingName = ArtRageUtil.entries.get(index).getFile().getName();

		LinearLayout dupLayout = new LinearLayout(this);
		dupLayout.setOrientation(LinearLayout.VERTICAL);
		dupLayout.setBackgroundColor(Color.TRANSPARENT);
		dupLayout.setGravity(Gravity.CENTER);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout root = new LinearLayout(this);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.painting_name_check,
				root, false);

		// Set up the input
		final EditText input = (EditText) layout.findViewById(R.id.paintingNameCheck);
		input.setText((name.compareToIgnoreCase("") == 0) ? getDuplicateAppendix(deletePaintingName) : name);
		ImageView unique = (ImageView) layout.findViewById(R.id.checkUnique);

		input.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title)),
				MainActivity.filenameFilter
		});

		TextView body = new TextView(this);
		body.setText(R.string.duplicate_message);
		// getDimension returns pixels, which are divided by MainActivity.displayScale before being
		// used as the text size.
		body.setTextSize(getResources().getDimension(R.dimen.medium_textsize)
				/ MainActivity.displayScale);
		int pad = (int) this.getResources().getDimension(R.dimen.normal_padding);
		body.setPadding(pad, pad, pad, pad);
		dupLayout.addView(body);
		dupLayout.addView(layout);
		builder.setView(dupLayout);
		builder.setTitle(R.string.duplicate_title);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (new File(ArtRageUtil.saveDir + "/" + input.getText().toString().trim() + ".ptg")
						.exists() || input.getText().toString().trim().compareTo("") == 0) {
					ArtRageUtil.logWarning("exists");
					AlertDialog.Builder exists = new AlertDialog.Builder(BaseActivity.this);
					exists.setTitle(R.string.rename_painting);
					exists.setMessage(R.string.duplicate_item_message);
					exists.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							duplicatePainting(index, input.getText().toString().trim());
						}
					});
					exists.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new DuplicateTask().execute(input.getText().toString().trim());
						}
					});

					AlertDialog existsAlert = exists.create();
					existsAlert.setCanceledOnTouchOutside(true);

					if (!isFinishing()) {

						existsAlert.show();
					}
				}
				else {
					ArtRageUtil.logWarning("all good");
					new DuplicateTask().execute(input.getText().toString().trim());
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		// As in renamePainting, Enter hides the keyboard and clicks OK, so the same name checks
		// run.
		input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		if (!isFinishing()) {

			dialog.show();
		}
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	/**
	 * Makes a text, or increments extension of text if previously appended, by "COPY"
	 * 
	 * @param text
	 * @return
	 */
	private String getDuplicateAppendix(String text) {
		String filenameWithoutExtension = text.substring(0, text.length() - 4);
		boolean appendMade = false;

		if (filenameWithoutExtension
				.contains(getResources().getString(R.string.duplicate_appendix))) {

			// _Copy is at end of word check
			if (filenameWithoutExtension.lastIndexOf(getResources().getString(
					R.string.duplicate_appendix)) == filenameWithoutExtension.length()
					- getResources().getString(R.string.duplicate_appendix).length()) {
				appendMade = true;
				String sub = filenameWithoutExtension.substring(0, filenameWithoutExtension.length()
						- getResources().getString(R.string.duplicate_appendix).length());
				int res = 2;
				filenameWithoutExtension = sub
						+ getResources().getString(R.string.duplicate_appendix) + res;
			}
			else {
				try {
					String constant = (String) filenameWithoutExtension.subSequence(0,
							filenameWithoutExtension.lastIndexOf(getResources().getString(
									R.string.duplicate_appendix)));
					String suffix = (String) filenameWithoutExtension.subSequence(
							filenameWithoutExtension.lastIndexOf(getResources().getString(
									R.string.duplicate_appendix))
									+ getResources().getString(R.string.duplicate_appendix).length(),
							filenameWithoutExtension.length());
					// Only digits after the last appendix trigger counting. A name such as
					// "Sky_Copyx" gets a second appendix instead.
					if (isNumeric(suffix)) {
						ArtRageUtil.logDebug("number behind _Copy");
						int suffixValue = Integer.parseInt(suffix);
						while (new File(ArtRageUtil.saveDir + constant
								+ getResources().getString(R.string.duplicate_appendix) + suffixValue
								+ ".ptg").exists()) {
							suffixValue++;
						}
						appendMade = true;
						filenameWithoutExtension = constant
								+ getResources().getString(R.string.duplicate_appendix) + suffixValue;
					}
				}
				catch (IndexOutOfBoundsException e1) {
				}
				catch (Error e1) {
				}
			}
		}

		// Used when there was no appendix, or when the text after it was not a number.
		if (!appendMade) {
			filenameWithoutExtension = filenameWithoutExtension
					+ getResources().getString(R.string.duplicate_appendix);
		}

		if (new File(ArtRageUtil.saveDir + "/" + filenameWithoutExtension + ".ptg").exists()) {
			return getDuplicateAppendix(filenameWithoutExtension + ".ptg");
		}
		else {
			return filenameWithoutExtension;
		}
	}

	/**
	 * Gets whether a string is numeric
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		// An empty string counts as numeric, and Character.isDigit also accepts non-ASCII digits.
		for (char c : str.toCharArray()) {
			if (!Character.isDigit(c))
				return false;
		}
		return true;
	}

	/**
	 * Loads the preview of a painting, creating it if needed, and returns its gallery entry
	 * 
	 * @param filePath
	 * @return
	 */
	ImageItem2 loadPaintingPreview(String filePath) {
		// Builds a gallery entry for a painting file. The small preview PNG is used if it is
		// current. Otherwise a small preview is rendered natively and written to disk, but only
		// when both stored dimensions are known and within ImageItem2.maxDimension. The entry
		// records the painting's dimensions (-1 if unread) and whether a preview was obtained.
		if (!filePath.contains(ArtRageUtil.saveDir)) {
			filePath = ArtRageUtil.saveDir + filePath;
		}

		File temp = new File(filePath);

		long[] canvasDimensions = new long[] { -1, -1 };
		int[] tempCanvasDim = new int[2];

		Bitmap fullScaleSaveBmp = null;

		// Do the files primary checks
		boolean canContinue = false;

		// Missing, unreadable, non-regular or empty files skip all preview work and give an entry
		// marked as not usable.
		if (temp.exists() && temp.canRead() && temp.isFile() && temp.length() > 0) {
			fullScaleSaveBmp = this.getPreviewPngBmp(temp, true);

			if (fullScaleSaveBmp != null) {
				canvasDimensions = GetPaintingDimensions(ArtRageUtil.saveDir + "/" + temp.getName());
				canContinue = true;
			}
			else {
				canvasDimensions = GetPaintingDimensions(ArtRageUtil.saveDir + temp.getName());

				// Check painting's full size dimensions
				if (canvasDimensions[0] <= ImageItem2.maxDimension
						&& canvasDimensions[1] <= ImageItem2.maxDimension
						&& canvasDimensions[0] != -1 && canvasDimensions[1] != -1) {
					float imageRatio = 0;
					int factor = GalleryActivity.PREVIEW_SIZE;

					// Scales the longer side to GalleryActivity.PREVIEW_SIZE. If that size were
					// 300, a 3000x1500 painting gives a ratio of 0.1 and a 300x150 preview.
					if (canvasDimensions[0] > canvasDimensions[1]) {
						imageRatio = (float) factor / canvasDimensions[0];
					}
					else {
						imageRatio = (float) factor / canvasDimensions[1];
					}

					int width = (int) (canvasDimensions[0] * imageRatio);
					int height = (int) (canvasDimensions[1] * imageRatio);

					if (width > 0 && height > 0) {
						fullScaleSaveBmp = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);

						long[] previewDimensions = this
								.GetPTGBitmapForBitmap(fullScaleSaveBmp,
										ArtRageUtil.saveDir + "/" + temp.getName(),
										GalleryActivity.PREVIEW_SIZE, GalleryActivity.PREVIEW_SIZE);

						// The preview is saved and the entry marked usable only if the native
						// render did not report -1.
						if (previewDimensions[0] != -1 && previewDimensions[1] != -1) {
							this.writePreviewPngBmp(fullScaleSaveBmp, temp.getName(), true);
							canContinue = true;
						}
					}

					if ((fullScaleSaveBmp == null) || (width < 1) || (height < 1)) {
						// EMPTY PAINTING PLACEHOLDER
						fullScaleSaveBmp = Bitmap.createBitmap(GalleryActivity.PREVIEW_SIZE,
								GalleryActivity.PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
						fullScaleSaveBmp.eraseColor(Color.GRAY);
					}
				}
			}
		}

		// Any failure leaves a light-grey placeholder in the bitmap. The returned entry is built
		// only from the file, the dimensions and canContinue.
		if (!canContinue || fullScaleSaveBmp == null || fullScaleSaveBmp.getWidth() <= 0
				|| fullScaleSaveBmp.getHeight() <= 0) {
			// EMPTY PAINTING PLACEHOLDER
			fullScaleSaveBmp = Bitmap.createBitmap(GalleryActivity.PREVIEW_SIZE,
					GalleryActivity.PREVIEW_SIZE, Bitmap.Config.ARGB_8888);
			fullScaleSaveBmp.eraseColor(Color.LTGRAY);
		}

		tempCanvasDim[0] = (int) canvasDimensions[0];
		tempCanvasDim[1] = (int) canvasDimensions[1];

		final ImageItem2 galleryItem = new ImageItem2(temp, tempCanvasDim, canContinue);
		return galleryItem;
	}

	/**
	 * Loads the stored preview png of a painting if it is newer than the painting,
	 * deleting it if it is outdated
	 * 
	 * @param file
	 * @param isPreview whether the small preview or the full size one is loaded
	 * @return
	 */
	protected Bitmap getPreviewPngBmp(File file, boolean isPreview) {
		// The preview path is the previews folder, the painting's base name, "_preview" for the
		// small version, and ".png".
		File pngFile = new File(MainActivity.getPreviewsDir(isPreview)
				+ file.getName().substring(0, file.getName().length() - 4)
				+ (isPreview ? "_preview" : "") + ".png");

		// Returns null when the painting exists in neither saveDir nor paintingsDir.
		if (!new File(ArtRageUtil.saveDir + "/" + file.getName()).exists()
				&& !new File(ArtRageUtil.paintingsDir + "/" + file.getName()).exists()) {
			return null;
		}

		// The preview is used only if it is strictly newer than the painting, so edits made after
		// the preview was written force a fresh one.
		if (pngFile.exists() && pngFile.lastModified() > file.lastModified()) {
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeFile(pngFile.getAbsolutePath());
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				try {
					bitmap = BitmapFactory.decodeFile(pngFile.getAbsolutePath());
				}
				catch (OutOfMemoryError e1) {
					e1.printStackTrace();
					bitmap = null;
				}
			}
			if (bitmap == null) {
				ArtRageUtil.logVerbose("getPreviewPngBmp(bmp==null");
			}
			return bitmap;
		}

		// A preview older than the painting is deleted. A preview with exactly the same time is
		// neither used nor deleted.
		if (pngFile.exists() && pngFile.lastModified() < file.lastModified()) {
			pngFile.delete();
		}
		return null;
	}

	/**
	 * Writes the bitmap as preview png for the named painting
	 * 
	 * @param bitmap
	 * @param name
	 * @param isPreview whether the small preview or the full size one is written
	 */
	protected void writePreviewPngBmp(Bitmap bitmap, String name, boolean isPreview) {
		// The output file is opened before the bitmap is checked, so a null or recycled bitmap
		// leaves an empty file at the path. Only the full preview is announced to the media
		// system.
		try {
			String path = MainActivity.getPreviewsDir(isPreview) + name.substring(0, name.length() - 4)
					+ (isPreview ? "_preview" : "") + ".png";
			FileOutputStream out = new FileOutputStream(path);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			}
			if (!isPreview) {
				notifyMedia(path);
			}
			out.close();
		}
		catch (IOException e) {
			ArtRageUtil.logWarning("Could not write preview PNG: IO Exception");
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
