/*
 * Binds Layer objects to list rows. Each row shows the layer's preview and a visibility icon
 * chosen by opacity, and is highlighted when its id matches the static selected id. Drag feedback
 * comes from the static draggedId and dropIndex, which getView reads on every bind. Each row and
 * its buttons carry the layer id as their tag for handlers. An opacity touch listener on a
 * SeekBarPieChart turns vertical drags into progress and sends the final fraction through
 * mainView's activity callback on release. A tap instead opens a dialog for a typed percentage.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

import java.util.Date;
import java.util.List;

public class LayerListAdapter extends ArrayAdapter<Layer> {

    private final Context context;
    /**
     * Id of the layer being dragged, or -1 for none; that row is drawn at 30% alpha.
     */
    public static int draggedId = -1;
    /**
     * A value of -1000 (anything at or below -900) means no drop target. Otherwise the row whose
     * id equals dropIndex shows the top indicator when dropIndex is 0 or less, and the lower
     * indicator when it is positive; e.g. 5 marks layer 5 below.
     */
    public static int dropIndex = -1000;
    /**
     * Layer id used when the touched view's tag is not read.
     */
    private static int activeLayerId;
    private MainView mainView;
    /**
     * Press position and starting progress, shared across the events of one gesture.
     */
    private float touchStartY;
    private float touchStartProgress;

    public LayerListAdapter(Context context, List<Layer> values, MainView mainView) {
        super(context, R.layout.single_layer, R.id.tmp, values);
        this.mainView = mainView;

        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is passed in.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.single_layer_parity, parent, false);
        }
        if (convertView != null && position >= 0 && position < getCount()) {
            Layer layer = getItem(position);
            if (layer.getId() == Layer.getSelectedId()) {
                ((LinearLayout) convertView.findViewById(R.id.single_layer_base)).setBackgroundColor(context.getResources().getColor(R.color.lime_green));
            } else {
                ((LinearLayout) convertView.findViewById(R.id.single_layer_base)).setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
            ((ImageView)convertView.findViewById(R.id.layer_preview)).setImageBitmap(layer.getBitmap());
            // Every property is reset on each bind, because a recycled row would otherwise keep
            // the last layer's alpha, icons and indicators.
            convertView.findViewById(R.id.layer_drag).setAlpha(1.0f);
            // The drag handle is hidden when there is only one layer.
            convertView.findViewById(R.id.layer_drag).setVisibility(getCount() == 1 ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.single_layer_settings).setTag(layer.getId());
            convertView.findViewById(R.id.layer_visible).setTag(layer.getId());
            ((ImageButton) convertView.findViewById(R.id.layer_visible)).setImageResource(!(layer.getOpacity() == 1f) ? R.drawable.ic_visible_off : R.drawable.ic_visible_on);
            convertView.setAlpha(layer.getId() == draggedId ? 0.3f : 1.0f);
            convertView.findViewById(R.id.drag_indicator_top).setVisibility(View.GONE);
            convertView.findViewById(R.id.drag_indicator).setVisibility(View.GONE);
            if(dropIndex > -900){
                if(dropIndex <= 0){

                    convertView.findViewById(R.id.drag_indicator_top).setVisibility(layer.getId() != dropIndex ? View.GONE : View.VISIBLE);

                }else{

                    convertView.findViewById(R.id.drag_indicator).setVisibility(layer.getId() != dropIndex ? View.GONE : View.VISIBLE);
                }

            }
            convertView.setTag(layer.getId());
        }
        return convertView;
    }


    /**
     * progress, moved and pressTime live in the listener itself. They are shared by every view it
     * is attached to and reset on each press.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        float progress = 100;
        boolean moved = false;
        long pressTime = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Keeps the parent from taking the gesture, so vertical drags change opacity instead
            // of scrolling.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getActionMasked()) {



                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    touchStartY = event.getY();
                    touchStartProgress = ((SeekBarPieChart) v).getProgress();
                    progress = touchStartProgress;
                    pressTime = new Date().getTime();
                    break;
                case MotionEvent.ACTION_MOVE:

                    // Moves in the first 100 ms after the press are ignored, so a quick tap is not
                    // read as a drag. After that, each pixel upward adds half a point: starting at
                    // 50, 40 px up gives 70, clamped to 0..100.
                    if((new Date().getTime() - pressTime) > 100) {
                        moved = true;
                        progress = touchStartProgress + (touchStartY - event.getY()) / 2.0f;
                        ((SeekBarPieChart) v).setProgress(Math.max(0, Math.min(100, (int)progress)));
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    if(moved && mainView != null){

                        // The final value is recomputed from the release point and turned into a
                        // fraction; 70 becomes 0.7.
                        progress = touchStartProgress + ( touchStartY - event.getY())/ 2.0f;
                        progress = Math.max(0.0f, Math.min(1.0f,progress / 100.0f));
                        mainView.layersManager.rebuilding = true;
                        int layerId = activeLayerId;
                        try{
                            // The view's tag supplies the layer id. activeLayerId remains only if
                            // reading it throws an Error.
                            layerId = (Integer)v.getTag();

                        }catch (Error error){
                        }
                        mainView.mActivityCallback.setLayerPropFloat(3001000289L, progress, layerId);
                        ((SeekBarPieChart) v).setProgress((int)(progress * 100.0f));

                    }else{


                        // A release with no counted move (a tap, or a press held still) opens the
                        // typed-entry dialog.
                        onClick(v);
                    }


                    break;
                default:
                    break;
            }
            return true;
        }

        ;
    };

    /**
     * Opens a dialog prefilled with the bar's current progress. On OK the value is applied to the
     * layer in the view's tag and to the bar.
     */
    private void onClick(final View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.change_opacity);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.change_seekbar_text, new LinearLayout(context), false);
        alert.setView(v);
        final EditText input = (EditText) v.findViewById(R.id.percentText);
        input.setText("" + ((SeekBarPieChart) view).getProgress());
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        int number = 100;
                        try {
                            // Text that does not parse falls back to 100, and the result is
                            // clamped, so "150" and "abc" both become 100.
                            number = Integer.parseInt(
                                    input.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        number = Math.max(0, Math.min(100, number));
                        if (number >= 0) {
                            if (mainView != null) {
                                mainView.layersManager.rebuilding = true;
                                int layerId = activeLayerId;
                                try{
                                    layerId = (Integer)view.getTag();
                                }catch (Error error){
                                    // If reading the tag throws an Error, nothing is applied and
                                    // the bar is left unchanged.
                                    return ;
                                }
                                // The percentage is sent as a fraction, e.g. 45 becomes 0.45.
                                mainView.mActivityCallback.setLayerPropFloat(3001000289L, number / 100.0f, layerId);
                            }
                            ((SeekBarPieChart) view).setProgress(Math.max(0, Math.min(100, number)));
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    input.getWindowToken(), 0);
                        }
                    }
                });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                input.getWindowToken(), 0);
                    }
                });
        final AlertDialog dialog = alert.create();
        // No dialog is shown once the hosting activity is finishing.
        if(context!=null && context instanceof MainActivity){
            boolean isDestroyed = ((MainActivity)context).isFinishing();
            if(isDestroyed)
                return ;
        }
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        // Enter hides the keyboard and presses OK, so it takes the same path as the positive
        // button.
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            v.getApplicationWindowToken(), 0);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

                    return true;
                }
                return false;
            }
        });
        // Keeps the soft keyboard open so the percentage can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Static, so the fallback id is shared across all adapters.
     */
    public static void setActiveLayerId(int activeLayerId) {
        LayerListAdapter.activeLayerId = activeLayerId;
    }

}
