/*
 * Robolectric tests that drive the help screens and check which page, layout, preference or
 * started intent each tap leads to. openHelpFromMenu begins at the painting screen. It captures
 * the intent that the menu item starts for a result and builds HelpActivityTabs from it. openTab
 * then builds each tab's page from that tab's content intent, and assertWebsiteOpened checks the
 * next intent an activity started. Some tests switch screen qualifiers before building activities
 * and then read static layoutSize fields or the shared ArtRageUtil.preferences, so the order of
 * builds and reads inside a test matters.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTabHost;

/** The help screens: the tabs the painting screen's menu opens, their pages, the website link, and the help screens nothing starts. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * Compared as a parsed Uri against the data of the started VIEW intent, so the string must
     * match the opened address exactly.
     */
    static final String WEBSITE = "http://www.paintapp.example";

    /** Taps the painting screen's menu button, then the given item, and opens the help screen it asks for. */
    static HelpActivityTabs openHelpFromMenu(MainActivity main, int item, boolean upgradeInfo) {
        main.findViewById(R.id.ic_system).performClick();
        // The item exists and shows only once the menu has opened, so the click waits until it is
        // both found and shown, within the 5000 limit given to AppStart.idleUntil.
        AppStart.idleUntil(() -> main.findViewById(item) != null && main.findViewById(item).isShown(), 5000);
        main.findViewById(item).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HelpActivityTabs.class.getName(), started.intent.getComponent().getClassName());
        // The menu starts the help screen for a result, under request code 13.
        assertEquals(13, started.requestCode);
        // The default passed is the opposite of the expected value, so a missing extra fails the
        // check instead of matching by default.
        assertEquals(upgradeInfo, started.intent.getBooleanExtra("SHOW_UPGRADE_INFO", !upgradeInfo));
        // Robolectric only records the start, so the screen is built here from the captured intent
        // and sees the extra the menu set.
        return Robolectric.buildActivity(HelpActivityTabs.class, started.intent).setup().visible().get();
    }

    /** Robolectric's TabHost keeps the tabs but starts no activity in them: a tab's page is started from its intent. */
    static Activity openTab(HelpActivityTabs tabs, String tag) throws Exception {
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
        // The spec keeps its content as an intent, read through the spec's shadow.
        Intent content = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
        // asSubclass throws ClassCastException if a tab's content names a class that is not an
        // Activity.
        Class<? extends Activity> page = Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(page, content).setup().visible().get();
    }

    static void assertWebsiteOpened(Activity from) {
        // getNextStartedActivity takes the intent off the recorded queue, so two calls check two
        // different starts.
        Intent web = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(WEBSITE), web.getData());
    }

    @Test
    public void helpButtonOpensTheTabsWithEachPage() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        HelpActivityTabs tabs = openHelpFromMenu(main, R.id.ic_help, false);
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        // With SHOW_UPGRADE_INFO false, the tabs open on the "basic" tab.
        assertEquals("basic", host.getCurrentTabTag());

        Activity general = openTab(tabs, "basic");
        assertTrue(general instanceof HelpGeneralActivity);
        assertNotNull(((ImageView) general.findViewById(R.id.help_tool_pod_tool_image)).getDrawable());
        Activity colour = openTab(tabs, "colour");
        assertTrue(colour instanceof HelpColourActivity);
        assertNotNull(((ImageView) colour.findViewById(R.id.metallic_text_help)).getDrawable());
        Activity files = openTab(tabs, "files");
        assertTrue(files instanceof HelpFilesActivity);
        assertEquals(View.GONE, files.findViewById(R.id.basic_files_remove).getVisibility());
        // The files page shows the help_files2b string in the view with the help_files2a id.
        assertEquals(files.getString(R.string.help_files2b), ((TextView) files.findViewById(R.id.help_files2a_text)).getText().toString());
        Activity upgrade = openTab(tabs, "upgrade");
        assertTrue(upgrade instanceof HelpUpgradeActivity);
        assertTrue(upgrade.findViewById(R.id.help_upgrade_layout).isShown());
        Activity about = openTab(tabs, "about");
        assertTrue(about instanceof AboutArtRageActivity);
        assertEquals("v 1.0 (free)", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void upgradeItemOpensHelpOnTheUpgradeTab() {
        MainActivity main = AppStart.paintingScreen(null);
        HelpActivityTabs tabs = openHelpFromMenu(main, R.id.ic_upgrade_info, true);
        assertEquals("upgrade", ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void websiteItemLogsTheEventAndOpensTheSite() {
        // Built with no intent, so no upgrade extra is set; the menu item is looked up in the
        // activity's own options menu.
        HelpActivityTabs tabs = Robolectric.buildActivity(HelpActivityTabs.class).setup().visible().get();
        assertNotNull(shadowOf(tabs).getOptionsMenu().findItem(R.id.ar_online_action));
        shadowOf(tabs).clickMenuItem(R.id.ar_online_action);
        assertWebsiteOpened(tabs);
        // ShadowLog collects the Log output, so the event is found by the "Analytics" tag and a
        // message containing "AR ONLINE".
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("AR ONLINE")));
    }

    /** The pages choose their layout by the screen's shorter side: over 600dp medium, else small. */
    @Test
    public void pagesTakeTheSmallLayoutsOnAPhoneAndTheMediumOnATablet() {
        // A 360 x 640dp portrait phone: the shorter side is 360dp, not over 600dp, so every page
        // should pick the small layout (1).
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi");
        Robolectric.buildActivity(HelpColourActivity.class).setup();
        Robolectric.buildActivity(HelpFilesActivity.class).setup();
        Robolectric.buildActivity(HelpUpgradeActivity.class).setup();
        Activity tools = Robolectric.buildActivity(HelpToolsActivity.class).setup().get();
        // layoutSize is static, so each build overwrites it; each check reads the value set by the
        // last build of that class.
        assertEquals(1, HelpColourActivity.layoutSize);
        assertEquals(1, HelpFilesActivity.layoutSize);
        assertEquals(1, HelpUpgradeActivity.layoutSize);
        assertEquals(1, HelpToolsActivity.layoutSize);
        // the page is as wide as the shorter side, in both orientations
        assertEquals(720, tools.findViewById(R.id.help_tools_layout).getLayoutParams().width);

        // The qualifiers in AppStart.SCREEN should lead every page to the medium layout (2), so by
        // the rule above that screen's shorter side is over 600dp.
        RuntimeEnvironment.setQualifiers(AppStart.SCREEN);
        Robolectric.buildActivity(HelpColourActivity.class).setup();
        Robolectric.buildActivity(HelpFilesActivity.class).setup();
        Robolectric.buildActivity(HelpUpgradeActivity.class).setup();
        Robolectric.buildActivity(HelpToolsActivity.class).setup();
        assertEquals(2, HelpColourActivity.layoutSize);
        assertEquals(2, HelpFilesActivity.layoutSize);
        assertEquals(2, HelpUpgradeActivity.layoutSize);
        assertEquals(2, HelpToolsActivity.layoutSize);
    }

    @Test
    public void helpActivityShowsEachPageItsButtonsChoose() {
        // this help screen reads the painting screen's undo and redo buttons
        AppStart.paintingScreen(null);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().visible().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.page_general).getVisibility());
        // Each pair holds a button and the page it shows. The list ends on the general page, so
        // after the loop the files page is expected hidden.
        int[][] pages = {{R.id.help_button_tools, R.id.page_tools}, {R.id.help_button_colours, R.id.page_colours},
                {R.id.help_button_files, R.id.page_files}, {R.id.help_button_general, R.id.page_general}};
        for (int[] page : pages) {
            help.findViewById(page[0]).performClick();
            LinearLayout shown = (LinearLayout) help.findViewById(page[1]);
            assertEquals(View.VISIBLE, shown.getVisibility());
            // A shown page holds exactly one child, the content placed into it.
            assertEquals(1, shown.getChildCount());
            // The tapped button's id is stored under HELP_PAGE, and the last tap leaves the
            // general button there.
            assertEquals(page[0], ArtRageUtil.preferences.getInt("HELP_PAGE", 0));
        }
        // Showing one page hides the others, so the files page is gone once the general page is
        // shown.
        assertEquals(View.GONE, help.findViewById(R.id.page_files).getVisibility());
        assertNotNull(((ImageView) help.findViewById(R.id.metallic_text_help)).getDrawable());

        help.findViewById(R.id.help_button_ar_online).performClick();
        assertWebsiteOpened(help);
        assertEquals(R.id.help_button_general, ArtRageUtil.preferences.getInt("HELP_PAGE", 0));   // a turn shows the page again
        help.findViewById(R.id.help_button_close).performClick();
        // The close button finishes the screen.
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpPagerShowsTheFourHelpPagesAndTheWebsiteLink() {
        HelpActivityNew help = Robolectric.buildActivity(HelpActivityNew.class).setup().visible().get();
        // The pager's adapter holds four pages.
        assertEquals(4, help.pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            help.pager.setCurrentItem(i);
            AppStart.idleUntil(() -> true, 0);
            // Each page's title is the entry at the same index of the help_titles array.
            assertEquals(help.getResources().getStringArray(R.array.help_titles)[i], help.pager.getAdapter().getPageTitle(i));
        }
        assertNotNull(help.findViewById(R.id.help_files_layout));
        assertNotNull(((ImageView) help.findViewById(R.id.metallic_text_help)).getDrawable());

        shadowOf(help).clickMenuItem(R.id.ar_online_action);
        assertWebsiteOpened(help);
    }

    /** Calibration's info button starts this screen (SettingsTest checks that start). */
    @Test
    public void touchHelpScrollsToTheSectionOfTheTappedHeading() {
        // Phone qualifiers, as in the layout test above.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi");
        AboutTouchPressureActivity about = Robolectric.buildActivity(AboutTouchPressureActivity.class).setup().visible().get();
        ScrollView scroll = (ScrollView) about.findViewById(R.id.help_touch_scroll_view);
        about.findViewById(R.id.help_touch_header_2).performClick();
        AppStart.idleUntil(() -> true, 1000);
        // computeScroll moves the scroll started by the heading's click forward, so getScrollY
        // reads where it lands.
        scroll.computeScroll();
        // the scroll goes to the section's top, or as far as the page lets it
        int end = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        assertEquals(Math.min(end, about.findViewById(R.id.help_touch_view_2).getTop()), scroll.getScrollY());
    }

    @Test
    public void creditsScreenShowsTheCreditsAndGoesBackWithTheUpButton() {
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().visible().get();
        // The screen's title is the credits string.
        assertEquals(credits.getString(R.string.credits), credits.getTitle().toString());
        assertTrue(credits.findViewById(R.id.version).isShown());
        // android.R.id.home is the action bar's up button, and pressing it finishes the screen.
        shadowOf(credits).clickMenuItem(android.R.id.home);
        assertTrue(credits.isFinishing());
    }
}
