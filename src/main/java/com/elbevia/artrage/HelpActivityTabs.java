/*
 * Shows help as a row of five tabs, each running its own activity: general, colour, files, upgrade
 * info and credits. onCreate builds the tab specs with their labels and intents, adds them in that
 * order and styles the tab buttons. When the starting intent asks for upgrade info, it opens the
 * fourth tab. The action bar offers the online link, with its analytics event, and an up button,
 * handled the same way as in the pager-based help screen.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;
import com.google.firebase.analytics.FirebaseAnalytics;

@SuppressWarnings("deprecation")
public class HelpActivityTabs extends TabActivity {
    /**
     * The order in which onCreate adds these specs sets their tab indexes, and the upgrade check
     * depends on that order.
     */
    TabHost.TabSpec basicTab;
    TabHost.TabSpec colourTab;
    TabHost.TabSpec filesTab;
    TabHost.TabSpec upgradeTab;
    TabHost.TabSpec aboutTab;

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
        setContentView(R.layout.tabs);
        TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
        basicTab = tabHost.newTabSpec("basic");
        colourTab = tabHost.newTabSpec("colour");
        filesTab = tabHost.newTabSpec("files");
        upgradeTab = tabHost.newTabSpec("upgrade");
        aboutTab = tabHost.newTabSpec("about");
        basicTab.setIndicator(getResources().getString(R.string.basic));
        colourTab.setIndicator(getResources().getString(R.string.colour));
        filesTab.setIndicator(getResources().getString(R.string.files));
        upgradeTab.setIndicator(getResources().getString(R.string.upgrade_info));
        aboutTab.setIndicator(getResources().getString(R.string.credits));
        Intent basicIntent = new Intent().setClass(this, HelpGeneralActivity.class);
        basicTab.setContent(basicIntent);
        Intent colourIntent = new Intent().setClass(this, HelpColourActivity.class);
        colourTab.setContent(colourIntent);
        Intent filesIntent = new Intent().setClass(this, HelpFilesActivity.class);
        filesTab.setContent(filesIntent);
        Intent upgradeIntent = new Intent().setClass(this, HelpUpgradeActivity.class);
        upgradeTab.setContent(upgradeIntent);
        Intent aboutIntent = new Intent().setClass(this, AboutArtRageActivity.class);
        aboutTab.setContent(aboutIntent);
        tabHost.addTab(basicTab);
        tabHost.addTab(colourTab);
        tabHost.addTab(filesTab);
        tabHost.addTab(upgradeTab);
        tabHost.addTab(aboutTab);
        TabWidget tabWidget = tabHost.getTabWidget();
        // Gives the tabview_background drawable to each tab button that contains a title TextView.
        for(int i = 0; i < tabWidget.getChildCount(); i++){

            View v = tabWidget.getChildAt(i);

            if(v != null)

            {

                TextView tv = (TextView) v.findViewById(android.R.id.title);

                if (tv != null)
                    v.setBackgroundResource(R.drawable.tabview_background);

            }

        }
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // If SHOW_UPGRADE_INFO is true, index 3 opens, which is the upgrade tab because it was
            // added fourth. When the extra is missing or false, the first tab stays selected.
            boolean showUpgradeDialog =  extras.getBoolean("SHOW_UPGRADE_INFO", false);
            if (showUpgradeDialog) {
                tabHost.setCurrentTab(3);
            }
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
                // The up arrow acts like the back key and closes the tab screen.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Only passes the change on to the superclass; the tabs and their activities are left
        // unchanged.
        super.onConfigurationChanged(newConfig);

    }

    private FirebaseAnalytics analytics;
}
