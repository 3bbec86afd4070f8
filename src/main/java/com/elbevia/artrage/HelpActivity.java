/*
 * Shows a help screen with four sections (general, tools, colours, files), each a container that
 * gets a small, medium or large layout chosen from the screen width in dp. onCreate sets the outer
 * layout through applyScreenLayout and opens the general section. onClick handles the section
 * buttons and calls from selectPage: it fills the container through inflatePage, hides every
 * section through hidePages and shows the chosen one. The chosen button id is kept under HELP_PAGE
 * in ArtRageUtil.preferences, so onConfigurationChanged can rebuild the screen and reopen the same
 * section.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

@SuppressWarnings("deprecation")
public class HelpActivity extends Activity {
    /**
     * Label image for the colours section. It is drawn once and then reused each time that section
     * is rebuilt in this activity instance.
     */
    Bitmap metallicBitmap;
    /**
     * Width class (1, 2 or 3) last inflated into each section container. The start value of -1
     * matches no class, so the first inflatePage call for a section always builds it.
     */
    int generalPageSize = -1;
    int toolsPageSize = -1;
    int coloursPageSize = -1;
    int filesPageSize = -1;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Has to come before super.onCreate and the setContentView in applyScreenLayout, because a
        // window feature can't be requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIntent().getExtras();

        super.onCreate(savedInstanceState);

        // Sets the outer layout first, since showGeneralPage looks up the section containers and
        // buttons inside it.
        applyScreenLayout();

        showGeneralPage();
        SharedPreferences.Editor editor;
        // Records the general section as the open one, which matches what showGeneralPage has just
        // displayed.
        editor = ArtRageUtil.preferences.edit();
        editor.putInt("HELP_PAGE", R.id.help_button_general);
        editor.commit();
        // Sets the main screen's undo and redo icons to full opacity (255 of 255).
        // MainActivity.mainView must already exist here, or these lookups throw a
        // NullPointerException.
        ImageButton currentButton = (ImageButton)MainActivity.mainView.fullLayout.findViewById(R.id.ic_undo);
        currentButton.getDrawable().setAlpha(255);
        currentButton = (ImageButton)MainActivity.mainView.fullLayout.findViewById(R.id.ic_redo);
        currentButton.getDrawable().setAlpha(255);
        display = getWindowManager().getDefaultDisplay();
    }

    Display display;

    /**
     * Fills one section container with the layout for the current width class, given a section
     * button id; any other id matches no case and changes nothing. Width in dp is pixels divided
     * by density, e.g. 1600 px at density 2.0 is 800 dp, which is class 2, the medium layout. The
     * thresholds here are 600 and 1200 dp, while applyScreenLayout uses 600 and 1000, so at 1100
     * dp the large outer page holds medium sections.
     */
    private void inflatePage(int id) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        int pageSize = 1;
        if (screenWidth > 1200) {
            pageSize = 3;
        } else if (screenWidth > 600) {
            pageSize = 2;
        }
        switch (id) {
            case R.id.help_button_general:
                // Rebuilds only when the width class changed or the container is empty. After
                // applyScreenLayout sets a new content view the containers are fresh and empty, so
                // a rotation always rebuilds, even when the class stays the same.
                if ((generalPageSize != pageSize) || (((LinearLayout) findViewById(R.id.page_general)).getChildCount() == 0)) {
                    ((LinearLayout) findViewById(R.id.page_general)).removeAllViews();
                    switch (pageSize) {
                        case (1):
                            ((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general_small, new LinearLayout(this), false));
                            break;
                        case (2):
                            ((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general_medium, new LinearLayout(this), false));
                            break;
                        case (3):
                            ((LinearLayout) findViewById(R.id.page_general)).addView(LayoutInflater.from(this).inflate(R.layout.help_general, new LinearLayout(this), false));
                            break;
                    }
                }
                // Stored even when nothing was rebuilt; in that case the value doesn't change.
                generalPageSize = pageSize;
                break;
            case R.id.help_button_tools:
                if ((toolsPageSize != pageSize) || (((LinearLayout) findViewById(R.id.page_tools)).getChildCount() == 0)) {
                    ((LinearLayout) findViewById(R.id.page_tools)).removeAllViews();
                    switch (pageSize) {
                        case (1):
                            ((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools_small, new LinearLayout(this), false));
                            break;
                        case (2):
                            ((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools_medium, new LinearLayout(this), false));
                            break;
                        case (3):
                            ((LinearLayout) findViewById(R.id.page_tools)).addView(LayoutInflater.from(this).inflate(R.layout.help_tools, new LinearLayout(this), false));
                            break;
                    }
                }
                toolsPageSize = pageSize;
                break;
            case R.id.help_button_colours:
                if ((coloursPageSize != pageSize) || (((LinearLayout) findViewById(R.id.page_colours)).getChildCount() == 0)) {
                    ((LinearLayout) findViewById(R.id.page_colours)).removeAllViews();
                    switch (pageSize) {
                        case (1):
                            ((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour_small, new LinearLayout(this), false));
                            break;
                        case (2):
                            ((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour_medium, new LinearLayout(this), false));
                            break;
                        case (3):
                            ((LinearLayout) findViewById(R.id.page_colours)).addView(LayoutInflater.from(this).inflate(R.layout.help_colour, new LinearLayout(this), false));
                            break;
                    }
                    // Only layouts that contain this view get the drawn label. The lookup searches
                    // the whole activity, not just the new section.
                    ImageView textView = (ImageView)findViewById(R.id.metallic_text_help);
                    if (textView != null) {
                        if (metallicBitmap == null) {
                            // Bitmap side in pixels, e.g. 95 * 2.0 = 190 when
                            // MainActivity.displayScale is 2.0.
                            int metallicSide = (int) (95 * MainActivity.displayScale);
                            // The oval is twice the bitmap side, which makes a circle centred on
                            // the bitmap's bottom-right corner. Starting at -180 and sweeping 90
                            // degrees, the arc runs from the bottom-left corner to the top-right
                            // corner; with a side of 190 that is from (0,190) to (190,0).
                            RectF infoRect = new RectF(0, 0, metallicSide*2, metallicSide*2);
                            Path infoPath = new Path();
                            infoPath.addArc(infoRect, -180, 90);
                            Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            infoPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            infoPaint.setColor(getResources().getColor(R.color.text_dark));
                            infoPaint.setTypeface(Typeface.DEFAULT_BOLD);
                            infoPaint.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
                            infoPaint.setTextAlign(Paint.Align.CENTER);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                // Below Android O the glyphs are stretched 1.2 times horizontally;
                                // from O on they keep their normal width.
                                infoPaint.setTextScaleX(1.2f);
                            }
                            metallicBitmap = Bitmap.createBitmap(metallicSide, metallicSide, Bitmap.Config.ARGB_8888);
                            // Colour 0 is fully transparent, so only the text shows over the page.
                            metallicBitmap.eraseColor(0);
                            Canvas infoCanvas = new Canvas(metallicBitmap);
                            // The vertical offset moves the text 1.4 text sizes from the arc
                            // toward the circle's centre, which is into the bitmap. For example, a
                            // 20 px text size puts the baseline 28 px inside the curve.
                            infoCanvas.drawTextOnPath(getResources().getString(R.string.metallic) + " 0%", infoPath, 0, (1.4f * getResources().getDimension(R.dimen.medium_textsize)), infoPaint);
                        }
                        textView.setImageBitmap(metallicBitmap);
                    }
                }
                coloursPageSize = pageSize;
                break;
            case R.id.help_button_files:
                if ((filesPageSize != pageSize) || (((LinearLayout) findViewById(R.id.page_files)).getChildCount() == 0)) {
                    ((LinearLayout) findViewById(R.id.page_files)).removeAllViews();
                    switch (pageSize) {
                        case (1):
                            ((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files_small, new LinearLayout(this), false));
                            break;
                        case (2):
                            ((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files_medium, new LinearLayout(this), false));
                            break;
                        case (3):
                            ((LinearLayout) findViewById(R.id.page_files)).addView(LayoutInflater.from(this).inflate(R.layout.help_files, new LinearLayout(this), false));
                            break;
                    }
                }
                filesPageSize = pageSize;
                break;
        }
    }

    /**
     * Opens a section as though its button were pressed, for use after the content view has been
     * replaced. The new View only carries the id into onClick, which hides the sections, shows the
     * chosen one and stores the id. That View is not in the layout, so its focus request has no
     * visible effect, and the switch below focuses the real button instead.
     */
    private void selectPage(int id) {
        // onClick calls inflatePage again; that second call finds the container already filled for
        // this class and does nothing.
        inflatePage(id);
        View target = new View(this);
        target.setId(id);
        onClick(target);
        switch(target.getId()) {
            case (R.id.help_button_general):
                findViewById(R.id.help_button_general).setFocusableInTouchMode(true);
                findViewById(R.id.help_button_general).requestFocus();
                break;
            case (R.id.help_button_tools):
                findViewById(R.id.help_button_tools).setFocusableInTouchMode(true);
                findViewById(R.id.help_button_tools).requestFocus();
                break;
            case (R.id.help_button_colours):
                findViewById(R.id.help_button_colours).setFocusableInTouchMode(true);
                findViewById(R.id.help_button_colours).requestFocus();
                break;
            case (R.id.help_button_files):
                findViewById(R.id.help_button_files).setFocusableInTouchMode(true);
                findViewById(R.id.help_button_files).requestFocus();
                break;
        }
    }

    /**
     * Replaces the whole content view with the outer help layout for the width class, using
     * thresholds of 600 and 1000 dp. Any sections inflated earlier are dropped along with the old
     * view tree.
     */
    private void applyScreenLayout() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = (int) (metrics.widthPixels / metrics.density);
        int pageSize = 1;
        if (screenWidth > 1000) {
            pageSize = 3;
        } else if (screenWidth > 600) {
            pageSize = 2;
        }
        switch (pageSize) {
            case 1:
                setContentView(R.layout.help_page_small);
                break;
            case 2:
                setContentView(R.layout.help_page_medium);
                break;
            case 3:
                setContentView(R.layout.help_page);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyScreenLayout();
        // Reads back the section id that onCreate and onClick keep up to date, so the same section
        // is shown after the rebuild.
        int lastPageId = ArtRageUtil.preferences.getInt("HELP_PAGE", R.layout.help_general);

        selectPage(lastPageId);
    }

    /**
     * Opening path used by onCreate. It shows the section directly without going through onClick,
     * so nothing is stored here.
     */
    private void showGeneralPage() {
        hidePages();
        inflatePage(R.id.help_button_general);
        findViewById(R.id.page_general).setVisibility(View.VISIBLE);
        findViewById(R.id.help_button_general).setFocusableInTouchMode(true);
        findViewById(R.id.help_button_general).requestFocus();
    }

    public void onClick(View view) {
        // Runs for every id, so a section container is filled before it is made visible; for the
        // close and online buttons it changes nothing.
        inflatePage(view.getId());
        switch (view.getId()) {
            case R.id.help_button_close:
                finish();
                // The close and online cases return early, so HELP_PAGE keeps the last section
                // instead of their ids.
                return;
            case R.id.help_button_general:
                // focusButton hides every section before this one is made visible, so only one
                // section shows at a time.
                focusButton(view);
                findViewById(R.id.page_general).setVisibility(View.VISIBLE);
                break;
            case R.id.help_button_tools:
                focusButton(view);
                findViewById(R.id.page_tools).setVisibility(View.VISIBLE);
                break;
            case R.id.help_button_colours:
                focusButton(view);
                findViewById(R.id.page_colours).setVisibility(View.VISIBLE);
                break;
            case R.id.help_button_files:
                focusButton(view);
                findViewById(R.id.page_files).setVisibility(View.VISIBLE);
                break;
            case R.id.help_button_ar_online:
                // If no app can open the link, a toast is shown instead; a java.lang.Error is
                // caught and ignored, and the help screen stays open.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.paintapp.example"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
                } catch (java.lang.Error e) {

                }
                return;
        }
        // Only the page buttons' ids are stored. commit() writes before it returns.
        SharedPreferences.Editor editor;
        editor = ArtRageUtil.preferences.edit();
        editor.putInt("HELP_PAGE", view.getId());
        editor.commit();
    }

    /**
     * Sets all four sections to GONE and makes the four section buttons unfocusable.
     * setFocusable(false) also clears focusable-in-touch-mode, so afterwards only the button
     * passed to focusButton can hold focus. The section lookups are null-checked but the buttons
     * are not, so every outer layout must contain all four buttons.
     */
    private void hidePages() {
        if (findViewById(R.id.page_general) != null)
            findViewById(R.id.page_general).setVisibility(View.GONE);
        if (findViewById(R.id.page_tools) != null)
            findViewById(R.id.page_tools).setVisibility(View.GONE);
        if (findViewById(R.id.page_colours) != null)
            findViewById(R.id.page_colours).setVisibility(View.GONE);
        if (findViewById(R.id.page_files) != null)
            findViewById(R.id.page_files).setVisibility(View.GONE);
        ((Button) findViewById(R.id.help_button_general)).setFocusable(false);
        ((Button) findViewById(R.id.help_button_tools)).setFocusable(false);
        ((Button) findViewById(R.id.help_button_colours)).setFocusable(false);
        ((Button) findViewById(R.id.help_button_files)).setFocusable(false);
    }

    /**
     * Making the view focusable in touch mode lets requestFocus succeed on a touch screen, so the
     * pressed button stays focused and marks the open section.
     */
    private void focusButton(View view) {
        hidePages();
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }
}
