/*
 * Shows a scrollable help page about touch pressure with an action-bar up arrow that behaves like
 * Back. The layout routes header clicks to onTouchHelpClick, which looks up the scroll view and
 * the matching section on each click and scrolls to that section. Any result delivered back to
 * this activity closes it.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.elbevia.artrage.oils.R;

public class AboutTouchPressureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_touch_screen);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            View home = findViewById(android.R.id.home);
            if (home != null) {
                // Pads the right side of the home view by the seekbar_padding dimension, a pixel
                // value truncated to int. The home view may be missing, so this runs only when it
                // is found.
                home.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    /**
     * Click handler for the six header views. Other ids, or a layout without the scroll view, do
     * nothing.
     */
    public void onTouchHelpClick(View view) {
        ScrollView sv = (ScrollView) findViewById(R.id.help_touch_scroll_view);
        if (sv != null) {
            switch (view.getId()) {
                case R.id.help_touch_header_1:
                    // getTop is the section's offset inside its parent and serves as the scroll
                    // target, so the scroll view animates that section toward its top edge.
                    sv.smoothScrollTo(0, findViewById(R.id.help_touch_view_1).getTop());
                    return;
                case R.id.help_touch_header_2:
                    sv.smoothScrollTo(0, findViewById(R.id.help_touch_view_2).getTop());
                    return;
                case R.id.help_touch_header_3:
                    sv.smoothScrollTo(0, findViewById(R.id.help_touch_view_3).getTop());
                    return;
                case R.id.help_touch_header_4:
                    sv.smoothScrollTo(0, findViewById(R.id.help_touch_view_4).getTop());
                    return;
                case R.id.help_touch_header_5:
                    sv.smoothScrollTo(0, findViewById(R.id.help_touch_view_5).getTop());
                    return;
                case R.id.help_touch_header_6:
                    sv.smoothScrollTo(0, findViewById(R.id.help_touch_view_6).getTop());
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this screen whatever result or request code arrives.
        finish();
        if (resultCode == 0 && data != null && data.getExtras() != null && data.getExtras().getInt("REQUEST_CODE", -1) == 10) {
            finish();
        }
    }
}
