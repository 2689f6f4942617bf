/*
 * Lists the download qualities of the result chosen on MainActivity and hands the tapped one to
 * DownloadManager. Everything comes from MainActivity's static fields, which must be filled before
 * this activity starts: Song_list at setId gives the title, and download_quality_url, quality_song
 * and SizeArray are read in parallel by position.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.dorvoza.photo.video.allvideodownloader.R;

/** Shows the chosen search result's qualities with their sizes, and downloads the one that is tapped. */
public class Video_Play_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        final String videoTitle = MainActivity.Song_list.get(MainActivity.setId);
        ((TextView) findViewById(R.id.title)).setText(videoTitle);

        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < MainActivity.download_quality_url.size(); i++) {
            // quality_song and SizeArray must hold at least as many entries as
            // download_quality_url; 240 and "1.2 MB" give the row "240p  1.2 MB".
            rows.add(MainActivity.quality_song.get(i) + "p  " + MainActivity.SizeArray.get(i));
        }
        ListView qualityList = (ListView) findViewById(R.id.qualityList);
        qualityList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        qualityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list position is the index into download_quality_url because the rows were
                // built in that order.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(MainActivity.download_quality_url.get(position)));
                request.setTitle(videoTitle);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Whitespace becomes underscores and the quality is appended: "Sunset over the
                // bay" at 480 gives Sunset_over_the_bay_480.mp4.
                String fileName = TextUtils.join("_", videoTitle.split("\\s")) + "_" + MainActivity.quality_song.get(position) + ".mp4";
                // Removing \ / : * ? " < > | keeps the title from adding folders or characters
                // that file systems reject.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName.replaceAll("[\\\\/:*?\"<>|]", ""));
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(getApplicationContext(), "download added", Toast.LENGTH_LONG).show();
            }
        });
    }
}
