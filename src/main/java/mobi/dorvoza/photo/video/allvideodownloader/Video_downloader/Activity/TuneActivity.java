package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

/** Browses Tune PK like InstaActivity, and offers the video of a Tune PK video page for download. */
public class TuneActivity extends InstaActivity {
    {
        homeUrl = "http://tune.pk/";
        videoPagePattern = "tune\\.pk/video/\\w+";
    }
}
