/*
 * Checks Home1Activity's grid of sites and the browsers it opens: InstaActivity, its Dailymotion,
 * Vimeo and Tune PK subclasses, and FBdata. Each browser shows its site's start page in webView1
 * and answers the fab button in one of three ways, which the helpers check: a tutorial dialog on
 * the start page, a dialog with title, size and download button on a video page, or a toast on a
 * page without a video. Robolectric's WebView fetches nothing, so the tests move a browser with
 * loadUrl and call the WebViewClient themselves where page callbacks matter.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import mobi.dorvoza.photo.video.allvideodownloader.R;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.DaillyActivity;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.FBdata;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.Home1Activity;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.InstaActivity;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.TuneActivity;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.VimActivity;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Fragment.DownloadListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteBrowsersTest extends AppTest {

    @Test
    public void gridShowsSixSitesAndEachCellOpensItsScreen() {
        Home1Activity home = Robolectric.buildActivity(Home1Activity.class).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.grid);
        String[] labels = {"Instagram", "Facebook", "Dailymotion", "Vimeo", "Tune PK", "Download"};
        Class<?>[] screens = {InstaActivity.class, FBdata.class, DaillyActivity.class, VimActivity.class,
                TuneActivity.class, DownloadListFragment.class};
        assertEquals(6, grid.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            TextView label = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.gridrtext1);
            assertEquals(labels[i], label.getText().toString());
            grid.performItemClick(null, i, 0);
            // getNextStartedActivity consumes the intent, so each pass sees only the screen its
            // own cell opened.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void instagramPostGivesItsVideoNamedByTitleElsewhereTheTutorialAndBackWalksTheHistory() throws Exception {
        InstaActivity insta = Robolectric.buildActivity(InstaActivity.class).setup().get();
        assertPageLoadLeavesNoSpinner(insta);
        assertTutorial(insta, "http://www.instagram.com/", R.drawable.instatut);

        Dialog dialog = openVideoDialog(insta, "http://www.instagram.com/p/1001/");
        // The title comes from the post's data; the size is shown with MB and no space.
        assertEquals("Sunset over the bay", ((TextView) dialog.findViewById(R.id.instatitle)).getText().toString());
        assertEquals("3.5MB", ((TextView) dialog.findViewById(R.id.instasize)).getText().toString());
        ShadowDownloadManager.ShadowRequest request = download(insta, dialog);
        assertEquals("http://video.example/files/1001/480.mp4", request.getUri().toString());
        // The file is named by the title alone, with spaces as underscores, unlike
        // Video_Play_Activity, which adds the quality.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Sunset_over_the_bay.mp4"));
        // This runs after a video was found, so it also shows that the earlier video is not
        // offered again.
        assertNoVideoOn(insta, "http://www.instagram.com/p/9999/");

        // Robolectric's WebView keeps no history of its own: the test says when there is some.
        WebView webView = (WebView) insta.findViewById(R.id.webView1);
        shadowOf(webView).setCanGoBack(true);
        insta.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With history, back goes one page back and leaves the activity open; without history,
        // back finishes the activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(insta.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        insta.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(insta.isFinishing());
    }

    @Test
    public void facebookStoryGivesItsVideoNamedByStoryElsewhereTheTutorial() throws Exception {
        FBdata facebook = Robolectric.buildActivity(FBdata.class).setup().get();
        assertPageLoadLeavesNoSpinner(facebook);
        assertTutorial(facebook, "http://m.facebook.com/", R.drawable.fbtut);

        Dialog dialog = openVideoDialog(facebook, "http://m.facebook.com/story.php?story_fbid=1002&id=7");
        // This story's dialog shows the title Facebook Video and its size as 7MB.
        assertEquals("Facebook Video", ((TextView) dialog.findViewById(R.id.instatitle)).getText().toString());
        assertEquals("7MB", ((TextView) dialog.findViewById(R.id.instasize)).getText().toString());
        ShadowDownloadManager.ShadowRequest request = download(facebook, dialog);
        assertEquals("http://video.example/files/1002/720.mp4", request.getUri().toString());
        // The file name comes from story_fbid in the page address: story_fbid=1002 gives 1002.mp4.
        assertTrue(request.getDestination().getPath().endsWith("/Download/1002.mp4"));
        assertNoVideoOn(facebook, "http://m.facebook.com/story.php?story_fbid=9999&id=7");
    }

    @Test
    public void dailymotionVimeoAndTuneGiveTheVideoOfAVideoPageAndTheTutorialOnTheirStartPage() throws Exception {
        Class<?>[] browsers = {DaillyActivity.class, VimActivity.class, TuneActivity.class};
        String[] startPages = {"http://www.dailymotion.com/", "http://vimeo.com/", "http://tune.pk/"};
        String[] videoPages = {"http://www.dailymotion.com/video/1003", "http://vimeo.com/1002", "http://tune.pk/video/1001"};
        String[] files = {"1003/480.mp4", "1002/720.mp4", "1001/480.mp4"};
        for (int i = 0; i < browsers.length; i++) {
            Activity browser = Robolectric.buildActivity(browsers[i].asSubclass(Activity.class)).setup().get();
            // All three browsers use InstaActivity's tutorial image.
            assertTutorial(browser, startPages[i], R.drawable.instatut);
            Dialog dialog = openVideoDialog(browser, videoPages[i]);
            assertEquals("http://video.example/files/" + files[i], download(browser, dialog).getUri().toString());
        }
    }

    /** A real WebView starts and finishes the page that onCreate loads; no loading spinner may stay after it. */
    private static void assertPageLoadLeavesNoSpinner(Activity browser) {
        WebView webView = (WebView) browser.findViewById(R.id.webView1);
        // Robolectric's WebView does not run the client's page callbacks, so the test calls them
        // with the loaded URL, as a real WebView would.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
        // Any dialog shown when the page started, such as a spinner, must be closed once the page
        // has finished.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** On a page that holds no video, after one that did, the download button gives the error and offers nothing. */
    private static void assertNoVideoOn(Activity browser, String page) throws Exception {
        // The count is taken beforehand so a toast from this tap can be told apart from earlier
        // ones.
        final int toasts = ShadowToast.shownToastCount();
        ((WebView) browser.findViewById(R.id.webView1)).loadUrl(page);
        browser.findViewById(R.id.fab).performClick();
        waitUntil("the answer", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The wait ends on either outcome so the asserts can say which one came. The
                // dialog is read whenever no new toast has come, so a dialog must have been shown
                // before; callers therefore run this after a video dialog.
                return ShadowToast.shownToastCount() > toasts || dialog.isShowing() && dialog.findViewById(R.id.instadown) != null;
            }
        });
        assertEquals("Check your Internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The browser opened the start page, and the download button shows the tutorial there. */
    private static void assertTutorial(Activity browser, String startPage, int tutorialImage) throws Exception {
        assertEquals(startPage, ((WebView) browser.findViewById(R.id.webView1)).getUrl());
        browser.findViewById(R.id.fab).performClick();
        Dialog tutorial = waitForDialogWith(R.id.tutimage);
        // getCreatedFromResId names the drawable resource the background was made from, which
        // confirms the right site's tutorial image.
        assertEquals(tutorialImage, shadowOf(tutorial.findViewById(R.id.tutimage).getBackground()).getCreatedFromResId());
        // The tutorial is closed, as a user would close it, before the test moves on to other
        // pages.
        tutorial.dismiss();
    }

    private static Dialog openVideoDialog(Activity browser, String page) throws Exception {
        ((WebView) browser.findViewById(R.id.webView1)).loadUrl(page);
        browser.findViewById(R.id.fab).performClick();
        // The download button's presence tells the video dialog apart from the tutorial.
        return waitForDialogWith(R.id.instadown);
    }

    private static ShadowDownloadManager.ShadowRequest download(Activity browser, Dialog dialog) {
        dialog.findViewById(R.id.instadown).performClick();
        // The tap hands the request to DownloadManager at once, so it can be read without waiting.
        return lastDownload(browser);
    }
}
