/*
 * Shows the help sections as swipeable pages in a ViewPager, with an action bar that carries an
 * online link and an up button. The nested adapter makes one fragment per position, up to the
 * length of the help_titles array. It passes each fragment a width class taken from the screen
 * width in dp, and the fragment inflates the small, medium or large layout for its section. The
 * colours fragment also places a label drawn along a quarter circle, cached in a static bitmap
 * shared by every instance. On a configuration change the same adapter is reattached, so the pages
 * are recreated for the new width at the same position.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class HelpActivityNew extends FragmentActivity {
    ViewPager pager;
    HelpPagerAdapter pagerAdapter;
    private FirebaseAnalytics analytics;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            @SuppressWarnings("ResourceType") View upView = findViewById(android.R.id.home);
            if (upView != null) {
                // Pads the right side of the home icon by the seekbar_padding dimension, when that
                // view can be found.
                int rightPadding = (int) getResources().getDimension(R.dimen.seekbar_padding);
                upView.setPadding(0, 0, rightPadding, 0);
            }
        }
        SharedPreferences.Editor editor;
        // Stores the general section under HELP_PAGE, the same key that HelpActivity reads back.
        editor = ArtRageUtil.preferences.edit();
        editor.putInt("HELP_PAGE", R.id.help_button_general);
        editor.commit();
        // Sets the undo and redo drawables loaded from resources to full opacity (255).
        getResources().getDrawable(R.drawable.ic_undo).setAlpha(255);
        getResources().getDrawable(R.drawable.ic_redo).setAlpha(255);

        display = getWindowManager().getDefaultDisplay();
        setContentView(R.layout.help_page_new);
        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.help_pager);
        if (pagerAdapter != null) {
            pager.setAdapter(pagerAdapter);

            // Keeps one page on each side of the current one alive, so a neighbouring section is
            // already built when the user swipes to it.
            pager.setOffscreenPageLimit(1);
        }
        else {  //Something went terribly wrong; bail!
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_actions, m);
        return super.onCreateOptionsMenu(m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ar_online_action:
                // The FirebaseAnalytics instance is fetched on first use and kept in analytics. A
                // select_content event with a fixed item id, name and content type is logged
                // before the browser is opened.
                try {
                    // Obtain the FirebaseAnalytics instance.
                    if (analytics == null)
                        analytics = FirebaseAnalytics.getInstance(this);
                    if (analytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ArtRage Online Button");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Taking user to ArtRage website");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AR ONLINE");
                        if (analytics != null)
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.paintapp.example"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.browser_not_found, Toast.LENGTH_LONG).show();
                } catch (java.lang.Error e) {

                }
                return true;
            case android.R.id.home:
                // The up arrow acts like the back key and closes this screen.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reattaching the adapter makes the pager build its pages again through getItem, so they
        // get the width class of the new configuration. setAdapter returns the pager to its first
        // page, so the current index is saved and restored; e.g. on page 2 (colours), a rotation
        // rebuilds the pages and shows page 2 again.
        if ((pagerAdapter != null) && (pager != null)) {
            int currentPage = pager.getCurrentItem();
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(currentPage);
        }

    }

    Display display;

    /**
     * Maps page positions to section fragments. Its count and titles come from the help_titles
     * string array, which is read from resources on every call.
     */
    public class HelpPagerAdapter extends FragmentStatePagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            String[] helpSectionNames = getResources().getStringArray(R.array.help_titles);
            return helpSectionNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] helpSectionNames = getResources().getStringArray(R.array.help_titles);
            // position is always below the array length, because the pager only asks for positions
            // under getCount.
            return helpSectionNames[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Uses the same width classes as HelpActivity.inflatePage: above 1200 dp is 3, above
            // 600 dp is 2, otherwise 1. For example, 800 px at density 2.0 is 400 dp, which is
            // class 1.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = (int) (metrics.widthPixels / metrics.density);
            int pageSize = 1;
            if (screenWidth > 1200) {
                pageSize = 3;
            } else if (screenWidth > 600) {
                pageSize = 2;
            }
            // Positions 0 to 3 map to general, tools, colours and files; any later position from a
            // longer title array gets the general page.
            switch (position) {
                case 0:
                    return new HelpGeneralFragment(pageSize);
                case 1:
                    return new HelpToolsFragment(pageSize);
                case 2:
                    return new HelpColourFragment(pageSize);
                case 3:
                    return new HelpFilesFragment(pageSize);
            }
            return new HelpGeneralFragment(pageSize);
        }
    }

    /**
     * Shared by every HelpColourFragment in the process and drawn only once. It keeps the size and
     * text from that first drawing even if the display scale or the language changes later.
     */
    static Bitmap metallicBitmap;

    /**
     * Inflates the general section for its width class; any value other than 2 or 3 gives the
     * small layout.
     */
    public static class HelpGeneralFragment extends Fragment {
        int pageSize = 1;

        /**
         * No-argument constructor used when the framework recreates the fragment. pageSize then
         * stays at its default of 1, because the class is not kept in arguments or saved state.
         */
        public HelpGeneralFragment() {
            super();
        }

        @SuppressLint("ValidFragment")
        public HelpGeneralFragment(int inPageSize) {
            pageSize = inPageSize;
        }

        @SuppressLint("NewApi")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int layoutId = R.layout.help_general_small;
            switch (pageSize) {
                case (2):
                    layoutId = R.layout.help_general_medium; break;
                case (3):
                    layoutId = R.layout.help_general; break;
            }
            View rootView = inflater.inflate(layoutId, container, false);
            return rootView;
        }
    }

    public static class HelpToolsFragment extends Fragment {
        int pageSize = 1;

        public HelpToolsFragment() {
            super();
        }

        @SuppressLint("ValidFragment")
        public HelpToolsFragment(int inPageSize) {
            pageSize = inPageSize;
        }

        @SuppressLint("NewApi")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Starts from the general section's small layout, which only remains when the width
            // class is outside 1 to 3.
            int layoutId = R.layout.help_general_small;
            switch (pageSize) {
                case 1:
                    layoutId = R.layout.help_tools_small;
                    break;
                case 2:
                    layoutId = R.layout.help_tools_medium;
                    break;
                case 3:
                    layoutId = R.layout.help_tools;
                    break;
            }
            View rootView = inflater.inflate(layoutId, container, false);
            return rootView;
        }
    }

    public static class HelpColourFragment extends Fragment {
        int pageSize = 1;

        public HelpColourFragment() {
            super();
        }

        @SuppressLint("ValidFragment")
        public HelpColourFragment(int inPageSize) {
            pageSize = inPageSize;
        }

        @SuppressLint("NewApi")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int layoutId = R.layout.help_colour_small;
            switch (pageSize) {
                case (2):
                    layoutId = R.layout.help_colour_medium; break;
                case (3):
                    layoutId = R.layout.help_colour; break;
            }
            View rootView = inflater.inflate(layoutId, container, false);
            // Searched only inside this fragment's own view, so the label goes into the colours
            // layout that was just inflated.
            ImageView textView = (ImageView)rootView.findViewById(R.id.metallic_text_help);
            if (textView != null) {
                if (metallicBitmap == null) {
                    // Draws the same label as HelpActivity: a bitmap 95 * displayScale pixels on a
                    // side, with text along the quarter arc from its bottom-left corner to its
                    // top-right corner.
                    int metallicSide = (int) (95 * MainActivity.displayScale);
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
                        infoPaint.setTextScaleX(1.2f);
                    }
                    metallicBitmap = Bitmap.createBitmap(metallicSide, metallicSide, Bitmap.Config.ARGB_8888);
                    metallicBitmap.eraseColor(0);
                    Canvas infoCanvas = new Canvas(metallicBitmap);
                    infoCanvas.drawTextOnPath(getResources().getString(R.string.metallic) + " 0%", infoPath, 0, (1.4f * getResources().getDimension(R.dimen.medium_textsize)), infoPaint);
                }
                textView.setImageBitmap(metallicBitmap);
            }
            return rootView;
        }

    }

    /**
     * Inflates the files section for its width class; any value other than 2 or 3 gives the small
     * layout.
     */
    public static class HelpFilesFragment extends Fragment {
        int pageSize = 1;

        public HelpFilesFragment() {
            super();
        }

        @SuppressLint("ValidFragment")
        public HelpFilesFragment(int inPageSize) {
            pageSize = inPageSize;
        }

        @SuppressLint("NewApi")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int layoutId = R.layout.help_files_small;
            switch (pageSize) {
                case (2):
                    layoutId = R.layout.help_files_medium; break;
                case (3):
                    layoutId = R.layout.help_files; break;
            }
            View rootView = inflater.inflate(layoutId, container, false);
            return rootView;
        }
    }
}
