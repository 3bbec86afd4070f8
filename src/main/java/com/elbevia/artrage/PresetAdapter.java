/*
 * Binds Preset objects to rows of the presetslist layout, each showing preview, display name and a
 * fixed-height background. In selectionMode every row shows a tick; tapping it toggles the row's
 * list position in selectedPositions and enables or disables the popup's OK button. Separately,
 * the row whose preset path equals the stored path for the current brush type is drawn lime green.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.List;

public class PresetAdapter extends ArrayAdapter<Preset> {

    private MainView mainView;
    /**
     * Holds list positions rather than presets, so the entries refer to whatever occupies those
     * positions if the list changes.
     */
    public List<Integer> selectedPositions = new ArrayList<Integer>();
    public boolean selectionMode = false;
    private final Context context;

    public PresetAdapter(Context context, List<Preset> values, MainView mainView) {
        super(context, R.layout.presetslist, R.id.name, values);
        this.mainView = mainView;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given, so every view property set below must be reset on
        // each bind.
        View rowView = convertView;

        if (rowView == null)
            rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.presetslist, parent, false);

        if (getCount() > 0 && position >= 0 && position < getCount()) {

            Preset preset = getItem(position);
            if (preset == null)
                return rowView;

            // The tag carries the preset path so click handlers can identify the row's preset from
            // its view.
            rowView.setTag(preset.getPath());

            ImageView preview = (ImageView)rowView.findViewById(R.id.preview);
            preview.setImageBitmap(preset.getPreview());

            TextView name = (TextView)rowView.findViewById(R.id.name);

            name.setText(preset.getDisplayName());

            View layout = rowView.findViewById(R.id.preset_background);
            // Row height is 80 scaled by MainActivity.displayScale, for example 160 pixels at
            // scale 2.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(80f * MainActivity.displayScale));
            layout.setLayoutParams(params);

            final ImageView selectedImage = (ImageView)rowView.findViewById(R.id.selected);

            final LinearLayout selectedLayout = (LinearLayout)rowView.findViewById(R.id.selected_layout);
            selectedLayout.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

            if (selectionMode)
            {
                // The tick is only updated in selection mode; otherwise its layout is hidden.
                selectedImage.setImageResource(selectedPositions.contains(position) ? R.drawable.select_tick_on : R.drawable.select_tick_off);
            }

            // A new listener is set on each bind so it captures this row's current position, not
            // the one from before recycling.
            selectedLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedPositions.contains(position))
                    {
                        // The Object cast makes remove delete the matching Integer value instead
                        // of the element at index position.
                        selectedPositions.remove((Object)position);
                        selectedImage.setImageResource(R.drawable.select_tick_off);

                        // The OK button is disabled once the last selection is removed and enabled
                        // again on any add.
                        if (selectedPositions.size() == 0)
                            mainView.presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(false);
                    }
                    else
                    {
                        selectedPositions.add(position);
                        selectedImage.setImageResource(R.drawable.select_tick_on);
                        mainView.presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(true);
                    }
                }
            });

            if (preset != null && preset.getPath() != null && PresetManager.presetNames != null && PresetManager.presetNames.get(ArtRageUtil.defaultBrushType) != null)
            {
                if (preset.getPath().compareTo(PresetManager.presetNames.get(ArtRageUtil.defaultBrushType)) == 0) {
                    rowView.findViewById(R.id.preset_background).setBackgroundResource(R.color.lime_green);
                    ArtRageUtil.logWarning(preset.getName() + ": selected");
                }
                else {
                    // Resetting to 0 clears a highlight left on a recycled row.
                    rowView.findViewById(R.id.preset_background).setBackgroundResource(0);
                    ArtRageUtil.logDebug(preset.getName() + ": not selected");
                }
            }
            else {
                rowView.findViewById(R.id.preset_background).setBackgroundResource(0);
            }
        }

        return rowView;
    }
}
