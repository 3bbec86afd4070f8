/*
 * Holds one layer's bitmap, label, opacity, scale, angle and id. The id starts at -1 and opacity
 * and scale start at 1. The selected layer is one static id shared by all instances;
 * LayerListAdapter compares each layer's id with it to highlight the row.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Bitmap;

@SuppressWarnings("ALL")
public class Layer {

    private Bitmap bitmap;
    private String label = "";
    private float opacity = 1f;
    private float scale = 1f;
    private float angle = 0;
    private int id = -1;
    /**
     * Static, so one selection holds across every Layer.
     */
    private static int selectedId;

    /**
     * The context is accepted but not kept.
     */
    public Layer(Context context) {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getOpacity() {
        return opacity;
    }

    public int getId() {
        return id;
    }

    public static int getSelectedId() {
        return selectedId;
    }

    public static void setSelectedId(int selectedId) {
        Layer.selectedId = selectedId;
    }
}
