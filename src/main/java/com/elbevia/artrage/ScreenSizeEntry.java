/*
 * Holds a named canvas size preset and turns presets into semicolon-separated strings, which
 * toStringSet collects into a set. buildSizeList derives six presets from the display, scaled so
 * that the display's longer side is 1024. NameComparator orders presets by name, ignoring case.
 */
package com.elbevia.artrage;

import android.graphics.Point;
import android.os.Build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScreenSizeEntry {

	private String name = "";
	private int width = 0;
	private int height = 0;
	private String label = "";
	private boolean enabled = false;
	private final String separator = ";";
	
	public ScreenSizeEntry(String name, int width, int height, String label, boolean enabled) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.label = label;
		this.enabled = enabled;
	}
	
	public String getName() { return name; }
	/**
	 * Produces name;width;height;label;flag with a flag of 1 or 0; for example, A;512;288;;1 has
	 * an empty label.
	 */
	public String toString() { return name + separator + width + separator + height + separator + label + separator + (enabled ? "1" : "0"); }
	public static Set<String> toStringSet(List<ScreenSizeEntry> entries) {
		// A HashSet loses list order, and presets with identical strings collapse into one.
		Set<String> results = new HashSet<String>();
		if (entries != null) {
			for (ScreenSizeEntry entry: entries) {
				results.add(entry.toString());
			}
		}
		return results;
	}
	
	public static List<ScreenSizeEntry> buildSizeList(String[] orientationLabels) {
		List<ScreenSizeEntry> screenSizes = new ArrayList<ScreenSizeEntry>();
		
		Point size = new Point();
		if (ArtRageUtil.display != null) {
			ArtRageUtil.display.getSize(size);
			
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	if (ArtRageUtil.useRealSize) {
	        		ArtRageUtil.display.getRealSize(size);
	        	}
	        }
		}
		
		// Maps the display so its longer side becomes 1024; on a 1920x1080 display, sizeUnit is
		// 1.875 and defaultWidth is 1080 / 1.875 = 576.
		float sizeUnit = Math.max(size.x, size.y) / 1024f;
		
		int width = 512;
		int height = 512;
		float defaultWidth = Math.min(size.x, size.y);
		defaultWidth = defaultWidth / sizeUnit;
		
		for (int i = 0; i < orientationLabels.length; i++) {
			// Labels are read by index as landscape half and full, portrait half and full, then
			// square half and full. For a defaultWidth of 576 that gives 512x288, 1024x576,
			// 288x512, 576x1024, 288x288 and 576x576. Labels past the sixth repeat the previous
			// size.
			switch (i) {
			// Landscape
			case 0:
				width = 512;
				height = (int)(defaultWidth / 2);
				break;
			case 1:
				width = 1024;
				height = (int)defaultWidth;
				break;
			// Portrait
			case 2:
				width = (int)(defaultWidth / 2);
				height = 512;
				break;
			case 3:
				width = (int)defaultWidth;
				height = 1024;
				break;
			// Square
			case 4:
				width = (int)(defaultWidth / 2);
				height = width;
				break;
			case 5:
				width = (int)defaultWidth;
				height = width;
				break;
			}
		
			screenSizes.add(new ScreenSizeEntry(orientationLabels[i], width, height, "", true));
		}
		
		return screenSizes;
	}
	
	public static class NameComparator implements Comparator<ScreenSizeEntry> {
		@Override
		public int compare(ScreenSizeEntry object1, ScreenSizeEntry object2) {
			return compareNames(object1, object2);
		}
		
		public int compareNames(ScreenSizeEntry object1, ScreenSizeEntry object2) {
			return object1.getName().compareToIgnoreCase(object2.getName());
		}
	}
}
