/*
 * Exercises the painting screen's layers pop-up through its views and reads the outcome through
 * ArtEngineBridge getters. Setup opens the pop-up on a fresh painting screen. Static helpers here
 * find a dialog's list, check and tap its rows, and type a seek bar's percentage;
 * LayerTransformTest reuses them. Changes made through the list reach the engine and the layers
 * manager after posted work runs. Tests therefore wait until the engine's layer count, the list's
 * rows and the manager's layer list agree.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The layers pop-up of the painting screen: the layer list, its rows and its option lists. */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    MainActivity main;
    MainView view;
    ArtEngineBridge engine;

    @Before
    public void openLayers() {
        main = AppStart.paintingScreen(null);
        view = main.mainView;
        engine = view.mActivityCallback;
        main.findViewById(R.id.ic_layers).performClick();
        AppStart.idleUntil(() -> true, 0);
    }

    /**
     * Depth-first search of the view tree. Returns the first ListView in child order, or null when
     * there is none.
     */
    static ListView firstList(View v) {
        if (v instanceof ListView) return (ListView) v;
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = firstList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The list of the dialog shown last. */
    static ListView dialogList() {
        return firstList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /**
     * Builds a fresh row view from the adapter to read its enabled state, so it works whether or
     * not the list has laid out that row.
     */
    static boolean rowEnabled(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list).isEnabled();
    }

    /** Taps an enabled row of a dialog's list. */
    static void tapRow(ListView list, int pos) {
        // Fails with the row number when the row is disabled, rather than clicking it.
        assertTrue("row " + pos + " enabled", rowEnabled(list, pos));
        // Passes the position as both the position and the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        AppStart.idleUntil(() -> true, 0);
    }

    /** Types a percentage into a seek bar's value dialog, as a tap on its percentage does. */
    static void typePercent(CustomSeekBar bar, int value) {
        bar.findViewById(R.id.percent).performClick();
        // The tap on the percentage opens a value dialog, which is now the latest alert dialog.
        // Setting its text and pressing the positive button applies the value.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.percentText)).setText("" + value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
    }

    View row(int listPosition) {
        return view.layersManager.layersList.getChildAt(listPosition);
    }

    void waitForLayers(int n) {
        // All three must agree within 5 s: the engine's layer count (key 1), the list's rows and
        // the manager's layer list.
        AppStart.idleUntil(() -> engine.getBackboneDataInt(1L) == n && view.layersManager.layersList.getChildCount() == n
                && view.layersManager.layers.size() == n, 5000);
    }

    void newLayer() {
        // Reads the count before the tap, so the wait targets exactly one more layer.
        int n = (int) engine.getBackboneDataInt(1L);
        view.layersManager.layersView.findViewById(R.id.new_layer_button).performClick();
        waitForLayers(n + 1);
    }

    /** Opens the options of the layer shown in this list row. */
    ListView layerOptions(int listPosition) {
        row(listPosition).findViewById(R.id.single_layer_settings).performClick();
        AppStart.idleUntil(() -> true, 0);
        return dialogList();
    }

    ListView allLayersOptions() {
        view.layersManager.layersView.findViewById(R.id.layers_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        return dialogList();
    }

    @Test
    public void layersAreAddedSelectedHiddenAndDraggedIntoPlace() throws Exception {
        assertEquals(((TextView) main.findViewById(R.id.ic_layers)).getText(),
                ((TextView) main.findViewById(R.id.popup_title)).getText());
        newLayer();
        newLayer();
        // Key 2 gives the selected layer index. After two new layers above layer 0 it is 2, the
        // top one.
        assertEquals(2, engine.getBackboneDataInt(2L));
        // the top row is the selected top layer; a tap on the bottom row selects layer 0
        row(2).performClick();
        AppStart.idleUntil(() -> true, 0);
        assertEquals(0, engine.getBackboneDataInt(2L));

        row(0).findViewById(R.id.layer_visible).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Hiding the top row's layer makes key 2 read 0 for layer 2, while layer 1 still reads 1.
        // The row's button then shows the off icon.
        assertEquals(0f, engine.getLayerPropFloat(2L, 2), 0);
        assertEquals(R.drawable.ic_visible_off, shadowOf(((ImageButton) row(0).findViewById(R.id.layer_visible)).getDrawable()).getCreatedFromResId());
        assertEquals(1f, engine.getLayerPropFloat(2L, 1), 0);

        // the hidden top layer is dragged by its handle to the bottom of the list
        TouchListView list = view.layersManager.layersList;
        View handle = row(0).findViewById(R.id.layer_drag);
        // "from" is the middle of row 0 in list coordinates. "to" is 5 pixels below the middle of
        // row 2, so the drop falls in the bottom row.
        float x = handle.getLeft() + handle.getWidth() / 2f, from = row(0).getHeight() / 2f, to = row(2).getTop() + from + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        // Five moves at 20 ms steps, each a fifth of the way further.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, to, 0));
        // Waits until the engine reads 0 for layer 0 and the manager's entry at position 2, the
        // bottom row, has opacity 0. This means the hidden layer now sits at the bottom.
        AppStart.idleUntil(() -> engine.getLayerPropFloat(2L, 0) == 0 && view.layersManager.layers.size() == 3
                && view.layersManager.layers.get(2).getOpacity() == 0, 5000);
        assertEquals(1f, engine.getLayerPropFloat(2L, 2), 0);
        // The list rebuilds after the move, so the rows are waited for before reading the icon.
        AppStart.idleUntil(() -> list.getChildCount() == 3, 5000);
        assertEquals(R.drawable.ic_visible_off, shadowOf(((ImageButton) row(2).findViewById(R.id.layer_visible)).getDrawable()).getCreatedFromResId());
        AppStart.screenshot(main.getWindow().getDecorView(), "layers");
    }

    @Test
    public void layerOptionsSetOpacityBlendAndBumpModeAndShowThem() {
        layerOptions(0);
        CustomSeekBar opacity = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.single_layer_opacity_bar);
        typePercent(opacity, 40);
        // Typing 40 percent makes key 0 read 0.4 for the first layer.
        assertEquals(0.4f, engine.getLayerPropFloat(1L, 0), 0.001f);

        tapRow(layerOptions(0), 1);
        ListView blendModes = dialogList();
        // 23 blend modes are listed; row 2 is the one the options later show as Multiply.
        assertEquals(23, blendModes.getCount());
        tapRow(blendModes, 2);
        tapRow(layerOptions(0), 2);
        ListView bumpModes = dialogList();
        // Three bump modes are listed; row 1 is the one shown as Flat.
        assertEquals(3, bumpModes.getCount());
        tapRow(bumpModes, 1);

        ListView options = layerOptions(0);
        assertEquals("Blend Mode Multiply", options.getAdapter().getItem(1).toString());
        assertEquals("Bump Mode: Flat", options.getAdapter().getItem(2).toString());
        // Reopening the options reads the stored opacity back into the bar as 40.
        assertEquals(40, ((CustomSeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.single_layer_opacity_bar)).getProgress());
        // the blend list checks the layer's own mode
        tapRow(options, 1);
        assertEquals(View.VISIBLE, dialogList().getAdapter().getView(2, null, dialogList()).findViewById(R.id.check_trace).getVisibility());
    }

    @Test
    public void layerOptionsRunTheEngineOperationsTheLayerAllows() {
        // one empty layer: nothing to clear, delete or merge down into; nothing to merge all
        ListView options = layerOptions(0);
        assertFalse(rowEnabled(options, 3));
        assertFalse(rowEnabled(options, 4));
        assertFalse(rowEnabled(options, 5));
        assertFalse(rowEnabled(allLayersOptions(), 2));

        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        main.ImportImageToNewLayer(red);
        // The import goes straight to the engine, so the manager's list is rebuilt from it before
        // waiting for two layers.
        view.layersManager.rebuildLayers(false);
        waitForLayers(2);
        tapRow(layerOptions(0), 7);                     // duplicate the painted layer
        waitForLayers(3);
        // Duplicating the painted layer gives layer 2, and key 8 reads 1 for both the copy and the
        // original.
        assertTrue(engine.getLayerPropFloat(8L, 2) == 1 && engine.getLayerPropFloat(8L, 1) == 1);
        tapRow(layerOptions(0), 3);                     // clear the copy
        AppStart.idleUntil(() -> engine.getLayerPropFloat(8L, 2) == 0, 5000);
        tapRow(layerOptions(0), 4);                     // delete it
        waitForLayers(2);
        tapRow(layerOptions(0), 5);                     // merge the painted layer down
        waitForLayers(1);
        // After the merge down, one layer remains and key 8 reads 1 for layer 0.
        assertEquals(1f, engine.getLayerPropFloat(8L, 0), 0);

        newLayer();
        tapRow(allLayersOptions(), 2);                  // merge all
        waitForLayers(1);
    }

    @Test
    public void aLayerIsExportedToPicturesAsPngOrJpeg() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        main.ImportImageToNewLayer(red);
        view.layersManager.rebuildLayers(false);
        waitForLayers(2);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Runs item 1 and then item 0 of the export format dialog. The file names show item 1
        // writes a PNG and item 0 a JPEG, both named Img_001.
        for (int format = 1; format >= 0; format--) {
            tapRow(layerOptions(0), 8);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
            AppStart.idleUntil(() -> true, 0);
            File file = new File(pictures, format == 1 ? "Img_001.png" : "Img_001.jpg");
            String saved = main.getString(R.string.saved_to_pictures);
            // Waits for the saved toast, then clears toasts so the next round waits for its own.
            AppStart.idleUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 5000);
            ShadowToast.reset();
            Bitmap image = BitmapFactory.decodeByteArray(Files.readAllBytes(file.toPath()), 0, (int) file.length());
            // The exported width equals the canvas width, so the whole canvas-sized layer is
            // written, not just the painted 40 by 30 area.
            assertEquals(engine.getCurrentCanvasSize()[0], image.getWidth());
            int centre = image.getPixel(image.getWidth() / 2, image.getHeight() / 2), corner = image.getPixel(0, 0);
            assertTrue(Color.red(centre) > 200 && Color.green(centre) < 50);
            // PNG keeps the layer's transparency, a JPEG lays it on white
            assertEquals(format == 1 ? 0 : 255, format == 1 ? Color.alpha(corner) : Color.blue(corner), format == 1 ? 0 : 8);
        }
    }
}
