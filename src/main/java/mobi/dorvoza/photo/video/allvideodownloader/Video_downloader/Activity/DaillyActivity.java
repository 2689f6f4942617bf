/*
 * Sets InstaActivity's inherited start page and video-page pattern for Dailymotion while the
 * activity is constructed, so they are in place before onCreate.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

/** Browses Dailymotion like InstaActivity, and offers the video of a Dailymotion video page for download. */
public class DaillyActivity extends InstaActivity {
    {
        homeUrl = "http://www.dailymotion.com/";
        videoPagePattern = "dailymotion\\.com/video/\\w+";
    }
}
