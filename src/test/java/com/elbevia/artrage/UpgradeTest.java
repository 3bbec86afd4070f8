/*
 * Checks every path to the store: the Buy button on the upgrade help tab, the painting screen's
 * Buy button, and the negative button of the open-painting dialog that SplashActivity shows. With
 * unsaved work, both Buy paths first show a choice list, where item 0 saves before the store opens
 * and item 1 leaves the work unsaved. paintStroke creates that state by drawing until engine flag
 * 5 is set. assertStoreOpened waits for a VIEW intent to the store address and for the painting
 * screen to be finishing, and analyticsLogged searches the Analytics log tag for a content type.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Buying the full version: the store link from the upgrade page, the painting screen's Buy button and the open-painting dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The address every store intent must carry.
     */
    static final Uri STORE = Uri.parse("http://market.android.com/details?id=com.elbevia.artrage.playstore");

    /** Paints a short stroke, so the painting has unsaved work. */
    static void paintStroke(MainView view) {
        View canvas = view.findViewById(R.id.canvasImageContainer);
        long t = SystemClock.uptimeMillis();
        int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 80, y, 0));
        // Waits until the stroke has finished and flag 5 is set; the save tests expect that flag
        // cleared after saving.
        AppStart.idleUntil(() -> view.currentAction == 0 && view.mActivityCallback.getBackboneDataFlag(5, false), 5000);
    }

    /** The upgrade page as the painting screen's Upgrade item opens it. */
    static HelpUpgradeActivity upgradePage(MainActivity main) throws Exception {
        HelpActivityTabs tabs = HelpScreensTest.openHelpFromMenu(main, R.id.ic_upgrade_info, true);
        return (HelpUpgradeActivity) HelpScreensTest.openTab(tabs, "upgrade");
    }

    static void tapBuy(HelpUpgradeActivity page) {
        ViewGroup layout = (ViewGroup) page.findViewById(R.id.help_upgrade_layout);
        // Buy is taken to be the last child of the upgrade layout.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
    }

    /** Waits for the store to be opened from the painting screen, which then closes. */
    static void assertStoreOpened(MainActivity main) {
        // Waits up to 10 s for any started activity before reading it, so a save that runs first
        // has time to finish.
        AppStart.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getData());
        assertTrue(main.isFinishing());
    }

    static boolean analyticsLogged(String contentType) {
        // Matches content_type= followed by the exact name and a comma, so PURCHASE does not also
        // match PURCHASE PRESSED.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("content_type=" + contentType + ","));
    }

    @Test
    public void upgradePageBuyOpensTheStore() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        tapBuy(upgradePage(main));
        assertStoreOpened(main);
        assertTrue(analyticsLogged("PURCHASE FROM HELP"));
    }

    @Test
    public void upgradePageSavesUnsavedWorkBeforeTheStore() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        paintStroke(main.mainView);
        tapBuy(upgradePage(main));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 saves first; afterwards the dirty flag is clear and a file named currentName
        // exists in saveDir.
        shadowOf(ask).clickOnItem(0);
        assertStoreOpened(main);
        assertFalse(main.mainView.mActivityCallback.getBackboneDataFlag(5, false));
        assertTrue(new File(ArtRageUtil.saveDir, ArtRageUtil.currentName).exists());
    }

    @Test
    public void buyButtonOpensTheStore() {
        MainActivity main = AppStart.paintingScreen(null);
        // Takes any activity started at launch off the queue, so assertStoreOpened reads only the
        // store intent.
        shadowOf(main).getNextStartedActivity();
        assertTrue(main.findViewById(R.id.buy_artrage_button).isShown());
        main.findViewById(R.id.buy_artrage_button).performClick();
        assertStoreOpened(main);
        assertTrue(analyticsLogged("PURCHASE PRESSED"));
        // This button logs both PURCHASE PRESSED and PURCHASE.
        assertTrue(analyticsLogged("PURCHASE"));
    }

    @Test
    public void buyButtonWithUnsavedWorkSavesItBeforeTheStore() {
        MainActivity main = AppStart.paintingScreen(null);
        shadowOf(main).getNextStartedActivity();
        paintStroke(main.mainView);
        main.findViewById(R.id.buy_artrage_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertStoreOpened(main);
        assertFalse(main.mainView.mActivityCallback.getBackboneDataFlag(5, false));
        assertTrue(new File(ArtRageUtil.saveDir, ArtRageUtil.currentName).exists());
    }

    @Test
    public void buyWithoutSavingLeavesTheWorkUnsaved() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        paintStroke(main.mainView);
        tapBuy(upgradePage(main));
        // Item 1 goes to the store without saving, so flag 5 stays set.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertStoreOpened(main);
        assertTrue(main.mainView.mActivityCallback.getBackboneDataFlag(5, false));
    }

    @Test
    public void openPaintingDialogClosesOrOpensTheStore() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.open_painting), shadowOf(dialog).getTitle().toString());
        assertEquals(splash.getString(R.string.buy_message), shadowOf(dialog).getMessage().toString());
        // The positive button closes the splash without starting anything; the negative button, in
        // a second splash, opens the store.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        assertTrue(splash.isFinishing());
        assertEquals(STORE, shadowOf(splash).getNextStartedActivity().getData());
    }
}
