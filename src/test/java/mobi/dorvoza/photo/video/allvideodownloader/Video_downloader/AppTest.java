/*
 * Base for Robolectric tests that talk to StandInServer, which is started before each test. Each
 * test also gets a default ProxySelector that throws NetworkOnMainThreadException when a
 * connection is opened from the main looper's thread, and the previous selector is put back
 * afterwards. waitUntil lets work from the app's threads reach the UI, and waitForDialogWith and
 * lastDownload read what the app showed or asked DownloadManager for.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.StandInServer;

/** What the app's tests share: the stand-in server, Android's rule against network calls on the main thread, waiting for the app's worker threads, and the downloads asked for. */
public abstract class AppTest {
    private ProxySelector systemProxies;

    @Before
    public void startStandInServer() throws Exception {
        StandInServer.start();
        // Android refuses network calls on the main thread; the JVM doesn't, so the tests do it here.
        systemProxies = ProxySelector.getDefault();
        // URL connections ask the default ProxySelector about every address they open, so this
        // selector sees each request and can check its thread.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread()) {
                    throw new NetworkOnMainThreadException();
                }
                // Off the main thread the saved selector decides, so proxy settings still apply.
                return systemProxies.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                systemProxies.connectFailed(uri, address, e);
            }
        });
    }

    @After
    public void restoreProxies() {
        ProxySelector.setDefault(systemProxies);
    }

    /** Runs the main looper, where the app's worker threads post their results, until the condition holds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs what worker threads posted with runOnUiThread; without this the condition would
            // never see their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws, so the loop ends here after about 20 seconds.
                fail("timed out waiting for " + what);
            }
            // Polls every 20 ms, which gives the app's threads time between checks.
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
        // Requests are numbered in the order they were made, so count - 1 is the newest.
        return count == 0 ? null : shadowOf(manager.getRequest(count - 1));
    }
}
