/*
 * Drives MainActivity's search against StandInServer's answers, then Video_Play_Activity's quality
 * list, through the same UI calls a user makes. Searches and lookups fetch over the network, which
 * the AppTest rule forbids on the main thread, so every check of their results waits with
 * waitUntil. The tests cover the start screen's buttons, a search with thumbnails that ends in a
 * download request, Enter as the search key with an empty result, the handover of a second
 * search's results, a connection failure, and readableFileSize.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import mobi.dorvoza.photo.video.allvideodownloader.R;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.Home1Activity;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.MainActivity;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.Video_Play_Activity;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Fragment.DownloadListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    @Test
    public void startShowsTheSearchScreenAndItsButtonsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.tvSearch));
        // The storage permission is asked for as soon as the screen starts.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(R.id.btnMenu).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // second button's intent.
        assertEquals(Home1Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.lay_download).performClick();
        assertEquals(DownloadListFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchListsTheMatchesWithThumbnailsAndAQualityIsDownloaded() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView results = searchFor(activity, "sunset");
        final ListAdapter adapter = results.getAdapter();
        assertEquals(2, adapter.getCount());
        // Rows keep the order of the answer; each getView call with no recycled view binds a fresh
        // row for the check.
        assertEquals("Sunset over the bay", ((TextView) adapter.getView(0, null, results).findViewById(R.id.title)).getText().toString());
        assertEquals("Sunset city timelapse", ((TextView) adapter.getView(1, null, results).findViewById(R.id.title)).getText().toString());
        waitUntil("a thumbnail", new Callable<Boolean>() {
            public Boolean call() {
                // Each poll binds a fresh row, which shows whatever the adapter's cache holds, so
                // the drawable appears once the fetched thumbnail has been posted to the UI
                // thread.
                return ((ImageView) adapter.getView(1, null, results).findViewById(R.id.thumbnail)).getDrawable() != null;
            }
        });

        results.performItemClick(null, 0, 0);
        waitUntil("the quality screen", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent in place for getNextStartedActivity below; the intent
                // appears only after the tap's lookup has run off the main thread and posted back.
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && next.getComponent() != null;
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Video_Play_Activity.class.getName(), next.getComponent().getClassName());
        Video_Play_Activity play = Robolectric.buildActivity(Video_Play_Activity.class, next).setup().get();
        assertEquals("Sunset over the bay", ((TextView) play.findViewById(R.id.title)).getText().toString());
        ListView qualities = (ListView) play.findViewById(R.id.qualityList);
        assertEquals(2, qualities.getAdapter().getCount());
        // Each row joins quality_song and SizeArray as the quality, then "p  ", then the size.
        assertEquals("240p  1.2 MB", qualities.getAdapter().getItem(0));
        assertEquals("480p  3.5 MB", qualities.getAdapter().getItem(1));

        qualities.performItemClick(null, 1, 1);
        ShadowDownloadManager.ShadowRequest request = lastDownload(play);
        assertEquals("http://video.example/files/1001/480.mp4", request.getUri().toString());
        assertEquals("Sunset over the bay", request.getTitle().toString());
        // This name comes from Video_Play_Activity: the title's spaces become underscores and _480
        // is added for the tapped quality.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Sunset_over_the_bay_480.mp4"));
    }

    @Test
    public void enterSearchesAndNoMatchGivesAnEmptyList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText input = (EditText) activity.findViewById(R.id.tvSearch);
        input.setText("zebra");
        // Only a key-down is sent, and Enter alone must start the search, as the search button
        // does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        final ListView results = (ListView) activity.findViewById(R.id.list1);
        waitUntil("the results", new Callable<Boolean>() {
            public Boolean call() {
                // The test waits for the adapter rather than a row count, because a search with no
                // match still sets an adapter, one with no rows.
                return results.getAdapter() != null;
            }
        });
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void aNewSearchLeavesTheShownResultsWholeAndAResultOpenedOfflineGivesTheConnectionError() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView results = searchFor(activity, "sunset");
        final ListAdapter shown = results.getAdapter();

        // The next answer is read on a worker thread: the shown list must not change under the UI before it is handed over.
        ((EditText) activity.findViewById(R.id.tvSearch)).setText("mountain");
        activity.findViewById(R.id.iv_search).performClick();
        // Sleeps without idling the main looper, so nothing the search thread posts can run yet;
        // Song_image holding the one new result shows the answer has been read. If the deadline
        // passes, the asserts still run.
        for (long deadline = System.currentTimeMillis() + 20000; MainActivity.Song_image.size() != 1 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        // The adapter on screen must still show the old two results, untouched by the lists being
        // refilled.
        assertEquals(2, shown.getCount());
        assertEquals("Sunset city timelapse", ((TextView) shown.getView(1, null, results).findViewById(R.id.title)).getText().toString());
        waitUntil("the new results", new Callable<Boolean>() {
            public Boolean call() {
                // Idling the looper lets the handover run, which puts in a new adapter.
                return results.getAdapter() != shown;
            }
        });
        // LazyAdapter's getItem returns the title.
        assertEquals("Mountain bike trail", results.getAdapter().getItem(0));

        try (ServerSocket closed = new ServerSocket(0)) {
            // Nothing listens on the port of a socket that was just closed, so a request through
            // the configured HTTP proxy fails to connect, as it would offline.
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Earlier intents are cleared so the null check below sees only the outcome of this tap.
        shadowOf(activity).clearNextStartedActivities();
        results.performItemClick(null, 0, 0);
        waitUntil("the answer", new Callable<Boolean>() {
            public Boolean call() {
                // The wait stops on either outcome, a toast or a started screen, so the asserts
                // can tell which one happened.
                return ShadowToast.getTextOfLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertEquals("Internet Connection Break Please try Again!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Types the words, taps search and waits for the results list to get its adapter. */
    private static ListView searchFor(MainActivity activity, String words) throws Exception {
        ((EditText) activity.findViewById(R.id.tvSearch)).setText(words);
        activity.findViewById(R.id.iv_search).performClick();
        final ListView results = (ListView) activity.findViewById(R.id.list1);
        waitUntil("the results", new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter() != null;
            }
        });
        return results;
    }

    @Test
    public void readableFileSizeUsesTheLargestUnitBelowTheSize() {
        // Units step by 1024 and numbers use grouping: 1023 stays in bytes as "1,023 B", 1572864
        // is 1.5 × 1048576 and gives "1.5 MB", and 2147483648 is 2 × 1024³ and gives "2 GB"; zero
        // gives a bare "0".
        assertEquals("0", MainActivity.readableFileSize(0));
        assertEquals("1,023 B", MainActivity.readableFileSize(1023));
        assertEquals("1 kB", MainActivity.readableFileSize(1024));
        assertEquals("1.5 MB", MainActivity.readableFileSize(1572864));
        assertEquals("2 GB", MainActivity.readableFileSize(2147483648L));
    }
}
