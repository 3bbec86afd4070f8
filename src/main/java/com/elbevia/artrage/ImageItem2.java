/*
 * Describes one saved image file with its file handle, cached pixel size, modification time and
 * usable flag. The constructors resolve the file and, unless a positive size was given, read width
 * and height from a same-named PNG preview. That read decodes bounds only, so no pixels are
 * loaded. isDisplayable combines the usable flag with isLarge, which compares the cached size with
 * the shared maxDimension limit.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageItem2 {
	public static int maxFileBytes = 60000000;
	public static int maxPixelCount = 6000000;
	public static int maxDimension = 1024;
	private long lastModified = -1;
	private String previewPath = "";
	private File file;
	private int[] size = new int[]{-1, -1};
	private boolean usable = true;

	public ImageItem2() {
	}

	public ImageItem2(String fileName) {
		// The name is appended to saveDir by plain string concatenation, so saveDir must already
		// end with a separator.
		file = new File(ArtRageUtil.saveDir + fileName);
		lastModified = file.lastModified();
		loadDimensions(fileName);
	}

	public ImageItem2(File file, int[] size, boolean usable) {
		this.file = file;
		lastModified = file.lastModified();
		// The array is stored, not copied, so loadDimensions writes the decoded size into the
		// caller's own array.
		this.size = size;
		this.usable = usable;
		loadDimensions(this.file.getName());
	}

	private void loadDimensions(String fileName) {
		// Drops the last four characters as the extension, so "sketch.jpg" maps to "sketch.png" in
		// the previews directory. A name shorter than four characters makes substring throw.
		String resolved = MainActivity.getPreviewsDir(false) + fileName.substring(0, fileName.length() - 4) + ".png";
		// A size already positive on both axes is kept. A missing preview leaves the size at
		// -1,-1, or at whatever array was passed in.
		if ((size[0] > 0 && size[1] > 0) || !new File(resolved).exists())
			return;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns no
		// bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(resolved, opts);
		size[0] = opts.outWidth;
		size[1] = opts.outHeight;
	}

	@SuppressWarnings("unused")
	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	@SuppressWarnings("unused")
	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void setSize(int[] size) {
		this.size = size;
	}

	@SuppressWarnings("unused")
	public int[] getSize() {
		return size;
	}


	@SuppressWarnings("unused")
	public int getWidth() {
		return size[0];
	}


	@SuppressWarnings("unused")
	public int getHeight() {
		return size[1];
	}


	@SuppressWarnings("unused")
	public boolean isLarge() {
		// Either side above maxDimension counts. With the default 1024, a 1025x10 image is large,
		// while the unknown size -1,-1 is not.
		if ((size[0] > maxDimension || size[1] > maxDimension))
			return true;
		return false;
	}


	@SuppressWarnings("unused")
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}


	@SuppressWarnings("unused")
	public long getLastModified() {
		return lastModified;
	}

	public Bitmap getThumbnail() {
		return null;
	}

	public String getBaseName() {
		// Strips the same four trailing characters that loadDimensions strips from the name.
		return file.getName().substring(0, file.getName().length() - 4);
	}

	public boolean isDisplayable() {
		if (isLarge())
			return false;
		return usable;
	}


	@SuppressWarnings("unused")
	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	public boolean isUsable() {
		return usable;
	}

	public String getResolvedPath() {
		return MainActivity.getPreviewFile(file, true);
	}
}
