/*
 * Holds one downloaded video for DownloadedListAdapter, which shows getTitle in the row and
 * deletes the file at getLocalPath; both stay null until set.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Item;

/** A downloaded video: the name that the list shows and the file's path. */
public class VideoItem {
    private String title;
    private String localPath;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
