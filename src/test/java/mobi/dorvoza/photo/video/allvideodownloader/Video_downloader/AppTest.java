package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.StandInServer;

/** What the app's tests share: the stand-in server, waiting for the app's worker threads, and the downloads asked for. */
public abstract class AppTest {
    @Before
    public void startStandInServer() throws Exception {
        StandInServer.start();
    }

    /** Runs the main looper, where the app's worker threads post their results, until the condition holds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the newest dialog to be one that holds the view. */
    static Dialog waitForDialogWith(final int viewId) throws Exception {
        waitUntil("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The newest request that the activity handed to DownloadManager, or null. */
    static ShadowDownloadManager.ShadowRequest lastDownload(Context activity) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        int count = manager.getRequestCount();
        return count == 0 ? null : shadowOf(manager.getRequest(count - 1));
    }
}
