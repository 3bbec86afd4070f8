/*
 * Holds a name, path, label and key set at construction, plus a preview bitmap attached later with
 * setPreview; the preview stays null until then.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;

public class PresetPreview
{
    private String name = "";
    private String key = "";
    private String path = "";
    private String label = "";
    private Bitmap preview;

    public PresetPreview(String name, String path, String label, String key)
    {
        this.name = name;
        this.path = path;
        this.key = key;
        this.label = label;
    }

    public void setPreview(Bitmap preview)
    {
        this.preview = preview;
    }

    public Bitmap getPreview()
    {
        return preview;
    }

    public String getPath()
    {
        return path;
    }

    public String getLabel()
    {
        return label;
    }

    public String getName()
    {
        return name;
    }
}
