/*
 * Binds a list of CalibrationData to rows inflated from single_calibration, reusing a recycled
 * view when one is passed in. Each row and its delete and edit controls are tagged with the
 * entry's timeMillis, so click handlers can tell which calibration they act on. The row whose time
 * equals SavedCalibrationListActivity.selectedCalibrationId gets the lime green background and all
 * others the button background.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.Date;
import java.util.List;

public class CalibrationListAdapter extends ArrayAdapter<CalibrationData> {

    private final Context context;

    public CalibrationListAdapter(Context context, List<CalibrationData> calibrationList) {
        // calibration_title names the TextView the base ArrayAdapter would fill with each item's
        // text.
        super(context, R.layout.single_calibration,R.id.calibration_title,calibrationList);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.single_calibration, parent, false);
        } else {
            view = convertView;
        }

        // An out-of-range position or a null item returns the view unbound.
        if (getCount() <= 0) return view;
        if (position<0 || position>=getCount()) return view;

        CalibrationData data = getItem(position);
        if (data == null) return view;

        if (view == null)
            view = super.getView(position, convertView, parent);

        view.setTag(data.getTimeMillis());
        view.findViewById(R.id.single_calibration_delete).setTag(data.getTimeMillis());
        view.findViewById(R.id.single_calibration_edit).setTag(data.getTimeMillis());

        ((TextView)view.findViewById(R.id.calibration_title)).setText(data.getName());
        ((TextView)view.findViewById(R.id.calibration_time)).setText(new Date(data.getTimeMillis()).toLocaleString());

        if (SavedCalibrationListActivity.selectedCalibrationId == data.getTimeMillis()) {
            view.findViewById((R.id.single_calibration_background)).setBackgroundResource(R.color.lime_green);
        } else
            view.findViewById(R.id.single_calibration_background).setBackgroundResource(R.color.button_select_bkg);

        return view;
    }
}
