/*
 * Resolves the app's launch intent from the package manager, builds that activity class under
 * Robolectric and prints a plain report. The report gives the application class, the title bar,
 * whether the error view shows, the page count and, for each page, its image size or its text. No
 * server is started and no system property is set here. settle is called before each read, so
 * queued main-thread work and downloads have had time to finish.
 */
package com.elnodor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbezo.newp2pcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens the app's launcher activity as the host does and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class GuideLauncher {

    @Test
    public void start() throws Exception {
        // The activity class name comes from the manifest's launch intent, so this follows
        // whichever activity the app declares rather than naming one.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The intent is passed on, so the activity sees the same action and categories as in a
        // real launch.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.image_view_pager);
        settle(activity, pager);
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("title: " + text(activity.findViewById(R.id.title_middle)));
        System.out.println("back button: " + button(activity.findViewById(R.id.btn_return)));
        System.out.println("right button: " + button(activity.findViewById(R.id.btn_finish)));
        System.out.println("net error shown: " + (activity.findViewById(R.id.iv_net_error).getVisibility() == View.VISIBLE));
        // With no adapter, as when only the error view came, the page loop is skipped and the
        // report gives 0 pages.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        System.out.println("pages: " + count + ", current page: " + pager.getCurrentItem());
        for (int i = 0; i < count; i++) {
            // Moving without animation makes the pager attach page i at once, and settle then
            // waits for it to leave the loading text.
            pager.setCurrentItem(i, false);
            settle(activity, pager);
            ViewGroup page = pager.findViewWithTag(i);
            // Child 1 is the ImageView and child 0 the TextView, so a page whose image has no
            // drawable is reported by its text instead.
            BitmapDrawable image = (BitmapDrawable) ((ImageView) page.getChildAt(1)).getDrawable();
            System.out.println("page " + i + ": " + (image != null
                    ? "image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight()
                    : "text \"" + text(page.getChildAt(0)) + "\""));
        }
    }

    /** Runs the main looper until the list has come and no page shown is loading, 20 s at most. */
    private static void settle(Activity activity, ViewPager pager) throws InterruptedException {
        String loading = activity.getString(R.string.direction_loading_img);
        // The sleep is the loop step and runs after each check. Once 20 seconds pass, the method
        // returns quietly and the caller prints whatever state then holds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            // The list counts as come when the pager has an adapter or the error view is showing,
            // the two outcomes of fetching it.
            boolean listed = pager.getAdapter() != null
                    || activity.findViewById(R.id.iv_net_error).getVisibility() == View.VISIBLE;
            boolean loaded = true;
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Every attached page's first child must be free of the loading text for the pages
                // to count as loaded.
                loaded &= !loading.equals(text(((ViewGroup) pager.getChildAt(i)).getChildAt(0)));
            }
            if (listed && loaded) {
                return;
            }
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String button(View view) {
        // Gives the quoted label followed by shown or hidden, for example "Back" shown.
        return "\"" + text(view) + "\" " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden");
    }
}
