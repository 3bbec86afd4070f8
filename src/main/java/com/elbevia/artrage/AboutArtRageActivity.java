/*
 * Shows the about screen in the shared credit_screen layout, titled from a string resource, with
 * an action-bar up arrow that acts like Back. When the layout has a version view, it also shows a
 * version line.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

public class AboutArtRageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_artrage);
        setContentView(R.layout.credit_screen);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            View home = findViewById(android.R.id.home);
            if (home != null) {
                home.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }
        // The text is "v ", then MainActivity.versionName, then the free label in parentheses.
        // Layouts without this view skip it.
        if (findViewById(R.id.version) != null) {
            ((TextView) findViewById(R.id.version)).setText("v " + MainActivity.versionName + " (" + getResources().getString(R.string.free) + ")");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and is handled like Back; every other item
        // goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }
}
