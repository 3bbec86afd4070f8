/*
 * Shows the credits page in the credit_screen layout, with a title from resources and an
 * action-bar up arrow that works like Back.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.elbevia.artrage.oils.R;

public class CreditsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.credits);
        setContentView(R.layout.credit_screen);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            // The home view may be absent, so its right padding is set only when it is found.
            View home = findViewById(android.R.id.home);
            if (home != null) {
                home.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }
}
