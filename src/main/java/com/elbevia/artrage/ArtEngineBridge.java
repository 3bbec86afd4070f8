package com.elbevia.artrage;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;

/**
 * This is the contract between the Android UI and the art engine. Layer ids are long in most
 * methods but int in setLayerProperties, applyBrushDab, addStrokeEvent, loadBitmapAt and
 * exportBitmapAt, so a long id passed there must be narrowed.
 */
interface ArtEngineBridge {
    public void notifyUpdate();

    public void setTranslation(float x, float y);

    public void setZoom(float newZoom, int width, int height);

    public void setToolIndex(int toolIndex);

    /**
     * Every argument after toolType is a float, so their order is not type-checked.
     */
    public void applyBrushStroke(int toolType, float x, float y, float pressure, float tilt, float angle,
                                 float zoom);

    public void applyBrushDab(int toolType, float tapX, float tapY, float zoom, int rotation, int layerId);

    public void setLayerProperties(int layerId, int property, int value);

    /**
     * Coordinates are int here, unlike the float coordinates of applyBrushStroke and
     * applyBrushDab.
     */
    public void addStrokeEvent(int x, int y, int event, float scale, float angle, float distance,
                               float pressure, int layerId, String err);

    public void removeLayer(long layerId);

    public void setLayerOpacity(long layerId, float opacity, long lastChangeOpacityTime);

    public void moveLayer(long layerId, int deltaUp, int deltaLeft);

    public void mergeLayers(long layerId1, long layerId2);

    public void moveLayerBetween(long layerId, long belowLayerId, long aboveLayerId);

    public void setLayerLocked(long targetLayer, boolean canEdit);

    public void handleIntentResult(Intent intent, int requestCode, String output);

    public void attachView(View canvasView);

    public void openFile(String longPath);

    public void setGridVisible(boolean on);

    public void updateToolbar(boolean init, boolean isCanvas, int messageEnum);

    public void setFlags(boolean first, boolean second, boolean third);

    /**
     * The region arrives as four floats, while jpgQuality is a String rather than a number.
     */
    public boolean saveProject(int dpi, int bpp, int format, int compression,
            int saveFlags, int fileFormat, String name,
            float left, float top, float right, float bottom,
            boolean autoSave, String jpgQuality);

    public boolean loadBitmapAt(int layerId, Bitmap tempBitmap);

    public boolean applyLayerFilter(long layerId, float amount);

    public boolean replaceLayerBitmap(long layerId, Bitmap bmp);

    public boolean insertLayerBitmap(long layerId, Bitmap bmp, long parentLayerId);

    public boolean renameLayer(long layerId, String name);

    public boolean isSameBitmap(Bitmap bitmap);

    public boolean exportBitmapAt(Bitmap bitmap, int layerId);

    public boolean compositeBitmap(Bitmap inBitmap, long layerId, boolean useBlendMode);

    /**
     * Takes fourteen arguments in a fixed order. Five String parameters sit side by side from
     * savedPath to folderPath, so swapping two of them still compiles.
     */
    public boolean exportArtwork(
            Bitmap bitmap, Bitmap filteredBitmap, long exportType, String brushName, AssetManager assets,
            String savedPath, String dateFormat, String timeFormat, String longPath, String folderPath,
            long logOption, float uvRatio, boolean useBlendMode, String notesPath);

    public boolean saveThumbnail(String fileName, Bitmap bitmap);

    public long[] getLayerIds(long layerId, int targetSize);

    public long[] findMatchingRegions(Bitmap inputFrame, String tolerance, long startLayerId,
            long endLayerId);

    public void clearSelection();

    public void selectLayer(long layerId);

    public void setLayerRotation(long layerId, float angle);

    public void swapLayers(long layerId1, long layerId2);

    public void setLayerVisible(long layerId, boolean visible);

    public void setTitle(String name);

    public void setEraserMode(boolean on);

    public boolean importBitmap(Bitmap source);

    public long[] getToolStrokes(int toolId);

    public float measureDistance(long selectedLayerId1, long selectedLayerId2);

    public void undo();

    public void setSelectionBitmap(Bitmap bitmap);

    public void setBrushName(String name);

    public void setUndoEnabled(boolean isEnabled);

    public boolean isToolEnabled(int toolIndex);

    public boolean isLayerEmpty(long layerId);

    public boolean setLayerLinked(long layerId, boolean link);

    public long getParentLayer(long layerId);

    public void redo();

    public void setBrushSize(int newSize);

    public void setBackgroundBitmap(Bitmap filteredBitmap);

    public void deleteFile(String fileName);

    public float getLayerRotation(long layerId);

    public int getColorIndex();

    public boolean isFileExists(String fName);

    public String getLayerName(long layerId);

    public void hideToolbar();

    public void flushEdits();

    public long[] getChildLayers(long layerId);

    public float getLayerOpacity(long layerId);

    public void closeCanvas();

    public int getLayerCount();

    public boolean canRedo();

    public long[] getSelectedLayerIds();

    public String[] getLayerNames();

    public boolean isLocked();

    public long[] getAllLayerIds();

    public boolean isDirty();

    public View getCanvasView();
}
