/*
 * Shows the PenUp artworks held in PenUpListActivity's static list in a full-screen pager. It
 * opens at the "position" extra and titles the action bar with the current artwork's name and
 * path. A page transformer keeps the page to the right of the current one in place, faded and
 * shrunk, while the current page slides over it. A timer clears
 * PenUpListActivity.launchingFullScreen two seconds after creation, and onPause clears the flag at
 * once and cancels the timer, so the flag is reset by whichever comes first.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FullScreenPenupActivity extends Activity
{
    private MyViewPager pager;
    private PenUpPagerAdapter pagerAdapter;
    public static boolean penupEnabled = true;
    ArrayList<String> names = new ArrayList<String>();
    private Timer timer;
    public static boolean openingPaintingPreview = false;
    static boolean firstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.penup_gallery);

        setContentView(R.layout.full_screen_penup_gallery);

        if(getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);

            //Add padding to the icon
            View home = findViewById(android.R.id.home);
            if (home != null)
            {
                home.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }

        pager = (MyViewPager) findViewById(R.id.penup_pager);

        int pos = getIntent().getIntExtra("position", 0);

        pager.removeAllViews();

        pagerAdapter = new PenUpPagerAdapter(this, PenUpListActivity.artworks);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(pos);
        // The 20-pixel gap is scaled by MainActivity.displayScale, so a scale of 2.0 gives 40
        // pixels.
        pager.setPageMargin((int) (20 * MainActivity.displayScale));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float f, int i2)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
                // Guards against an index outside the shared static list before reading the title
                // from it.
                if(i < 0 || i >= PenUpListActivity.artworks.size())
                    return;
                getActionBar().setTitle(PenUpListActivity.artworks.get(i).getName()+" by "+PenUpListActivity.artworks.get(i).getPath());
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });

        pager.setPageTransformer(false, new ViewPager.PageTransformer()
        {
            float minScale = 0.75f;

            public void transformPage(View view, float position)
            {
                // Position is the page's offset from the centre in page widths: 0 is centred, -1
                // is one page to the left and 1 is one page to the right.
                if (position < -1)
                { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                }
                else if(position <= 0)
                {
                    // [-1,0]
                    view.setAlpha(1);
                    // Pages are reused after being transformed, so the left and centred pages are
                    // reset here and slide normally.
                    view.setTranslationX(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                }
                else if(position <= 1)
                {
                    // (0,1]
                    // Fade the page out.
                    view.setAlpha(1 - position);

                    // Counteract the default slide transition
                    view.setTranslationX(view.getWidth() * -position);

                    // Scale the page down (between minScale and 1)
                    float scaleFactor = minScale + (1 - minScale) * (1 - Math.abs(position));
                    // Position 0.5 gives alpha 0.5, a shift of minus half the width and scale 0.75
                    // + 0.25 × 0.5 = 0.875. At position 1 the alpha is 0 and the scale is 0.75.
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);
                }
                else
                { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
            }

        });

        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own background thread, not on the UI thread.
                PenUpListActivity.launchingFullScreen = false;
                ArtRageUtil.logWarning("openingPaintingPreview = false");
            }
        };
        timer.schedule(task, 2000);

        // When the position is out of range, the title set from R.string.penup_gallery stays.
        if(pos < 0 || pos >= PenUpListActivity.artworks.size())
            return;
        getActionBar().setTitle(PenUpListActivity.artworks.get(pos).getName()+" by "+PenUpListActivity.artworks.get(pos).getPath());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The action-bar home button behaves like Back.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        PenUpListActivity.launchingFullScreen = false;
        // Cancelling drops the pending task if it has not run yet. A cancelled Timer cannot be
        // reused, and a new one is created only in onCreate.
        timer.cancel();
        super.onPause();
    }
}
