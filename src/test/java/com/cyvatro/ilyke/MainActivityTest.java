/*
 * Robolectric tests of MainActivity, IlykeParser and SettingsActivity against a local HTTP server,
 * StubSite, which the whole class uses as its HTTP proxy. Requests for the site's host are
 * therefore answered from files under stubs/site/www, and each path asked for is logged in
 * StubSite.requests. Before each test the log is cleared. After each test the AsyncTask serial
 * executor and the main looper are drained and the ImageLoader singleton is destroyed. waitFor
 * polls a condition while advancing the main looper, which is how background downloads get their
 * results posted to the UI. Most assertions check request paths or the adapter's list contents.
 */
package com.cyvatro.ilyke;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatro.ilyke.data.IlykeImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import site.StubSite;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @BeforeClass
    public static void startSite() throws Exception {
        // These system properties make plain-http URL connections go through the local server;
        // port 0 lets the system pick a free port, which is read back from the bound address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + StubSite.start(0).getAddress().getPort());
    }

    @Before
    public void clearRequests() throws InterruptedException {
        // Lets the photo loads that the last test left running reach the site first.
        Thread.sleep(300);
        // Cleared only after the pause, so late requests from the previous test don't count in
        // this test's checks.
        StubSite.requests.clear();
    }

    @After
    public void finishBackgroundWork() throws InterruptedException {
        // Two rounds: a page still loading queues its posts' walks.
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // A task on the serial executor runs only after every task queued ahead of it, so its
            // countdown marks the queue drained up to that point; the wait stops after ten
            // seconds, and its result is not checked.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        }
        // Runs the callbacks that the drained tasks posted to the main thread.
        shadowOf(getMainLooper()).idle();
        // Lets the next test's onCreate initialise a fresh ImageLoader instead of reusing this one
        // with its pending loads.
        ImageLoader.getInstance().destroy();
    }

    /** Idles the main looper until the condition holds, ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper's clock by 50 ms and sleeps 50 ms of real time so
        // background threads can progress; 200 rounds give about ten seconds before the final
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startShowsFirstPageWithPhotos() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(0).findViewById(R.id.itemPhotoView)).getDrawable() != null);
        // The first page of the local site holds three posts.
        assertEquals(3, list.getCount());
        TextView title = list.getChildAt(0).findViewById(R.id.itemTitle);
        TextView description = list.getChildAt(0).findViewById(R.id.itemDescription);
        assertEquals("Red gallery", title.getText().toString());
        assertEquals("Three red pages.", description.getText().toString());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 3);
        // Showing the first page must not fetch page 2 on its own; it is asked for only after
        // setSelection(2) moves to the last row.
        assertFalse(StubSite.requests.contains("/page/2"));
        list.setSelection(2);
        // A count of 4 means page 2 added one post after the three from page 1.
        waitFor(() -> list.getCount() == 4);
        // Yellow's last subpage links to a missing page: asked for once.
        waitFor(() -> StubSite.requests.contains("/gallery-4/3/"));
        // Gives a repeated request time to arrive, so the count of 1 below is meaningful.
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(StubSite.requests, "/gallery-4/3/"));
        assertEquals("Red gallery", ((IlykeImage) list.getItemAtPosition(0)).getTitle());
        assertEquals("Yellow gallery", ((IlykeImage) list.getItemAtPosition(3)).getTitle());
    }

    @Test
    public void aPageThatCannotBeHadLeavesTheListAndTheNextCanBeAskedFor() throws Exception {
        // create() only: onCreate builds the activity's own parser, and the parser under test is
        // built next on a path the local site has no files for.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        IlykeParser parser = new IlykeParser(activity, "http://www.ilyke.net/missing/", true);
        parser.setListAdapter(new IlykeImageAdapter(activity));
        // Constructing the parser with true is followed by a request for page 1, answered with
        // 404.
        waitFor(() -> StubSite.requests.contains("/missing/1"));
        // Delivers the failed page's result to the main thread before page 2 is asked for.
        shadowOf(getMainLooper()).idle();
        parser.downloadNextPage();
        waitFor(() -> StubSite.requests.contains("/missing/2"));
        // Both failed pages leave the adapter empty.
        assertEquals(0, parser.getListAdapter().getCount());
    }

    static List<String> urls(List<IlykeImage> images) {
        return images.stream().map(IlykeImage::getImageUrl).toList();
    }

    @Test
    public void tappingAPostShowsItsGalleryAndBackShowsTheListing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Waits until the third post's gallery is filled, so the first post's children are present
        // when it is tapped.
        waitFor(() -> list.getCount() == 3
                && !((IlykeImage) list.getItemAtPosition(2)).getChildImages().isEmpty());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(List.of("http://www.ilyke.net/img/g1a.png", "http://www.ilyke.net/img/g1b.png"),
                urls(((IlykeImageAdapter) list.getAdapter()).getImageList()));
        // With a gallery shown, moving to its last row must not ask the parser for page 2.
        list.setSelection(1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(500);
        assertFalse(StubSite.requests.contains("/page/2"));
        // The first Back restores the listing without finishing; the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Red gallery", ((IlykeImage) list.getItemAtPosition(0)).getTitle());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static List<IlykeImage> galleriesOfFirstPage() throws InterruptedException {
        // A new activity is created on each call, up to onCreate only, so each call loads the
        // first page and walks its galleries again.
        ListView list = Robolectric.buildActivity(MainActivity.class).create().get().findViewById(R.id.list);
        IlykeImageAdapter adapter = (IlykeImageAdapter) list.getAdapter();
        // The third post's gallery counts as the last one filled.
        waitFor(() -> adapter.getCount() == 3 && !adapter.getImageList().get(2).getChildImages().isEmpty());
        return adapter.getImageList();
    }

    @Test
    public void aSecondStartTakesTheGalleriesFromTheDiskCache() throws Exception {
        // A file where the cache folder goes: walked without the cache.
        File folder = IlykeParser.getDiskCacheDir(RuntimeEnvironment.getApplication(), "subPages");
        // Both steps must succeed: delete() removes a file or an empty folder, and createNewFile
        // then puts a plain file where the cache folder would be.
        assertTrue(folder.delete() && folder.createNewFile());
        galleriesOfFirstPage();
        // With the file removed, the next start can create the cache folder and write the
        // galleries into it.
        assertTrue(folder.delete());
        galleriesOfFirstPage();
        StubSite.requests.clear();
        // The third start must read the galleries from the disk cache: none of its requests may be
        // for a gallery page.
        List<IlykeImage> posts = galleriesOfFirstPage();
        for (String path : StubSite.requests) {
            assertFalse(path, path.startsWith("/gallery-"));
        }
        assertEquals(List.of("http://www.ilyke.net/img/g1a.png", "http://www.ilyke.net/img/g1b.png"),
                urls(posts.get(0).getChildImages()));
        assertEquals("http://www.ilyke.net/img/g2a.png", posts.get(1).getChildImages().get(0).getImageUrl());
    }

    @Test
    public void theSettingsItemOpensBothPreloadChoices() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The options menu exists only after the looper has run the activity's menu creation.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        // Takes the intent that onOptionsItemSelected passed to startActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(settings.findPreference("pref_preload_wifi") instanceof CheckBoxPreference);
        assertTrue(settings.findPreference("pref_preload_3g") instanceof CheckBoxPreference);
    }

    @Test
    public void listingPhotosArePreloadedOnlyWhereTheConnectedNetworkAllowsIt() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Robolectric's network is mobile data, connected; Wi-Fi is not connected.
        settings.edit().putBoolean("pref_preload_3g", false).commit();
        // Waiting for a third-gallery image gives preloading time to run; with preload off on
        // mobile, no listing photo under /img/p may have been asked for.
        galleriesOfFirstPage();
        waitFor(() -> StubSite.requests.contains("/img/g3a.png"));
        assertFalse(StubSite.requests.toString(), StubSite.requests.toString().contains("/img/p"));
        settings.edit().putBoolean("pref_preload_3g", true).putBoolean("pref_preload_wifi", false).commit();
        galleriesOfFirstPage();
        // With mobile preloading on, each of the three listing photos is requested.
        waitFor(() -> StubSite.requests.containsAll(List.of("/img/p1.png", "/img/p2.png", "/img/p3.png")));
        // No mobile radio: the listing still loads.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // galleriesOfFirstPage asserts through waitFor, so this fails if the listing and its
        // galleries don't load without network info for the mobile type.
        galleriesOfFirstPage();
    }
}
