/*
 * Shows a dialog for picking, grouping, adding and deleting presets of one of two kinds, chosen by
 * a string key. Canvas size presets are parsed from a SharedPreferences string set. Tool presets
 * come from the preset manager's cache for the default brush type, with their groups read from
 * preferences. A spinner filters the list by group: its first two entries are always "new
 * group..." and the ungrouped default, and the last chosen group is saved for each mode. The
 * constructor builds and shows the dialog at once, while the listener and canvas size are read
 * only later, inside click and key handlers.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialog that lists canvas size presets or tool presets, depending on presetType. It lets the user
 * filter them by group, add groups and presets, delete presets and reinstall the defaults.
 * Selections and group choices are saved in ArtRageUtil.preferences.
 */
public class PresetDialog {

    private Context context;
    /**
     * Receives the chosen preset on item click, and onCancel from the tool-mode add button; it is
     * read only inside those handlers, so it can be set after construction.
     */
    private ValueCallback listener;

    /**
     * Selects the mode: "CANVAS_SIZE_PRESETS" or "TOOL_PRESETS"; any other value makes showDialog
     * return before a dialog is created.
     */
    private String presetType = "";
    /**
     * Size given to a newly named canvas preset; setCanvasSize replaces it, and the value is read
     * when Enter is pressed in the name field.
     */
    private int canvasWidth = 1280;
    private int canvasHeight = 752;

    /**
     * Both fields are assigned before showDialog runs, because showDialog branches on presetType;
     * the dialog is on screen when the constructor returns.
     */
    public PresetDialog(Context context, String presetType) {
        this.presetType = presetType;
        this.context = context;
        showDialog();
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.presets);

        // Both sets start non-null, but getStringSet with a null default can replace them with
        // null, hence the null checks below.
        Set<String> presetStringSet = new HashSet<String>();
        Set<String> groupsSet = new HashSet<String>();

        List<Preset> presets = new ArrayList<Preset>();
        List<String> groups = new ArrayList<String>();

        switch(presetType){
            case "CANVAS_SIZE_PRESETS":

                // Each stored string is parsed by the Preset string constructor. This read happens
                // before loadDefaultPresets adds the built-in defaults to the same key, so on
                // first run the defaults reach the list only once, through that method's return
                // value.
                presetStringSet = ArtRageUtil.preferences.getStringSet(presetType, null);
                groupsSet = ArtRageUtil.preferences.getStringSet("CANVAS_SIZE_GROUPS", null);

                // Group names come from two sources, the saved group set and the group field of
                // each preset, merged without duplicates.
                if(groupsSet != null){
                    for (String group : groupsSet) {
                        groups.add(group);
                    }
                }
                if(presetStringSet != null){
                    for (String stringPreset : presetStringSet) {
                        Preset preset = new Preset(stringPreset);

                        //read Group
                        if(groups.contains(preset.getGroup()) == false && preset.getGroup().compareToIgnoreCase("") != 0) {
                            groups.add(preset.getGroup());
                        }
                        presets.add(preset);
                    }
                }
                break;

            case "TOOL_PRESETS":

                // loadPresets(false) fills presetCache, and the list for the default brush type is
                // taken from it; the groups found below are applied by calling setGroup on those
                // same Preset objects.
                MainActivity.mainView.presetManager.loadPresets(false);
                presets = MainActivity.mainView.presetManager.presetCache.get(ArtRageUtil.defaultBrushType);
                groupsSet = ArtRageUtil.preferences.getStringSet("TOOL_PRESET_GROUPS_" + ArtRageUtil.defaultBrushType, null);

                if(groupsSet != null){
                    for (String group : groupsSet) {
                        // Entries have the form "path;group", e.g. "a.preset;Portraits" splits to
                        // path "a.preset" and group "Portraits". An entry saved by the new-group
                        // handler, ";Portraits", splits to ["", "Portraits"], so it contributes
                        // the group name but matches no preset path; "a.preset;" splits to one
                        // part and is ignored.
                        String[] groupKeyPair = group.split(";");

                        if(groupKeyPair.length == 2){
                            if(groups.contains(groupKeyPair[1]) == false && groupKeyPair[1].compareToIgnoreCase("") != 0){
                                groups.add(groupKeyPair[1]);
                            }

                            for (Preset preset : presets) {
                                // Paths are matched ignoring case, and every preset with a
                                // matching path receives the group.
                                if (preset.getPath().compareToIgnoreCase(groupKeyPair[0]) == 0) {
                                    preset.setGroup(groupKeyPair[1]);
                                }
                            }
                        }
                     }
                }
                break;

        }

