/*
 * Models one preset in two forms: a preset file (path, canvas flag, optional preview bitmap and a
 * localized display name) or a canvas size (width, height, builtin flag). File constructors derive
 * the name from the path, then resolveLocalName maps known names to string resources. Size presets
 * round-trip through a seven-field semicolon line via toString and the String constructor.
 * mergeAndSavePresets swaps builtin entries for fresh ones from createDefaultPresets, sorts them
 * with NameComparator and writes them to shared preferences, while filterByGroup selects the
 * presets of one group.
 */
package com.elbevia.artrage;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Preset
{
    /**
     * Short name: the file name without its last four characters for file presets, or the caller's
     * name for size presets; it is the sort key and the fallback display text.
     */
    private String name = "";
    /**
     * Localized display text, or "" when no Resources were given.
     */
    private String localName = "";
    /**
     * Stored path with a trailing ".mp3" removed; the adapter compares it to the current preset
     * path to highlight the row.
     */
    private String path = "";
    /**
     * When true, resolveLocalName checks canvas names instead of the brush-type table; it is
     * serialized as the seventh field.
     */
    private boolean canvas = false;
    private Bitmap preview;
    private Resources resources;
    private String group = "";
    /**
     * Canvas size in pixels; 0 when not given or when the text did not parse.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Marks sizes made by createDefaultPresets, which mergeAndSavePresets drops and rebuilds on
     * every merge.
     */
    private boolean builtin = false;

    /**
     * The path must have at least four characters, since its last four are read to test for
     * ".mp3".
     */
    public Preset(Bitmap preview, String path, boolean canvas, Resources resources, String group)
    {
        this.canvas = canvas;
        this.preview = preview;
        // The test ignores case, so "Brush.PRS.MP3" also becomes "Brush.PRS".
        if (path.substring(path.length() - 4, path.length()).equalsIgnoreCase(".mp3"))
            this.path = path.substring(0, path.length() - 4);
        else
            this.path = path;

        name = new File(this.path).getName();
        // Removes a four-character extension, so "/p/Wet on Wet.prs" gives the name "Wet on Wet";
        // the name must be set before resolveLocalName, which falls back to it.
        name = name.substring(0, name.length() - 4);

        this.resources = resources;
        // Gets the unstripped path, but resolveLocalName removes ".mp3" again itself.
        localName = resolveLocalName(path);

        this.group = group;
    }

    /**
     * Same steps as the first constructor but leaves preview null, so adapter rows show no image.
     */
    public Preset(String path, boolean canvas, Resources resources, String group)
    {
        this.canvas = canvas;
        if (path.substring(path.length() - 4, path.length()).equalsIgnoreCase(".mp3"))
            this.path = path.substring(0, path.length() - 4);
        else
            this.path = path;

        name = new File(this.path).getName();
        name = name.substring(0, name.length() - 4);

        this.resources = resources;
        localName = resolveLocalName(path);

        this.group = group;
    }

    /**
     * Size preset with builtin left false, so mergeAndSavePresets keeps it.
     */
    public Preset(String name, int width, int height, String group) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.group = group;
    }

    public Preset(String name, int width, int height, String group, boolean builtin) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.group = group;
        this.builtin = builtin;
    }

    /**
     * Parses the format toString writes, for example "Wide;;1024;576;;1;0". Missing trailing
     * fields keep their defaults. A semicolon inside a name or path shifts every later field.
     */
    public Preset(String line)
    {
        // String.split drops trailing empty fields, so "A;;0;0;" yields four parts and group stays
        // "".
        String[] parts = line.split(";");
        if (parts.length >= 1)
            name = parts[0];
        if (parts.length >= 2)
            path = parts[1];
        // A bad number is logged and leaves the field at 0 instead of abandoning the parse.
        if (parts.length >= 3)
            try {
                width = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                ArtRageUtil.logWarning("Can not create Preset. Height value is not Integer.");
                e.printStackTrace();
            }
        if (parts.length >= 4)
            try {
                height = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                ArtRageUtil.logWarning("Can not create Preset. Height value is not Integer.");
                e.printStackTrace();
            }
        if (parts.length >= 5)
            group = parts[4];
        if (parts.length >= 6)
            try {
                // Any nonzero integer counts as true, matching the "1"/"0" toString writes.
                builtin = (Integer.parseInt(parts[5]) != 0);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        if (parts.length >= 7)
            try {
                canvas = (Integer.parseInt(parts[6]) != 0);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
    }

    @Override
    public String toString() {
        // Always writes all seven fields; an empty path or group gives adjacent separators, as in
        // "A;;512;288;;1;0".
        return name + ";" + path + ";" + width + ";" + height + ";" + group + ";"
                + (builtin ? "1" : "0") + ";" + (canvas ? "1" : "0");
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public Bitmap getPreview()
    {
        return preview;
    }

    public String getName()
    {
        return name;
    }

    public String getGroup()
    {
        return group;
    }

    /**
     * The empty localName set when no Resources are available falls back to the file-derived name.
     */
    public String getDisplayName()
    {
        if (localName.compareToIgnoreCase("") == 0)
            return name;

        return localName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Returns "" without Resources. Otherwise it strips ".mp3", ".prs" and ".cpr"
     * case-sensitively, in that order, so "Frost.prs.mp3" becomes "Frost". The result is compared
     * case-insensitively with fixed names, and a match returns that string resource. Canvas
     * presets use one list; others use the list chosen by the global brush type.
     */
    private String resolveLocalName(String path)
    {
        if (resources == null)
            return "";

        String ret = null;
        File file = new File(path);
        String filename = file.getName();

        // Only lowercase suffixes are removed here, unlike the constructor's case-insensitive
        // ".mp3" check.
        if (filename.endsWith(".mp3")) filename = filename.substring(0, filename.length() - 4);
        if (filename.endsWith(".prs")) filename = filename.substring(0, filename.length() - 4);
        if (filename.endsWith(".cpr")) filename = filename.substring(0, filename.length() - 4);

        if (canvas)
        {
            if (filename.compareToIgnoreCase("Canvas - Fine") == 0)
                ret = resources.getString(R.string.preset_canvas_canvas_fine);
            else if (filename.compareToIgnoreCase("Canvas - Smooth") == 0)
                ret = resources.getString(R.string.preset_canvas_canvas_smooth);
            else if (filename.compareToIgnoreCase("Paper - Basic") == 0)
                ret = resources.getString(R.string.preset_canvas_paper_basic);
            else if (filename.compareToIgnoreCase("Paper - Cockled") == 0)
                ret = resources.getString(R.string.preset_canvas_paper_cockled);
            else if (filename.compareToIgnoreCase("Paper - Crumpled") == 0)
                ret = resources.getString(R.string.preset_canvas_paper_crumpled);
            else if (filename.compareToIgnoreCase("Paper - Fine") == 0)
                ret = resources.getString(R.string.preset_canvas_paper_fine);
            else if (filename.compareToIgnoreCase("Paper - Lumpy") == 0)
                ret = resources.getString(R.string.preset_canvas_paper_lumpy);
            else if (filename.compareToIgnoreCase("Paper - Rough") == 0)
                ret = resources.getString(R.string.preset_canvas_paper_rough);
            else if (filename.compareToIgnoreCase("Paper - Watercolor") == 0)
                ret = resources.getString(R.string.preset_canvas_paper_watercolour);
            else if (filename.compareToIgnoreCase("Special - Blackboard") == 0)
                ret = resources.getString(R.string.preset_canvas_special_blackboard);
            else if (filename.compareToIgnoreCase("Special - Coarse") == 0)
                ret = resources.getString(R.string.preset_canvas_special_coarse);
            else if (filename.compareToIgnoreCase("Special - Pillowed") == 0)
                ret = resources.getString(R.string.preset_canvas_special_pillowed);
            else if (filename.compareToIgnoreCase("Special - Plastic") == 0)
                ret = resources.getString(R.string.preset_canvas_special_plastic);
            else if (filename.compareToIgnoreCase("Special - Ridged") == 0)
                ret = resources.getString(R.string.preset_canvas_special_ridged);
            else if (filename.compareToIgnoreCase("Special - Tin Foil") == 0)
                ret = resources.getString(R.string.preset_canvas_special_tinfoil);
        }
        else
        {
            // The current brush type selects which set of built-in preset names applies
            switch (ArtRageUtil.defaultBrushType)
            {
                // Each case matches only its own listed names, so the same file name, such as
                // "Unclean Brush", maps to different resources depending on the current brush
                // type.
                case 4916:
                    if (filename.compareToIgnoreCase("Delicate on Dry") == 0)
                        ret = resources.getString(R.string.preset_watercolour_delicate_on_dry);
                    else if (filename.compareToIgnoreCase("Dried Strokes") == 0)
                        ret = resources.getString(R.string.preset_watercolour_dried_strokes);
                    else if (filename.compareToIgnoreCase("Dry on Wet") == 0)
                        ret = resources.getString(R.string.preset_watercolour_dry_on_wet);
                    else if (filename.compareToIgnoreCase("Harsh Lines") == 0)
                        ret = resources.getString(R.string.preset_watercolour_harsh_lines);
                    else if (filename.compareToIgnoreCase("Heavy Bleed") == 0)
                        ret = resources.getString(R.string.preset_watercolour_heavy_bleed);
                    else if (filename.compareToIgnoreCase("Just A Spot") == 0)
                        ret = resources.getString(R.string.preset_watercolour_just_a_spot);
                    else if (filename.compareToIgnoreCase("Just Water") == 0)
                        ret = resources.getString(R.string.preset_watercolour_just_water);
                    else if (filename.compareToIgnoreCase("Low Blending") == 0)
                        ret = resources.getString(R.string.preset_watercolour_low_blending);
                    else if (filename.compareToIgnoreCase("Small Strokes on Wet") == 0)
                        ret = resources.getString(R.string.preset_watercolour_small_strokes_on_wet);
                    else if (filename.compareToIgnoreCase("Thin Strokes on Wet") == 0)
                        ret = resources.getString(R.string.preset_watercolour_thin_strokes_on_wet);
                    else if (filename.compareToIgnoreCase("Unclean Brush") == 0)
                        ret = resources.getString(R.string.preset_watercolour_unclean_brush);
                    else if (filename.compareToIgnoreCase("Wet on Wet") == 0)
                        ret = resources.getString(R.string.preset_watercolour_wet_on_wet);
                    break;
                case 4905:
                    if (filename.compareToIgnoreCase("Instant Blur") == 0)
                        ret = resources.getString(R.string.preset_knife_instant_blur);
                    else if (filename.compareToIgnoreCase("Just Blend Color") == 0)
                        ret = resources.getString(R.string.preset_knife_just_blend_color);
                    else if (filename.compareToIgnoreCase("Harsh Chaos") == 0)
                        ret = resources.getString(R.string.preset_knife_harsh_chaos);
                    else if (filename.compareToIgnoreCase("Tiny Frost") == 0)
                        ret = resources.getString(R.string.preset_knife_tiny_frost);
                    else if (filename.compareToIgnoreCase("Small Frost") == 0)
                        ret = resources.getString(R.string.preset_knife_small_frost);
                    else if (filename.compareToIgnoreCase("Knife Edge Trail") == 0)
                        ret = resources.getString(R.string.preset_knife_knife_edge_trail);
                    else if (filename.compareToIgnoreCase("Hard Wet Blender") == 0)
                        ret = resources.getString(R.string.preset_knife_hard_wet_blender);
                    else if (filename.compareToIgnoreCase("Hard Out Smear") == 0)
                        ret = resources.getString(R.string.preset_knife_hard_out_smear);
                    else if (filename.compareToIgnoreCase("Hard Out Smudge") == 0)
                        ret = resources.getString(R.string.preset_knife_hard_out_smudge);
                    else if (filename.compareToIgnoreCase("Heavy Blurred Frosting") == 0)
                        ret = resources.getString(R.string.preset_knife_heavy_blurred_frosting);
                    else if (filename.compareToIgnoreCase("Blurred Frosting") == 0)
                        ret = resources.getString(R.string.preset_knife_blurred_frosting);
                    else if (filename.compareToIgnoreCase("Frost") == 0)
                        ret = resources.getString(R.string.preset_knife_frost);
                    else if (filename.compareToIgnoreCase("Frosted Spots") == 0)
                        ret = resources.getString(R.string.preset_knife_frosted_spots);
                    break;
                case 4900:
                    if (filename.compareToIgnoreCase("Driest Brush") == 0)
                        ret = resources.getString(R.string.preset_oil_driest_brush);
                    else if (filename.compareToIgnoreCase("Dry Clumps") == 0)
                        ret = resources.getString(R.string.preset_oil_dry_clumps);
                    else if (filename.compareToIgnoreCase("Dry Varnished") == 0)
                        ret = resources.getString(R.string.preset_oil_dry_varnished);
                    else if (filename.compareToIgnoreCase("Everlasting Oil") == 0)
                        ret = resources.getString(R.string.preset_oil_everlasting_oil);
                    else if (filename.compareToIgnoreCase("Normal Round") == 0)
                        ret = resources.getString(R.string.preset_oil_normal_round);
                    else if (filename.compareToIgnoreCase("Normal Square") == 0)
                        ret = resources.getString(R.string.preset_oil_normal_square);
                    else if (filename.compareToIgnoreCase("Thick Gloss") == 0)
                        ret = resources.getString(R.string.preset_oil_thick_gloss);
                    else if (filename.compareToIgnoreCase("Thick Gloss Square") == 0)
                        ret = resources.getString(R.string.preset_oil_thick_gloss_square);
                    else if (filename.compareToIgnoreCase("Thin and Dry") == 0)
                        ret = resources.getString(R.string.preset_oil_thin_and_dry);
                    else if (filename.compareToIgnoreCase("Tiny Daubs") == 0)
                        ret = resources.getString(R.string.preset_oil_tiny_daubs);
                    else if (filename.compareToIgnoreCase("Unclean Brush") == 0)
                        ret = resources.getString(R.string.preset_oil_unclean_brush);
                    break;
                case 4917:
                    if (filename.compareToIgnoreCase("Billboard") == 0)
                        ret = resources.getString(R.string.preset_ink_billboard);
                    else if (filename.compareToIgnoreCase("Harsh Multiply") == 0)
                        ret = resources.getString(R.string.preset_ink_harsh_multiply);
                    else if (filename.compareToIgnoreCase("No Antialiasing") == 0)
                        ret = resources.getString(R.string.preset_ink_no_antialiasing);
                    else if (filename.compareToIgnoreCase("Round and Smooth") == 0)
                        ret = resources.getString(R.string.preset_ink_round_and_smooth);
                    else if (filename.compareToIgnoreCase("Smooth Transparent Ink") == 0)
                        ret = resources.getString(R.string.preset_ink_smooth_transparent_ink);
                    else if (filename.compareToIgnoreCase("Smoothed Inking") == 0)
                        ret = resources.getString(R.string.preset_ink_smooth_inking);
                    else if (filename.compareToIgnoreCase("Technical Pen") == 0)
                        ret = resources.getString(R.string.preset_ink_technical_pen);
                    else if (filename.compareToIgnoreCase("Thick Liner") == 0)
                        ret = resources.getString(R.string.preset_ink_thick_liner);
                    else if (filename.compareToIgnoreCase("Thick and Thin") == 0)
                        ret = resources.getString(R.string.preset_ink_thick_and_thin);
                    else if (filename.compareToIgnoreCase("Writing Chisel") == 0)
                        ret = resources.getString(R.string.preset_ink_writing_chisel);
                    break;
                case 4904:
                    if (filename.compareToIgnoreCase("Blending Markers") == 0)
                        ret = resources.getString(R.string.preset_pen_blending_markers);
                    else if (filename.compareToIgnoreCase("Hard Tip") == 0)
                        ret = resources.getString(R.string.preset_pen_hard_tip);
                    else if (filename.compareToIgnoreCase("Left The Cap Off") == 0)
                        ret = resources.getString(R.string.preset_pen_left_the_cap_off);
                    else if (filename.compareToIgnoreCase("Soft Marker") == 0)
                        ret = resources.getString(R.string.preset_pen_soft_marker);
                    break;
                case 4902:
                    if (filename.compareToIgnoreCase("Hard Wax") == 0)
                        ret = resources.getString(R.string.preset_crayon_hard_wax);
                    else if (filename.compareToIgnoreCase("Soft Wax") == 0)
                        ret = resources.getString(R.string.preset_crayon_soft_wax);
                    break;
                case 4901:
                    if (filename.compareToIgnoreCase("Auto Smooth Me") == 0)
                        ret = resources.getString(R.string.preset_pencil_auto_smooth_me);
                    else if (filename.compareToIgnoreCase("Hard Shader") == 0)
                        ret = resources.getString(R.string.preset_pencil_hard_shader);
                    else if (filename.compareToIgnoreCase("Hard Tip") == 0)
                        ret = resources.getString(R.string.preset_pencil_hard_tip);
                    else if (filename.compareToIgnoreCase("Hard and Dark") == 0)
                        ret = resources.getString(R.string.preset_pencil_hard_and_dark);
                    else if (filename.compareToIgnoreCase("Heavy and Smooth") == 0)
                        ret = resources.getString(R.string.preset_pencil_heavy_and_smooth);
                    else if (filename.compareToIgnoreCase("Soft Tip") == 0)
                        ret = resources.getString(R.string.preset_pencil_soft_tip);
                    else if (filename.compareToIgnoreCase("Thin Precise Liner") == 0)
                        ret = resources.getString(R.string.preset_pencil_thin_precise_liner);
                    break;
                case 4906:
                    if (filename.compareToIgnoreCase("Hard Edged") == 0)
                        ret = resources.getString(R.string.preset_eraser_hard_edge);
                    else if (filename.compareToIgnoreCase("Instant Erase") == 0)
                        ret = resources.getString(R.string.preset_eraser_instant_erase);
                    else if (filename.compareToIgnoreCase("Soft Eraser") == 0)
                        ret = resources.getString(R.string.preset_eraser_soft_eraser);
                    break;
                case 4914:
                    if (filename.compareToIgnoreCase("Big and Subtle") == 0)
                        ret = resources.getString(R.string.preset_airbrush_big_and_subtle);
                    else if (filename.compareToIgnoreCase("Slow Flow") == 0)
                        ret = resources.getString(R.string.preset_airbrush_slow_flow);
                    else if (filename.compareToIgnoreCase("Slow FLow Tinter") == 0)
                        ret = resources.getString(R.string.preset_airbrush_slow_flow_tinter);
                    else if (filename.compareToIgnoreCase("Tendrils") == 0)
                        ret = resources.getString(R.string.preset_airbrush_tendrils);
                    break;
                case 4915:
                    if (filename.compareToIgnoreCase("Dry Roller") == 0)
                        ret = resources.getString(R.string.preset_roller_dry_roller);
                    else if (filename.compareToIgnoreCase("Speckled Line") == 0)
                        ret = resources.getString(R.string.preset_roller_speckled_line);
                    else if (filename.compareToIgnoreCase("Thick and Smooth") == 0)
                        ret = resources.getString(R.string.preset_roller_thick_and_smooth);
                    else if (filename.compareToIgnoreCase("Unclean Roller") == 0)
                        ret = resources.getString(R.string.preset_roller_unclean_roller);
                    break;
            }
        }

        // Unmatched names, and brush types with no case, fall back to name.
        return (ret == null) ? name : ret;
    }

    /**
     * Raw Comparator that casts both arguments to Preset, so sorting a list holding other types
     * throws ClassCastException.
     */
    public static class NameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((Preset)o1, (Preset)o2);
        }

        public int compareNames(Preset p1, Preset p2) {
            // Case-insensitive, so "a4" and "A4" compare equal and keep their relative order under
            // Collections.sort.
            return p1.getName().compareToIgnoreCase(p2.getName());
        }
    }

    /**
     * Case-insensitive group match. A null list gives an empty list, and the result is always a
     * new list.
     */
    public static ArrayList<Preset> filterByGroup(List<Preset> presets, String group) {
        ArrayList<Preset> filteredPresets = new ArrayList<Preset>();
        if (presets != null) {
            for (Preset preset : presets) {
                if (preset.getGroup().compareToIgnoreCase(group) == 0) {
                    filteredPresets.add(preset);
                }
            }
        }

        return filteredPresets;
    }

    /**
     * Drops every builtin preset and appends a fresh default for each name in presetNames, so
     * defaults follow the current screen size. The list is then sorted by name and saved. A null
     * list returns an empty list and saves nothing.
     */
    public static List<Preset> mergeAndSavePresets(List<Preset> presets, String[] presetNames) {

        List<Preset> filteredPresets = new ArrayList<Preset>();
        if (presets != null) {
            for (Preset preset : presets) {
                if (!preset.isBuiltin())
                    filteredPresets.add(preset);
            }
            filteredPresets.addAll(createDefaultPresets(presetNames));
            // The sort fixes the returned order only; the preference stores an unordered set.
            Collections.sort(filteredPresets, new NameComparator());
            SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
            // Stored as a string set, so two presets with identical toString lines collapse into
            // one entry.
            editor.putStringSet("CANVAS_SIZE_PRESETS", toStringSet(filteredPresets));
            // commit writes synchronously, so the stored set is updated before this method
            // returns.
            editor.commit();
        }

        return filteredPresets;
    }

    // Sizes are scaled so that the longer screen side maps to 1024
    public static List<Preset> createDefaultPresets(String[] presetNames) {
        List<Preset> presets = new ArrayList<Preset>();
        int screenWidth = 0;
        int screenHeight = 0;
        Point screen = new Point();
        if (ArtRageUtil.display != null) {
            // getSize fills the point first, so it still holds a size when getRealSize is not
            // used.
            ArtRageUtil.display.getSize(screen);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ArtRageUtil.useRealSize) {
                ArtRageUtil.display.getRealSize(screen);
            }

            screenWidth = screen.x;
            screenHeight = screen.y;
        }

        // Example 1920x1080: ratio = 1920/1024 = 1.875 and minValue = 1080, so minValue/ratio =
        // 576. Without a display, both are 0, 0/0 is NaN, and (int)NaN is 0, so every computed
        // side becomes 0.
        float ratio = Math.max(screenWidth, screenHeight) / 1024.0f;
        float minValue = Math.min(screenWidth, screenHeight);

        // Sizes carry over to names beyond the sixth
        int width = 0;
        int height = 0;

        for (int i = 0; i < presetNames.length; i++) {

            // Index decides the shape. For 1920x1080 this gives 512x288 and 1024x576 (landscape),
            // 288x512 and 576x1024 (portrait), then 288x288 and 576x576 (square).
            switch (i) {
                case 0:
                    width = 512;
                    height = (int)(minValue / ratio / 2);
                    break;
                case 1:
                    width = 1024;
                    height = (int)(minValue / ratio);
                    break;
                case 2:
                    width = (int)(minValue / ratio / 2);
                    height = 512;
                    break;
                case 3:
                    width = (int)(minValue / ratio);
                    height = 1024;
                    break;
                case 4:
                    width = (int)(minValue / ratio / 2);
                    height = width;
                    break;
                case 5:
                    width = (int)(minValue / ratio);
                    height = width;
                    break;
                default:
                    break;
            }

            // Group "" and builtin true, so filterByGroup with "" returns these, and the next
            // merge replaces them.
            presets.add(new Preset(presetNames[i], width, height, "", true));
        }

        return presets;
    }

    /**
     * Each preset becomes its toString line, the form the String constructor parses back.
     */
    public static Set<String> toStringSet(List<Preset> presets) {
        Set<String> set = new HashSet<String>();
        if (presets != null) {
            for (Preset preset : presets) {
                set.add(preset.toString());
            }

        }

        return set;
    }
}
