/*
 * Shows search results as rows whose title comes from titles and whose thumbnail comes from the
 * address at the same index in images. getView shows whatever the cache holds and, the first time
 * it sees an address, queues a download on a shared two-thread pool. The result is posted back to
 * the UI thread and stored there, and notifyDataSetChanged rebinds the rows so they pick it up.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.dorvoza.photo.video.allvideodownloader.R;

/** One row a search result: its title and its thumbnail, which is fetched off the UI thread and shown when it arrives. */
public class LazyAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<String> images;
    private final ArrayList<String> titles;
    /** Thumbnails by address; an address maps to null while its image is being fetched or when it could not be had. */
    private final HashMap<String, Bitmap> thumbnails = new HashMap<>();
    /** One loader for every search's adapter, so that a new search starts no new threads. */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

    public LazyAdapter(Activity activity, ArrayList<String> images, ArrayList<String> titles) {
        this.activity = activity;
        this.images = images;
        this.titles = titles;
    }

    public int getCount() {
        // The count follows titles, so images must be at least as long.
        return titles.size();
    }

    public Object getItem(int position) {
        return titles.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        ((TextView) row.findViewById(R.id.title)).setText(titles.get(position));
        final String address = images.get(position);
        ((ImageView) row.findViewById(R.id.thumbnail)).setImageBitmap(thumbnails.get(address));
        // containsKey, rather than a null check, tells an address never seen from one in flight or
        // failed; either way no second fetch starts, so a failed thumbnail is never retried and
        // rows sharing an address fetch it once.
        if (!thumbnails.containsKey(address)) {
            thumbnails.put(address, null);
            LOADER.execute(new Runnable() {
                public void run() {
                    Bitmap bitmap = null;
                    try (InputStream in = new URL(address).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        // no thumbnail for this row
                    }
                    final Bitmap loaded = bitmap;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The map is written only on the UI thread, here and in getView, so
                            // the HashMap needs no locking.
                            thumbnails.put(address, loaded);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }
        return row;
    }
}