        // User groups are sorted ignoring case before the fixed entries are inserted, so the two
        // fixed entries stay on top and user groups start at index 2.
        Collections.sort(groups, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return (s1.compareToIgnoreCase(s2));
            }
        });
        // Inserting the default entry first and the new-group entry second at index 0 leaves
        // new-group at 0 and default at 1; the spinner handlers depend on these two positions.
        groups.add(0, context.getResources().getString(R.string.sys_default));
        groups.add(0, context.getResources().getString(R.string.new_group) + "...");

        // The parent is passed only so the layout parameters resolve; with attach false the
        // inflated view is returned unattached and later becomes the dialog's view.
        LinearLayout presetsLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.canvas_size_presets_layout, new LinearLayout(context), false);
        final ListView list = (ListView) presetsLayout.findViewById(R.id.canvas_size_preset_list_view);
        final EditText newName = (EditText) presetsLayout.findViewById(R.id.canvas_size_preset_new_name);
        Button cancel = (Button) presetsLayout.findViewById(R.id.canvas_size_preset_new_cancel);
        final View newLayout = presetsLayout.findViewById(R.id.canvas_size_preset_new_layout);
        final View topLayout = presetsLayout.findViewById(R.id.canvas_size_preset_top_layout);
        final View groupsLayout = presetsLayout.findViewById(R.id.canvas_size_preset_groups_layout);

        // Undoes what the canvas-mode add button does: hides the name row, clears it, restores
        // enabled state and full opacity on the top bar, list and group row, and hides the
        // keyboard.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newName.setText("");
                newLayout.setVisibility(LinearLayout.GONE);
                topLayout.setEnabled(true);
                topLayout.setAlpha(1f);
                list.setEnabled(true);
                list.setAlpha(1f);
                groupsLayout.setEnabled(true);
                groupsLayout.setAlpha(1f);

                InputMethodManager imm =
                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
            }
        });

        ImageButton menu = (ImageButton)presetsLayout.findViewById(R.id.canvas_size_preset_menu);
        ImageButton addNew = (ImageButton) presetsLayout.findViewById(R.id.canvas_size_preset_new);

        List<Preset> listItems = new ArrayList<Preset>();

        switch(presetType) {
            case "CANVAS_SIZE_PRESETS":
                // On first run this returns the built-in canvas defaults; afterwards it returns an
                // empty list, since the defaults are then already among the stored strings read
                // above.
                listItems = loadDefaultPresets();
                break;
            case "TOOL_PRESETS":
                break;
        }

        // Both sides get 1.5 times normal_padding, truncated to whole pixels; e.g. 8 px gives 12
        // px on left and right.
        final int side = (int)(context.getResources().getDimension(R.dimen.normal_padding) * 1.5);
        final int topSide = (int)(1.5 * context.getResources().getDimension(R.dimen.normal_padding));
        list.setPadding(side, 0, topSide , 0);
        // The list starts as defaults (first run only) plus loaded presets, sorted by name.
        listItems.addAll(presets);
        Collections.sort(listItems, new Preset.NameComparator());

        final ArrayAdapter<Preset> adapter;
        switch(presetType){
            case "CANVAS_SIZE_PRESETS":
                adapter = new CanvasSizePresetAdapter(context, listItems);
                break;
            case "TOOL_PRESETS":
                adapter = new PresetAdapter(context, listItems, null);
                break;
            default:
                adapter = null;
                break;
        }

        // Only reached for an unknown presetType; the dialog is then never created or shown.
        if(adapter == null){
            return;
        }
        list.setAdapter(adapter);
        builder.setView(presetsLayout);

        final Spinner groupsSpinner = (Spinner) presetsLayout.findViewById(R.id.canvas_size_preset_groups_spinner);
        final EditText groupsEditText = (EditText) presetsLayout.findViewById(R.id.canvas_size_preset_groups_new_edit_text);
        final Button groupsNewCancelBtn = (Button) presetsLayout.findViewById(R.id.canvas_size_preset_groups_new_cancel);

        // Master list for all filtering: the handlers below remove from it or clear and refill it,
        // and every filtered view is rebuilt from it.
        final List<Preset> finalListItems = listItems;

        // Group filtering and saving of the selected group are wired only when the inflated layout
        // contains the spinner.
        if(groupsSpinner != null){
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, groups);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupsSpinner.setAdapter(dataAdapter);

            String lastSelectedGroup = "";
            switch (presetType) {
                case "CANVAS_SIZE_PRESETS":
                    lastSelectedGroup = ArtRageUtil.preferences.getString("CANVAS_SIZE_SELECTED_GROUP", "");
                    break;
                case "TOOL_PRESETS":
                    lastSelectedGroup = ArtRageUtil.preferences.getString("TOOL_PRESET_SELECTED_GROUP_" + ArtRageUtil.defaultBrushType, "");
                    break;
            }


            // indexOf gives -1 for an unknown name and for "" (the empty group is never added),
            // and 0 is the new-group entry; these all fall back to 1, the ungrouped entry. A saved
            // "Portraits" at index 3 selects 3.
            int groupPosition = groups.indexOf(lastSelectedGroup);
            if(groupPosition <= 0 || groupPosition > groups.size()){
                groupPosition = 1;      //none group is default
            }

            // The list is filled with every preset at this point; the group filter is applied when
            // the spinner reports the selection to the listener set below.
            groupsSpinner.setSelection(groupPosition);

            groupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The master list is re-sorted by name on every selection, so the filtered
                    // lists built from it come out in name order.
                    Collections.sort(finalListItems, new Preset.NameComparator());
                    final ListView groupLV = list;

                    // Position 0 is the new-group entry: the spinner is swapped for a text field
                    // with a cancel button, and the filtered list is left as it was.
                    if(position == 0){
                        ArtRageUtil.logWarning("new group");
                        groupsSpinner.setVisibility(Spinner.GONE);
                        groupsEditText.setVisibility(EditText.VISIBLE);
                        groupsNewCancelBtn.setVisibility(Button.VISIBLE);

                        boolean focused = groupsEditText.requestFocus();
                        if(focused){
                            InputMethodManager imm =
                                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                            if(imm != null){
                                imm.showSoftInput(groupsEditText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }

                        // These listeners are set again each time position 0 is chosen; each call
                        // replaces the previous listener.
                        groupsNewCancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                groupsEditText.setText("");
                                groupsSpinner.setVisibility(Spinner.VISIBLE);
                                groupsEditText.setVisibility(EditText.GONE);
                                groupsNewCancelBtn.setVisibility(Button.GONE);

                                InputMethodManager imm =
                                        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                                }

                            }
                        });

                        // Only Enter on key down is handled and consumed; other keys return false
                        // so the field still receives typed text.
                        groupsEditText.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    switch (keyCode) {
                                        case KeyEvent.KEYCODE_ENTER:
                                            InputMethodManager imm =
                                                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {
                                                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                                            }

                                            String newGroupName = groupsEditText.getText().toString().trim();
                                            // A name that trims to empty is ignored, but Enter is
                                            // still consumed and the edit row stays open.
                                            if(newGroupName.compareToIgnoreCase("") != 0){

                                                SharedPreferences.Editor prefEditor = ArtRageUtil.preferences.edit();

                                                // The new name is appended after the existing groups
                                                // without sorting or a duplicate check; if it
                                                // already exists, indexOf below finds the earlier
                                                // copy.
                                                groups.add(newGroupName);
                                                // Dropping the first two entries leaves only user
                                                // group names, e.g. ["New group...", "Default", "A",
                                                // "B"] is saved as ["A", "B"].
                                                List<String> lastGroupArray = new ArrayList<String>(groups);
                                                lastGroupArray.remove(0);
                                                lastGroupArray.remove(0);
                                                switch (presetType) {
                                                    case "CANVAS_SIZE_PRESETS":
                                                        // Canvas mode replaces the stored group set with all
                                                        // current names.
                                                        Set<String> newGroupSet = new HashSet<String>(lastGroupArray);
                                                        prefEditor.putStringSet("CANVAS_SIZE_GROUPS", newGroupSet);

                                                        break;
                                                    case "TOOL_PRESETS":
                                                        // Tool mode works on a copy of the stored set, since
                                                        // SharedPreferences sets must not be edited in
                                                        // place, and adds ";name". The empty path part
                                                        // matches no preset at load, so the entry only
                                                        // records that the group exists.
                                                        Set<String> groupsSet = new HashSet<String>(ArtRageUtil.preferences.getStringSet("TOOL_PRESET_GROUPS_" + ArtRageUtil.defaultBrushType, new HashSet<String>()));
                                                        groupsSet.add(";"+newGroupName);
                                                        prefEditor.putStringSet("TOOL_PRESET_GROUPS_" + ArtRageUtil.defaultBrushType, groupsSet);
                                                        prefEditor.commit();
                                                        break;
                                                }

                                                prefEditor.commit();

                                                ArrayAdapter<String> newAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, groups);

                                                newAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                groupsSpinner.setAdapter(newAdapter);

                                                // Clamps the index to 0..count; with five groups and
                                                // the new one at index 4, the spinner selects 4.
                                                int newIndex = Math.max(0, Math.min(groupsSpinner.getCount(), groups.indexOf(newGroupName)));
                                                groupsSpinner.setSelection(newIndex);
                                                groupsSpinner.setVisibility(Spinner.VISIBLE);
                                                groupsEditText.setVisibility(EditText.GONE);

                                                Collections.sort(finalListItems, new Preset.NameComparator());

                                                // A new group has no presets yet, so the list is
                                                // rebuilt from the ungrouped ones.
                                                List<Preset> newGroupItems = Preset.filterByGroup(finalListItems, "");
                                                ArrayAdapter<Preset> newListAdapter = null;
                                                switch (presetType) {
                                                    case "CANVAS_SIZE_PRESETS":
                                                        newListAdapter = new CanvasSizePresetAdapter(context, newGroupItems);
                                                        break;
                                                    case "TOOL_PRESETS":
                                                        newListAdapter = new PresetAdapter(context, newGroupItems, null);
                                                        break;
                                                }

                                                if(newListAdapter != null) {
                                                    groupLV.setAdapter(newListAdapter);
                                                }
                                                groupsNewCancelBtn.setVisibility(Button.GONE);
                                            }

                                            return true;
                                    }
                                }
                                return false;
                            }

                        });

                    }else {
                        List<Preset> groupItems = new ArrayList<Preset>();
                        // Position 1 filters by "", the ungrouped presets; any higher position
                        // filters by the group name shown at that position.
                        if (position == 1) {
                            ArtRageUtil.logWarning("default");
                            groupItems = Preset.filterByGroup(finalListItems, "");
                        }else{
                            String selectedGroup = (String) parent.getItemAtPosition(position);
                            ArtRageUtil.logWarning("selectedGroup: "+ selectedGroup);
                            groupItems = Preset.filterByGroup(finalListItems, selectedGroup);
                        }

                        // Saves "" for the ungrouped entry or the group name, under a per-mode key
                        // (per brush type in tool mode); showDialog reads it back to preselect the
                        // group the next time the dialog opens.
                        if(position > 0) {
                            SharedPreferences.Editor prefEditor = ArtRageUtil.preferences.edit();

                            switch (presetType) {
                                case "CANVAS_SIZE_PRESETS":
                                    prefEditor.putString("CANVAS_SIZE_SELECTED_GROUP", position == 1 ? "" : (String) parent.getItemAtPosition(position));
                                    break;
                                case "TOOL_PRESETS":
                                    prefEditor.putString("TOOL_PRESET_SELECTED_GROUP_" + ArtRageUtil.defaultBrushType, position == 1 ? "" : (String) parent.getItemAtPosition(position));
                                    break;
                            }

                            prefEditor.commit();
                        }
                        // Each selection builds a fresh adapter over the filtered list rather than
                        // changing the current one.
                        Collections.sort(groupItems, new Preset.NameComparator());
                        ArrayAdapter<Preset> newListAdapter = null;
                        switch (presetType) {
                            case "CANVAS_SIZE_PRESETS":
                                newListAdapter = new CanvasSizePresetAdapter(context, groupItems);
                                break;
                            case "TOOL_PRESETS":
                                newListAdapter = new PresetAdapter(context, groupItems, null);
                                break;
                        }

                        if(newListAdapter != null) {
                            groupLV.setAdapter(newListAdapter);
                        }

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Alias of the list view, captured by the reinstall confirmation handler.
        final ListView finalList = list;
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Reinstall Default Items");
                // On confirmation the master list is replaced by the reinstalled set and the view
                // is reset to the ungrouped filter.
                alert.setPositiveButton(R.string.ok, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                List<Preset> updatedList = new ArrayList<Preset>();

                                switch(presetType){
                                    case "CANVAS_SIZE_PRESETS":
                                        // Canvas mode merges the built-in strings with the current
                                        // list through mergeAndSavePresets, which also returns the
                                        // list shown next.
                                        updatedList = Preset.mergeAndSavePresets(finalListItems, context.getResources().getStringArray(R.array.canvas_size_presets));

                                        break;
                                    case "TOOL_PRESETS":
                                        // Tool mode first unhides this brush's built-in presets,
                                        // then reloads the cache with loadPresets(true) and reads
                                        // the brush's list from it.
                                        clearHiddenPresets();
                                        MainActivity.mainView.presetManager.loadPresets(true);
                                        updatedList = MainActivity.mainView.presetManager.presetCache.get(ArtRageUtil.defaultBrushType);
                                        break;
                                }

                                // The list is cleared and refilled in place because the spinner
                                // listener and long-click handler hold this same object; assigning
                                // a new list would leave them reading the old one.
                                finalListItems.clear();
                                for (Preset preset : updatedList) {
                                    finalListItems.add(preset);
                                }
                                Collections.sort(finalListItems, new Preset.NameComparator());
                                List<Preset> groupItems = Preset.filterByGroup(finalListItems, "");

                                ArrayAdapter<Preset> newListAdapter = null;
                                switch(presetType){
                                    case "CANVAS_SIZE_PRESETS":
                                        newListAdapter = new CanvasSizePresetAdapter(context, groupItems);
                                        break;
                                    case "TOOL_PRESETS":
                                        newListAdapter = new PresetAdapter(context, groupItems, null);
                                        break;
                                }

                                if(newListAdapter != null) {
                                    finalList.setAdapter(newListAdapter);
                                }

                                // Moves the spinner to the ungrouped entry so it matches the
                                // ungrouped list just shown.
                                groupsSpinner.setSelection(1);
                            }
                        });

                alert.setNegativeButton(R.string.cancel, null);
                alert.show();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        // The dialog is created before the handlers below, because they dismiss it or click its
        // negative button.
        final AlertDialog dialog = builder.create();

        addNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Canvas mode opens the name row and dims and disables the rest at 0.3 opacity
                // until cancel or Enter; tool mode reports onCancel to the listener, closes the
                // dialog and hides the keyboard.
                switch (presetType) {
                    case "CANVAS_SIZE_PRESETS":
                        newLayout.setVisibility(LinearLayout.VISIBLE);
                        boolean focused = newName.requestFocus();
                        if (focused) {
                            InputMethodManager imm =
                                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(newName, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                        topLayout.setEnabled(false);
                        topLayout.setAlpha(.3f);
                        list.setEnabled(false);
                        list.setAlpha(.3f);
                        groupsLayout.setEnabled(false);
                        groupsLayout.setAlpha(0.3f);
                        break;

                    case "TOOL_PRESETS":
                        listener.onCancel();
                        dialog.dismiss();

                        InputMethodManager imm =
                                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }

                        break;
                }

            }
        });

        // Enter saves a canvas preset named from the field, using the current canvasWidth and
        // canvasHeight and the selected group, then closes the dialog even when the name is blank.
        newName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm =
                                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                            }
                            String newPresetName = newName.getText().toString().trim();

                            if (newPresetName.compareToIgnoreCase("") != 0) {
                                // Positions 0 and 1 mean no group, so the preset is stored with an empty
                                // group name.
                                String groupName = groupsSpinner.getSelectedItemPosition() <= 1 ? "" : (String) groupsSpinner.getSelectedItem();

                                Preset newPreset = new Preset(newPresetName, canvasWidth, canvasHeight, groupName);
                                String newPresetString = newPreset.toString();
                                ArtRageUtil.logWarning("new preset: " + newPresetString);
                                SharedPreferences.Editor prefEditor = ArtRageUtil.preferences.edit();

                                // Works on a copy of the stored set and adds the preset's string
                                // form; a string equal to one already stored adds nothing.
                                Set<String> set = new HashSet<String>(ArtRageUtil.preferences.getStringSet("CANVAS_SIZE_PRESETS", new HashSet<String>()));

                                set.add(newPresetString);
                                prefEditor.putStringSet("CANVAS_SIZE_PRESETS", set);
                                prefEditor.commit();
                            }
                            // getButton returns the dialog's button only after show, which has
                            // happened by the time a key press reaches this handler; clicking it
                            // closes the dialog.
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                            return true;
                    }
                }
                return false;
            }

        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                // The item is read from the list's current adapter, so positions refer to the
                // filtered list on screen.
                Preset selected = (Preset) arg0.getItemAtPosition(position);
                // The chosen preset goes to the listener, then the dialog closes.
                listener.onResult(selected);
                dialog.dismiss();
            }
        });

        // Returns true so the long press is consumed and the item click handler does not also
        // fire.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Delete This Preset?");

                // The preset comes from the filtered adapter now on screen, and is removed from
                // the master list by object identity on confirmation.
                Preset item = (Preset)list.getAdapter().getItem(position);

                final Preset presetItem = item;

                alert.setPositiveButton(R.string.ok, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finalListItems.remove(presetItem);
                                // The current spinner choice decides which filtered view is
                                // rebuilt after removal.
                                int groupsPosition = groupsSpinner.getSelectedItemPosition();
                                // Positions 0 and 1 map to "", the ungrouped filter.
                                String group = groupsPosition <= 1 ? "" : (String) groupsSpinner.getSelectedItem();

                                SharedPreferences.Editor prefEditor = ArtRageUtil.preferences.edit();

                                ArrayAdapter<Preset> newListAdapter = null;
                                switch(presetType) {
                                    case "CANVAS_SIZE_PRESETS":
                                        // Canvas mode rewrites the whole stored set from the
                                        // master list, so the removed preset's string is dropped.
                                        Set<String> stringSet = Preset.toStringSet(finalListItems);
                                        prefEditor.putStringSet("CANVAS_SIZE_PRESETS", stringSet);
                                        prefEditor.commit();
                                        newListAdapter = new CanvasSizePresetAdapter(context, Preset.filterByGroup(finalListItems, group));
                                        break;
                                    case "TOOL_PRESETS":
                                        newListAdapter = new PresetAdapter(context, Preset.filterByGroup(finalListItems, group), null);
                                        // Paths containing "Resources_NDK" are recorded in
                                        // HIDDEN_PRESETS instead of deleted; any other path is
                                        // deleted as a file.
                                        String fileName = presetItem.getPath();
                                        boolean deletionSuccess = false;
                                        // built-in presets cannot be deleted, so they are hidden instead
                                        if(fileName.contains("Resources_NDK")){
                                            Set<String> currentHiddenSet = ArtRageUtil.preferences.getStringSet("HIDDEN_PRESETS", new HashSet<String>());
                                            currentHiddenSet.add(fileName);
                                            // The key is removed and committed first, then written
                                            // with the grown set; the result of that second commit
                                            // counts as success.
                                            prefEditor.remove("HIDDEN_PRESETS");
                                            prefEditor.commit();
                                            prefEditor.putStringSet("HIDDEN_PRESETS", currentHiddenSet);
                                            deletionSuccess = prefEditor.commit();
                                        }else{
                                            File toDelete = new File(fileName);
                                            deletionSuccess = toDelete.delete();
                                        }

                                        // A failure is only logged; the list on screen already
                                        // omits the preset.
                                        if(!deletionSuccess){
                                            ArtRageUtil.logWarning("Error deleting this preset: "+fileName);
                                        }
                                        // the tool's cached list is rebuilt, so the preset stays gone when the dialog reopens
                                        MainActivity.mainView.presetManager.reload();

                                        break;
                                }

                                if(newListAdapter != null){
                                    list.setAdapter(newListAdapter);
                                }


                            }
                        });
                alert.setNegativeButton(R.string.cancel, null);
                alert.show();
                return true;
            }
        });

        // Tapping outside closes the dialog, as cancel does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Installs the built-in canvas presets once. When the flag is false, they are built from the
     * resource array, sorted, merged as strings into the stored set and returned. The flag is then
     * written as true on every call, so later calls return an empty list and leave the stored set
     * alone.
     */
    private List<Preset> loadDefaultPresets() {

        List<Preset> listItems = new ArrayList<Preset>();
        boolean presetsInstalled = ArtRageUtil.preferences.getBoolean("CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED", false);
        if(presetsInstalled == false){
            listItems = Preset.createDefaultPresets(context.getResources().getStringArray(R.array.canvas_size_presets));

            Collections.sort(listItems, new Preset.NameComparator());
            SharedPreferences.Editor prefEditor = ArtRageUtil.preferences.edit();

            // With no stored set yet, a new set is started; adding the default strings to an
            // existing set keeps the presets the user already has.
            Set<String> set = ArtRageUtil.preferences.getStringSet("CANVAS_SIZE_PRESETS", null);
            if(set == null){
                set = new HashSet<String>();
            }
            set.addAll(Preset.toStringSet(listItems));
            prefEditor.putStringSet("CANVAS_SIZE_PRESETS", set);
            prefEditor.commit();
        }

        SharedPreferences.Editor prefEditor = ArtRageUtil.preferences.edit();
        prefEditor.putBoolean("CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED", true);
        prefEditor.commit();

        return listItems;
    }

    /**
     * Unhides the built-in presets of the default brush, so a reinstall loads them again. An entry
     * is dropped when it contains "Resources_NDK/Tool Presets/" followed by the brush name.
     * Because the match is a substring test, any folder whose name starts with that brush name
     * also matches. Hidden entries of other brushes are kept, and the result replaces the stored
     * set.
     */
    public void clearHiddenPresets(){

        SharedPreferences.Editor prefEditor = ArtRageUtil.preferences.edit();
        Set<String> currentHiddenSet = ArtRageUtil.preferences.getStringSet("HIDDEN_PRESETS", new HashSet<String>());

        Set<String> updatedHiddenSet = new HashSet<String>();
        for (String x : currentHiddenSet) {
            if(!x.contains("Resources_NDK/Tool Presets/"+ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType))){
                updatedHiddenSet.add(x);
            }
        }

        // As in the delete handler, the key is removed and committed before the filtered set is
        // written.
        prefEditor.remove("HIDDEN_PRESETS");
        prefEditor.commit();
        prefEditor.putStringSet("HIDDEN_PRESETS", updatedHiddenSet);
        prefEditor.commit();
    }

    /**
     * Sets the size used for canvas presets created from the name field; it takes effect for an
     * Enter pressed after this call, even though the dialog is already showing.
     */
    void setCanvasSize(int width, int height){
        canvasWidth = width;
        canvasHeight = height;
    }

    /**
     * May be called after construction, since the listener is read only when an item is clicked or
     * the tool-mode add button is pressed.
     */
    public void setListener(ValueCallback listener) {
        this.listener = listener;
    }
}
