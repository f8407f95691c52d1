/*
 * Drives DirectionActivity under Robolectric against a local ManualServer that serves three page
 * images copied into a temporary folder. Before each test the images are copied and the server is
 * started on a free port, whose address is published as the system property manual.server; after
 * each test the server is stopped. Tests open the activity, let background downloads and
 * main-thread posts run through waitFor, and read the screen through helpers. Those helpers find a
 * page by its position tag and read its text (child 0) and image (child 1). The expected widths
 * 320, 300 and 280 belong to page1, page2 and page3.
 */
package com.elnodor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbezo.newp2pcam.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import manual.ManualServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DirectionActivityTest {
    @Rule
    public TemporaryFolder pages = new TemporaryFolder();
    private ManualServer server;

    @Before
    public void startServer() throws Exception {
        for (String name : new String[] {"page1.png", "page2.png", "page3.png"}) {
            Files.copy(Paths.get("stubs/pages", name), page(name));
        }
        // Port 0 lets the system pick a free port, which getPort then reads back.
        server = new ManualServer(0, pages.getRoot());
        System.setProperty("manual.server", "127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void appStartsWithCrashReporting() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CamHighApplication);
        // Fails unless the app has registered this exact app ID with CrashReport.
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
    }

    @Test
    public void screenOpensWithTitleAndButtons() {
        DirectionActivity activity = open().get();
        assertEquals(activity.getString(R.string.operating_guide), text(activity, R.id.title_middle));
        assertEquals(activity.getString(R.string.return_btn), text(activity, R.id.btn_return));
        // The right button of the title bar is expected to carry the refresh label.
        assertEquals(activity.getString(R.string.direction_download_img_refresh), text(activity, R.id.btn_finish));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_return).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_finish).getVisibility());
    }

    @Test
    public void backClosesTheScreen() {
        DirectionActivity activity = open().get();
        activity.findViewById(R.id.btn_return).performClick();
        // The back button's index, 0, must lead the activity to finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesAreFetchedSavedAndShown() throws Exception {
        DirectionActivity activity = open().get();
        // Page 0 counts as shown once page1, 320 pixels wide, has arrived; by then the list must
        // hold three URLs and be saved under imagejson.
        waitFor(() -> imageWidth(activity, 0) == 320);
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_net_error).getVisibility());
        assertTrue(saved("imagejson").contains("/page1.png"));
        // Page 1 is next to the current page, so it must load too without moving the pager; page2
        // is 300 wide.
        waitFor(() -> imageWidth(activity, 1) == 300);
    }

    @Test
    public void pageSeenBeforeComesFromCacheWithoutRequest() throws Exception {
        ActivityController<DirectionActivity> first = open();
        waitFor(() -> imageWidth(first.get(), 0) == 320);
        first.pause().stop().destroy();
        // After the first run has cached page1, its served file is replaced by page3 (280 wide).
        // Still seeing 320 proves the image came from the cache, and the empty text shows no
        // loading message was left.
        Files.copy(page("page3.png"), page("page1.png"), StandardCopyOption.REPLACE_EXISTING);
        DirectionActivity activity = open().get();
        waitFor(() -> pager(activity).getAdapter() != null);
        assertEquals(320, imageWidth(activity, 0));
        assertEquals("", pageText(activity, 0));
    }

    @Test
    public void badAnswerGivesNoListAndSavesNothing() {
        // Only parseJson is checked here. With the server down, neither a non-JSON body nor an
        // empty pageList may give URLs, and no list file may be written.
        server.stop();
        DirectionActivity activity = open().get();
        assertTrue(activity.parseJson("<html>not json</html>").isEmpty());
        assertTrue(activity.parseJson("{\"data\":{\"pageList\":[]}}").isEmpty());
        assertFalse(new File(activity.getFilesDir(), "imagejson").exists());
    }

    @Test
    public void offlineWithNothingSavedShowsNetError() {
        server.stop();
        DirectionActivity activity = open().get();
        // With no server and no saved list, the error image must appear and the pager must get no
        // adapter.
        waitFor(() -> activity.findViewById(R.id.iv_net_error).getVisibility() == View.VISIBLE);
        assertNull(pager(activity).getAdapter());
    }

    @Test
    public void offlineUsesSavedListAndShowsLoadingThenFailed() throws Exception {
        server.stop();
        // This socket listens but never accepts, so a connection waits in its backlog with no
        // answer and the page keeps its loading text.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/page1.png";
            // Writes a saved list by hand in the same shape as the server's answer, so the
            // activity has one page even though it is offline.
            Files.write(RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("imagejson"),
                    ("{\"data\":{\"pageList\":[\"" + url + "\"]}}").getBytes(StandardCharsets.UTF_8));
            DirectionActivity activity = open().get();
            waitFor(() -> pager(activity).getChildCount() == 1);
            assertEquals(View.GONE, activity.findViewById(R.id.iv_net_error).getVisibility());
            assertEquals(activity.getString(R.string.direction_loading_img), pageText(activity, 0));
            // Closing the socket ends the waiting connection; failing that, the 10 second read
            // timeout does. Either way it happens within waitFor's 15 seconds, and the page must
            // then show the failure text with no image.
            silent.close();
            waitFor(() -> activity.getString(R.string.direction_download_img_fail).equals(pageText(activity, 0)));
            assertEquals(-1, imageWidth(activity, 0));
        }
    }

    @Test
    public void refreshDownloadsCurrentPageAgain() throws Exception {
        DirectionActivity activity = open().get();
        waitFor(() -> imageWidth(activity, 0) == 320);
        // Refresh must fetch page 0 again over the network, past the cache that still holds the
        // 320 wide image, so the new 280 wide file shows.
        Files.copy(page("page3.png"), page("page1.png"), StandardCopyOption.REPLACE_EXISTING);
        activity.findViewById(R.id.btn_finish).performClick();
        waitFor(() -> imageWidth(activity, 0) == 280);
    }

    @Test
    public void refreshWithNoListFetchesListAgain() throws Exception {
        // With the folder empty, the server answers with an empty list, so the activity starts on
        // the error view.
        for (String name : new String[] {"page1.png", "page2.png", "page3.png"}) {
            Files.delete(page(name));
        }
        DirectionActivity activity = open().get();
        waitFor(() -> activity.findViewById(R.id.iv_net_error).getVisibility() == View.VISIBLE);
        // With one image back, refresh must fetch the list again and build a one-page adapter.
        Files.copy(Paths.get("stubs/pages/page1.png"), page("page1.png"));
        activity.findViewById(R.id.btn_finish).performClick();
        waitFor(() -> pager(activity).getAdapter() != null);
        assertEquals(1, pager(activity).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_net_error).getVisibility());
    }

    @Test
    public void pageIsRememberedForListOfSameSize() throws Exception {
        ActivityController<DirectionActivity> first = open();
        waitFor(() -> pager(first.get()).getAdapter() != null);
        // Position 2 of 3 must survive a restart while the list still has three pages. Adding
        // page4 makes four pages, and the pager must then start at 0.
        pager(first.get()).setCurrentItem(2, false);
        first.pause().stop().destroy();
        ActivityController<DirectionActivity> second = open();
        waitFor(() -> pager(second.get()).getAdapter() != null);
        assertEquals(2, pager(second.get()).getCurrentItem());
        second.pause().stop().destroy();
        Files.copy(page("page1.png"), page("page4.png"));
        DirectionActivity third = open().get();
        waitFor(() -> pager(third).getAdapter() != null);
        assertEquals(0, pager(third).getCurrentItem());
    }

    private static ActivityController<DirectionActivity> open() {
        // setup runs create, start and resume and makes the activity visible, so its views exist
        // when the test reads them.
        return Robolectric.buildActivity(DirectionActivity.class).setup();
    }

    private Path page(String name) {
        return pages.getRoot().toPath().resolve(name);
    }

    private static String saved(String name) throws Exception {
        return new String(Files.readAllBytes(
                RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(name)), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds, 15 s at most. */
    private static void waitFor(BooleanSupplier condition) {
        // idle runs only tasks already queued on the main looper. The sleep gives download threads
        // time to post more, and the assert fails the test once 15 seconds have passed.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static ViewPager pager(DirectionActivity activity) {
        return activity.findViewById(R.id.image_view_pager);
    }

    private static String text(DirectionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String pageText(DirectionActivity activity, int index) {
        // Pages are found by a tag equal to their position, so only pages the pager has attached
        // are found; any other page gives null.
        ViewGroup page = pager(activity).findViewWithTag(index);
        return page == null ? null : ((TextView) page.getChildAt(0)).getText().toString();
    }

    private static int imageWidth(DirectionActivity activity, int index) {
        ViewGroup page = pager(activity).findViewWithTag(index);
        BitmapDrawable image = page == null ? null : (BitmapDrawable) ((ImageView) page.getChildAt(1)).getDrawable();
        // -1 means the page is not attached or its ImageView has no drawable yet.
        return image == null ? -1 : image.getBitmap().getWidth();
    }
}
