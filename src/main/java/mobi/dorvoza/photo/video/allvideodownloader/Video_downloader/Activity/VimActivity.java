/*
 * Sets InstaActivity's inherited start page and video-page pattern for Vimeo at construction,
 * before onCreate.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

/** Browses Vimeo like InstaActivity, and offers the video of a Vimeo video page for download. */
public class VimActivity extends InstaActivity {
    {
        homeUrl = "http://vimeo.com/";
        videoPagePattern = "vimeo\\.com/\\d+";
    }
}
