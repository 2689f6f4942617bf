/*
 * Binds VideoItem entries to rows of the given layout, which must contain R.id.title and
 * R.id.delete. Taps reach the onAddTextViewCustomListener as positions: the owner opens the video,
 * and after the adapter deletes a file the owner decides what becomes of the list, since the
 * adapter never changes videos itself.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import mobi.dorvoza.photo.video.allvideodownloader.R;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Item.VideoItem;

/** One row a downloaded video: its name, which opens it, and a delete control, which removes its file. */
public class DownloadedListAdapter extends BaseAdapter {

    /** What the list's owner does when a video is tapped or its file has been deleted. */
    public interface onAddTextViewCustomListener {
        void onClickVideo(int position);

        void onRemoveVideo(int position);
    }

    private final Activity activity;
    private final ArrayList<VideoItem> videos;
    private final int layoutId;
    private final onAddTextViewCustomListener listener;

    public DownloadedListAdapter(Activity activity, ArrayList<VideoItem> videos, int position, int layoutId,
                                 onAddTextViewCustomListener listener) {
        this.activity = activity;
        this.videos = videos;
        this.layoutId = layoutId;
        this.listener = listener;
    }

    public int getCount() {
        return videos.size();
    }

    public Object getItem(int position) {
        return videos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; both listeners are replaced below, so the row never keeps the
        // position it had before.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(layoutId, parent, false);
        ((TextView) row.findViewById(R.id.title)).setText(videos.get(position).getTitle());
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClickVideo(position);
            }
        });
        row.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The file is removed before the owner is told, so the owner can rescan or drop
                // the entry with the file already gone.
                new File(videos.get(position).getLocalPath()).delete();
                listener.onRemoveVideo(position);
            }
        });
        return row;
    }
}
