/*
 * Checks DownloadListFragment against real files in the Download folder of external storage. The
 * class does not extend AppTest, so it has no StandInServer and no main-thread network rule, but
 * it uses AppTest.waitUntil because the list appears only after the screen's scan, which the test
 * lets finish by idling the main looper. The first test covers listing, opening, deleting and
 * refreshing; the second covers the empty folder and the back button.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.dorvoza.photo.video.allvideodownloader.R;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Fragment.DownloadListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final File downloads = new File(Environment.getExternalStorageDirectory(), "Download");

    @Test
    public void listsTheVideosOpensOneAndDeletesOne() throws Exception {
        downloads.mkdirs();
        // notes.txt is there to show that only the two .mp4 files become rows.
        for (String name : new String[]{"a.mp4", "b.mp4", "notes.txt"}) {
            new File(downloads, name).createNewFile();
        }
        DownloadListFragment screen = Robolectric.buildActivity(DownloadListFragment.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list);
        waitForRows(list, 2);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), names(list));

        // getView with no recycled view builds a fresh row, and its listeners work even though the
        // row is not attached to the list.
        View first = list.getAdapter().getView(0, null, list);
        String firstName = ((TextView) first.findViewById(R.id.title)).getText().toString();
        first.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected Uri uses the name read from the row, so the check holds whichever file the
        // screen lists first.
        assertEquals(Uri.fromFile(new File(downloads, firstName)), view.getData());
        assertEquals("video/mp4", view.getType());

        first.findViewById(R.id.delete).performClick();
        assertFalse(new File(downloads, firstName).exists());
        // One row is left once the owner has dropped the deleted entry.
        waitForRows(list, 1);

        new File(downloads, "c.mp4").createNewFile();
        // Refresh rescans the folder, so the file created after the first scan becomes the second
        // row.
        screen.findViewById(R.id.refreshButton).performClick();
        waitForRows(list, 2);
    }

    @Test
    public void anEmptyFolderShowsNoListAndBackCloses() throws Exception {
        DownloadListFragment screen = Robolectric.buildActivity(DownloadListFragment.class).setup().get();
        final View loading = screen.findViewById(R.id.loadingPanel);
        AppTest.waitUntil("the scan", new Callable<Boolean>() {
            public Boolean call() {
                // The loading panel disappearing is the sign that the scan has ended.
                return loading.getVisibility() == View.GONE;
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.list).getVisibility());
        assertTrue(screen.findViewById(R.id.novideoimage).isShown());

        screen.findViewById(R.id.ivBack).performClick();
        assertTrue(screen.isFinishing());
    }

    private static void waitForRows(final ListView list, final int rows) throws Exception {
        AppTest.waitUntil(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        // Sorting makes the comparison independent of the order in which the screen lists the
        // files.
        Collections.sort(names);
        return names;
    }
}
