package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;
import com.obbenia.api.sdk.internal.auth.LoginDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shared-art screens against the stand-in server (stubs/server), which lists the two images of
 * its data folder: "Red Square" by Ada Lane (48 x 32) and "Blue Circle" by Ben Hart (32 x 48).
 */
@RunWith(RobolectricTestRunner.class)
public class PenUpGalleryTest {

    /**
     * One server process is shared by every test in the class.
     */
    private static Process server;
    private static String serverAddress;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the sharing server as a single-source Java program with the launcher of the JDK
        // running the tests; stderr is merged, so its first output line is read whichever stream
        // it is written to.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/SharingServer.java", "0", "stubs/server/data").redirectErrorStream(true).start();
        // Blocks until the server prints a line; if the process exits first, line is null and the
        // next line throws.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        serverAddress = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopServer() {
        // Clearing the property keeps later test classes from sending the SDK to a stopped server.
        server.destroy();
        System.clearProperty("sdk.server");
    }

    @Before
    public void pointTheSdkAtTheServer() {
        // Set before every test, because two tests point the property at other servers.
        System.setProperty("sdk.server", serverAddress);
        // An installed app is signed; the SDK sends the certificate's hash with each request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[] {new Signature("0102")};
    }

    @Test
    public void galleryMenuItemOpensTheList() {
        AppStart.paintingScreen(null);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The gallery's menu item should start the shared-art list screen.
        shadowOf(gallery).clickMenuItem(R.id.action_penup_gallery);
        assertEquals(PenUpListActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gridShowsTheServersArtworksWithTheirImages() throws Exception {
        PenUpListActivity list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
        signIn(list, "allow");
        // The list is a static field filled in the background; the wait below polls it, not the
        // grid.
        GridView grid = waitForGrid(list);

        assertEquals(2, grid.getAdapter().getCount());
        assertArtwork(grid, 0, "Red Square", 48, 32, 0xFFC62828);
        assertArtwork(grid, 1, "Blue Circle", 32, 48, 0xFF1565C0);
        // A list that loaded stays open; the failure cases below finish the activity instead.
        assertFalse(list.isFinishing());
    }

    @Test
    public void tapOpensTheFullScreenPagerOnThatArtwork() throws Exception {
        PenUpListActivity list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
        signIn(list, "allow");
        GridView grid = waitForGrid(list);
        // Clicks the second cell, position 1 with id 1, so the pager should open on that same
        // index.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        Intent intent = shadowOf(list).getNextStartedActivity();
        FullScreenPenupActivity pager = Robolectric.buildActivity(FullScreenPenupActivity.class, intent).setup().get();
        assertEquals(1, ((MyViewPager) pager.findViewById(R.id.penup_pager)).getCurrentItem());
        // The pager's title joins the artwork's title and its author's name with "by".
        assertEquals("Blue Circle by Ben Hart", pager.getActionBar().getTitle());
    }

    @Test
    public void refusedSignInShowsTheMessage() throws Exception {
        PenUpListActivity list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
        signIn(list, "refuse");
        // Refusing sign-in finishes the list and shows the retrieval error as a toast.
        assertTrue(list.isFinishing());
        assertEquals(list.getString(R.string.could_not_retrieve_penup_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsTheMessage() throws Exception {
        PenUpListActivity list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
        signIn(list, "allow");
        // The list is asked for once sign-in's success runs; by then the server is gone.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("sdk.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        AppStart.idleUntil(list::isFinishing, 10000);
        assertEquals(list.getString(R.string.could_not_retrieve_penup_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerWithoutABodyShowsTheMessage() throws Exception {
        PenUpListActivity list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
        signIn(list, "allow");
        // The list is asked of a server that answers "204 No Content", with no body.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 tells the HttpServer to send no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        try {
            System.setProperty("sdk.server", "http://127.0.0.1:" + empty.getAddress().getPort());
            AppStart.idleUntil(list::isFinishing, 10000);
            assertEquals(list.getString(R.string.could_not_retrieve_penup_gallery), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally, so the server goes away even when an assertion fails.
            empty.stop(0);
        }
    }

    @Test
    public void redirectWithAnotherStateIsRefused() {
        PenUpListActivity list = Robolectric.buildActivity(PenUpListActivity.class).setup().get();
        WebView webView = openSignIn(list);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "sdkapp://success#access_token=t&state=not-the-one-sent");
        assertTrue(list.isFinishing());
        assertNull(PenUpListActivity.penUpSession.getAccessToken());
    }

    /**
     * A sign-in dialog of the list's session, with its WebView past the blank page that starts the
     * sign-in page's load (the host has no web engine: the test plays its part).
     */
    private WebView openSignIn(PenUpListActivity list) {
        LoginDialog dialog = new LoginDialog(PenUpListActivity.penUpSession, list);
        dialog.startLogin();
        // The dialog's WebView is read as the first child of its content frame.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Reporting the blank page as finished is what moves the dialog on to load the sign-in
        // page, whose address the helpers read next.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        return webView;
    }

    /** Answers the server's sign-in page and hands the dialog the address it is sent on to. */
    private void signIn(PenUpListActivity list, String answer) throws Exception {
        WebView webView = openSignIn(list);
        ShadowWebView web = shadowOf(webView);
        // The last loaded URL already has a query, so the answer is appended with "&"; "allow" or
        // "refuse" picks the server's reply.
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl() + "&answer=" + answer).openConnection();
        // Redirects are not followed, so the Location header stays readable and the test, not the
        // connection, takes the next step.
        page.setInstanceFollowRedirects(false);
        // Hands the redirect address to the dialog as if the WebView were about to load it; with
        // no redirect, Location is null.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
    }

    private GridView waitForGrid(PenUpListActivity list) {
        // Waits up to 10 seconds for both artworks and their previews, which arrive after the list
        // itself.
        AppStart.idleUntil(() -> PenUpListActivity.artworks.size() == 2
                && PenUpListActivity.artworks.get(0).getPreview() != null
                && PenUpListActivity.artworks.get(1).getPreview() != null, 10000);
        return (GridView) list.findViewById(R.id.penup_gallery_grid);
    }

    /**
     * Checks one grid cell against the static artworks: title text, background bitmap, preview
     * size and centre pixel.
     */
    private static void assertArtwork(GridView grid, int position, String title, int width, int height, int centreColour) {
        View cell = grid.getAdapter().getView(position, null, grid);
        assertEquals(title, ((TextView) cell.findViewById(R.id.name)).getText().toString());
        PresetPreview artwork = PenUpListActivity.artworks.get(position);
        // assertSame requires the cell's background to be the artwork's own preview bitmap, not a
        // copy.
        assertSame(artwork.getPreview(), ((BitmapDrawable) cell.findViewById(R.id.preview).getBackground()).getBitmap());
        assertEquals(width, artwork.getPreview().getWidth());
        assertEquals(height, artwork.getPreview().getHeight());
        // With integer division, a 48 x 32 preview is sampled at pixel (24, 16).
        assertEquals(centreColour, artwork.getPreview().getPixel(width / 2, height / 2));
    }
}
