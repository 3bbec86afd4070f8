/*
 * Declares the calls through which UI code reaches the art engine and the hosting activity without
 * holding either one directly. The calls fall into groups. Activity actions cover photos, the
 * gallery, help, the store, sharing, orientation and toasts. Typed get and set pairs reach engine
 * properties and messages addressed by long ids, presets and layers are reached by index, and
 * further calls cover tool properties, painting creation, canvas settings and raw touch input.
 * Many engine calls take a Bitmap argument, so the caller creates the bitmap and passes it in.
 */
package com.elbevia.artrage;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;

/**
 * This is the contract between the Android UI and the art engine. MainActivity.setupCallbacks
 * implements it: the engine methods hand their arguments, in the order the callers give them, to
 * the BaseActivity native of the same name (setupEnv to SetupEnv, ...), and the others reach the
 * activity.
 */
interface ArtEngineBridge {
    public void pickImageFromGallery();

    public void takeNewPhoto(View view);

    public void openHelp(boolean showUpgradeInfo);

    /**
     * All three arguments are plain booleans, so a swapped pair still compiles; callers must keep
     * the order lockRotation, useCurrentRotation, skipSaving.
     */
    public void applyOrientationLock(boolean lockRotation, boolean useCurrentRotation, boolean skipSaving);

    public void finishActivity();

    public void openGallery();

    public int getDeviceDefaultOrientation();

    public void updateCanvasRotation();

    public void startShareIntent(Intent intent, int shareIndex, String externalImagePath);

    public void postToPenUp();

    public void buyArtRage();

    public void importImageAsPainting(String filePath);

    public void openStore(boolean fromHelp);

    /**
     * Overloaded with the String form below: this one takes a string resource id, the other takes
     * literal text, so an int passed by mistake selects the resource-id form.
     */
    public void showToast(int resId);

    public void showToast(String text);

    public void setCurrentPaintingName(String name);

    public void notifyMedia(String path);

    /**
     * Properties and messages are addressed by long ids, and the suffix of each setter or getter
     * name gives the value type passed or read (Null, String, Bool, Float, IntValue, Int, Bitmap,
     * ColourArray, IntArray).
     */
    public void setBackboneData(long prop);

    public boolean setBackboneDataNull(long prop);

    public boolean setBackboneDataString(long prop, String value);

    public void setBackboneDataBool(long prop, boolean value);

    public boolean setBackboneDataFloat(long prop, float value);

    public void setBackboneDataIntValue(long prop, long value);

    public void setBackboneMessageInt(long message, long value);

    public void setBackboneMessageBool(long message, boolean value);

    public boolean setBackboneMessageBitmap(long message, Bitmap bitmap);

    public long getBackboneDataInt(long prop);

    public float getBackboneDataFloat(long prop);

    public String getBackboneDataString(long prop);

    /**
     * Unlike the other getters here, this one takes a fallback value alongside the property id.
     */
    public boolean getBackboneDataFlag(long prop, boolean defaultValue);

    public boolean getBackboneDataBitmap(long prop, Bitmap bitmap, long index);

    public long[] getBackboneDataColourArray(long prop);

    public long[] getBackboneDataIntArray(long prop, int count);

    public long[] getPTGBitmapForBitmap(Bitmap bitmap, String path, long width, long height);

    /**
     * Fourteen positional arguments, seven of them Strings (path, path1 to path5, path6) that the
     * compiler cannot tell apart, so the argument order must match this declaration exactly.
     */
    public boolean setupEnv(Bitmap bitmap, Bitmap shadowBitmap, long size, String path,
            AssetManager assetManager, String path1, String path2, String path3, String path4, String path5,
            long value, float scale, boolean flag, String path6);

    public boolean setupProject();

    public void setCurrentOrientation(long orientation);

    public boolean activatePreset(String presetName);

    public boolean createPreset(String presetName, Bitmap icon);

    public boolean getPresetIcon(int index, Bitmap bitmap);

    public long[] getPresetIconSize(int index);

    /**
     * Layer property calls take the layer index last, after the property id and, for setters, the
     * value.
     */
    public float getLayerPropFloat(long prop, long layerIndex);

    public void setLayerPropFloat(long prop, float value, long layerIndex);

    public void setLayerPropLong(long prop, long value, long layerIndex);

    public boolean getLayerBitmap(Bitmap bitmap, int layerIndex);

    public void doTwoLayerOperation(long operation, int firstLayer, int secondLayer);

    public void setRefImageData(int index, float x, float y, float scale, int width, int height);

    public boolean importBitmap(Bitmap bitmap);

    public boolean deleteRefImage(int index);

    public boolean importImageToNewPainting(Bitmap bitmap);

    public void colourChanged(int red, int green, int blue);

    public void manualScaleTraceImage(float scale, int x, int y);

    /**
     * Thirteen positional arguments; createNewPainting and setCanvasValues share grain,
     * presetIndex, colour, hue, saturation, lightness and roughness in the same relative order, so
     * the two call sites can be checked against each other.
     */
    public boolean createNewPainting(int width, int height, int dpi, int grain, int presetIndex, int colour,
            String name, float hue, float saturation, float lightness, float roughness, boolean flag,
            String path);

    public void setCanvasValues(int grain, int presetIndex, int colour, float hue, float saturation,
            float lightness, float roughness, int value, String path);

    public float getToolProperty(long prop);

    public long[] getCurrentToolPropertyList();

    public void setToolProperty(long prop, float value);

    public void toolChanged(int tool);

    public String[] getToolPresets();

    public void sampleThisStroke(float x, float y);

    public boolean updateToolPreviewImage();

    public long[] getCurrentCanvasSize();

    public void getCompositeBitmap(Bitmap bitmap);

    public boolean getSelectedLayerBitmap(Bitmap bitmap, long layerIndex, boolean flag);

    /**
     * Carries one touch sample: the action code, position, pressure, two tilt values and rotation,
     * in that order.
     */
    public void onMouseEventDroid(int action, float x, float y, float pressure, float tiltX, float tiltY,
            float rotation);

    public void reassignBitmap(Bitmap bitmap);

    public void openLayerTransform(boolean allLayers, boolean saveCancelledState, int layerIndex);

    public boolean isFinishing();

    public View getCurrentFocus();

    public void lockRotationTmp(boolean lock);

    public void resetSavePromptTimer();

    public int getStatusBarHeight();
}
