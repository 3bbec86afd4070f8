package com.elbevia.artrage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.elbevia.artrage.oils.R;

/**
 * The settings screen, started from the painting screen's menu with request 18. It edits the
 * default preferences that the painting screen reads (res/xml/preferences.xml) and, when the user
 * leaves, returns RESULT_OK with LOCK_ROTATION_CHANGED, NAV_BAR_CHANGED, TOP_BAR_POS_CHANGED and
 * TOUCH_SETTINGS_CHANGED for MainActivity to re-apply. Settings that the painting screen keeps in
 * ArtRageUtil fields (navigation bar, top bar position, pen mode, sampling) are copied there as
 * they change. The calibration screens started from here write the TOUCH_CALIBRATION_* keys,
 * which this screen hears as it stays open below them.
 */
public class CustomPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final Intent result = new Intent();
	private SharedPreferences preferences;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (ArtRageUtil.preferences == null)
			ArtRageUtil.preferences = preferences;
		addPreferencesFromResource(R.xml.preferences);
		CheckBoxPreference navBar = (CheckBoxPreference) findPreference("NAV_BAR");
		navBar.setChecked(ArtRageUtil.useRealSize);
		navBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ArtRageUtil.useRealSize = (Boolean) newValue;
				result.putExtra("NAV_BAR_CHANGED", true);
				return true;
			}
		});
		findPreference("CALIBRATE").setIntent(new Intent(this, CalibrationActivity.class));
		findPreference("SAVED_CALIBRATIONS").setIntent(new Intent(this, SavedCalibrationListActivity.class));
		preferences.registerOnSharedPreferenceChangeListener(this);
		// The extras are added to this intent as settings change; it is sent when the screen finishes.
		setResult(RESULT_OK, result);
	}

	@Override
	protected void onDestroy() {
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("LOCK_ROTATION".equals(key)) {
			// MainActivity re-applies the stored LOCK_ORIENTATION, so the orientation that the
			// screen has now is stored with the lock.
			if (sharedPreferences.getBoolean(key, false))
				sharedPreferences.edit().putInt("LOCK_ORIENTATION", currentOrientation()).commit();
			result.putExtra("LOCK_ROTATION_CHANGED", true);
		} else if ("TOP_BAR_POS".equals(key)) {
			ArtRageUtil.autoSaveEnabled = (sharedPreferences.getString(key, "top").compareToIgnoreCase("top") == 0);
			result.putExtra("TOP_BAR_POS_CHANGED", true);
		} else if ("PEN_MODE".equals(key)) {
			ArtRageUtil.pendingSave = sharedPreferences.getBoolean(key, false);
		} else if ("SAMPLING_ENABLED".equals(key)) {
			ArtRageUtil.dirty = sharedPreferences.getBoolean(key, false);
		} else if (key != null && (key.equals("USE_TOUCH_PRESSURE") || key.startsWith("TOUCH_CALIBRATION_"))) {
			result.putExtra("TOUCH_SETTINGS_CHANGED", true);
		}
	}

	private int currentOrientation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		boolean reverse = (rotation == Surface.ROTATION_180) || (rotation == Surface.ROTATION_270);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
}
