/*
 * Shows the .mp4 files found directly in the external storage Download folder as a list and opens
 * a tapped one in a video player. onCreate, the refresh button and onRemoveVideo each start a
 * LoadDownloadedVideos task. That task rebuilds the static downloadedList on a background thread
 * via browseToRoot, browseTo and fill, then hands it to addVideoList, which wraps it in a new
 * DownloadedListAdapter. The adapter calls back into onClickVideo and onRemoveVideo with positions
 * that index into that same shared list.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import mobi.dorvoza.photo.video.allvideodownloader.R;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity.ConnectionChecker;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Adapter.DownloadedListAdapter;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Item.VideoItem;

public class DownloadListFragment extends AppCompatActivity implements DownloadedListAdapter.onAddTextViewCustomListener {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * current items list.
     */
    private static final String KEY_CONTENT = "ItemListFragment:Items";
    private static final String KEY_FILE_NAME = "ItemListFragment:fileName";
    /**
     * Static, so one list is shared by the loading task, the adapter and the click handlers. Every
     * reload clears and refills it in place, and adapter positions are indexes into it.
     */
    public static ArrayList<VideoItem> downloadedList = new ArrayList<VideoItem>();

    private ListView mListView;
    private Button mRefreshButton;
    LinearLayout loadingPanel;
    private TextView novideoimage;
    /**
     * Passed to each new adapter; only restoreData assigns it, otherwise it stays 0.
     */
    private int position;
    /**
     * Set by browseTo before fill runs, because fill uses this path's length to cut the folder
     * prefix off each title.
     */
    private File currentDirectory = new File("/");

    DownloadedListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_downloaded_video);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        loadingPanel = (LinearLayout) findViewById(R.id.loadingPanel);
        mListView = (ListView)findViewById(R.id.list);
        mRefreshButton = (Button) findViewById(R.id.refreshButton);

        mRefreshButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
            }
        });

        ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        novideoimage = (TextView) findViewById(R.id.novideoimage);

        // The first scan starts right away; the list stays hidden behind the loading panel until
        // it finishes.
        new LoadDownloadedVideos().execute();



    }



    /**
     * Refreshes the current list.
     */
    private void refreshList() {
        new LoadDownloadedVideos().execute();
    }


    /**
     * Adds the video list to the adapter.
     */
    private void addVideoList(ArrayList<VideoItem> videoList) {

        // With no videos it returns early. Both the list (hidden in onPreExecute) and the loading
        // panel (hidden in onVideosLoaded) then stay gone.
        if (videoList == null || videoList.size() == 0) {
            if (!loadingPanel.isShown()) {
            }
            return;
        } else {
            downloadedList = videoList;
            // A new adapter is built on each load rather than the old one being updated.
            adapter = new DownloadedListAdapter(this,downloadedList,position, R.layout.gridphoto,this);
            if(mListView != null){
                mListView.setAdapter(adapter);
            }

            if (!downloadedList.isEmpty()) {
                mListView.setVisibility(View.VISIBLE);
                loadingPanel.setVisibility(View.GONE);
            }
        }
    }


    /**
     * A background task that scans the download folder for videos and
     * shows them in the list.
     *
     */
    private class LoadDownloadedVideos extends AsyncTask<Void, Void, ArrayList<VideoItem>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingPanel.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(Void... params) {
            // The list is cleared rather than replaced, so the adapter from the last load, which
            // holds this same object, sees the change too.
            if(downloadedList == null)
                downloadedList = new ArrayList<>();
            else
                downloadedList.clear();
            browseToRoot();
            // Reverses the order listFiles returned, so the list is shown in the opposite order to
            // the scan.
            Collections.reverse(downloadedList);
            // The task's result is always null; the data travels through the static downloadedList
            // instead.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> result) {
            onVideosLoaded(result);
        }

        /**
         * Adds the list of videos to the adapter once they have been loaded.
         */
        protected void onVideosLoaded(ArrayList<VideoItem> videoList) {
            super.onPostExecute(videoList);
            loadingPanel.setVisibility(View.GONE);
            // Uses the static list, not the ignored videoList argument, which is always null here.
            addVideoList(downloadedList);
        }
    }

    public void onListItemClick(GridView l, View v, int position, long id) {

        Log.v("path", downloadedList.get(position).getLocalPath());
        Toast.makeText(this,"success"+ downloadedList.get(position).getLocalPath(), Toast.LENGTH_SHORT).show();
        // Uri.parse on a bare path gives a URI with no scheme. The second call replaces the data
        // and sets the type to any video.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadedList.get(position).getLocalPath()));
        intent.setDataAndType(Uri.parse(downloadedList.get(position).getLocalPath()), "video/*");
        startActivity(intent);
    }

    /**
     * Sets the list of videos using data stored in the current instances state.
     * @param savedInstanceState
     */
    @SuppressWarnings("unchecked")
    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_CONTENT)) {


           // Restores the list and adapter position only when the Bundle holds the list key;
           // otherwise both keep their current values.
           downloadedList = (ArrayList<VideoItem>) savedInstanceState
                    .get(KEY_CONTENT);
            position = savedInstanceState.getInt(KEY_FILE_NAME);
        }
    }

    /**
     * Checks to see if a connection is currently established.
     */
    private boolean isConnectivityPresent() {

        boolean isActive = true;
        // Passes this activity twice, once as context and once as a third argument, along with the
        // system connectivity service.
        ConnectionChecker connectionChecker = new ConnectionChecker(this,
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE),
                this);

        // When offline it shows the settings dialog and returns false; the dialog does not block,
        // so the caller gets false at once.
        if (! connectionChecker.isOnline()) {
            isActive = false;
            showConnectivityErrorDialog();
        }

        return isActive;
    }

    /**
     * Displays an Error Dialog for connectivity.
     */
    private void showConnectivityErrorDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(null);
        dialogBuilder.setTitle(null);
        dialogBuilder.setMessage(getString(R.string.enablewifiMsg));
        dialogBuilder.setInverseBackgroundForced(true);

        //Open connection settings.
        dialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 0 opens the system settings screen; nothing in this class handles
                // its result.
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                dialog.dismiss();
            }
        });

        //Close dialog and leave.
        dialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialogBuilder.create().show();
    }
    private void browseToRoot() {
        // getExternalStorageDirectory plus "/Download/" gives the folder scanned, for example
        // /storage/emulated/0/Download/.
        browseTo(new File(Environment.getExternalStorageDirectory()+ "/Download/"));
    }

    private void browseTo(final File fileOrDirectory) {
        // A missing folder is created, so the first scan finds an empty directory instead of
        // failing. If mkdirs fails, isDirectory is false and nothing is added.
        if (!fileOrDirectory.exists()) {
            fileOrDirectory.mkdirs();
        }

        if (fileOrDirectory.isDirectory()) {
            currentDirectory = fileOrDirectory;
            // listFiles returns null on an I/O error, and fill treats that the same as an empty
            // folder.
            fill(fileOrDirectory.listFiles());
        }
    }
    private void fill(File[] files) {
        // Only the top level is read; subfolders are not searched, and a null or empty array adds
        // nothing.
        if(files != null && files.length != 0) {
            try {
                // Pauses the background thread for 10 ms before scanning; an interrupt is only
                // logged.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int directoryLength = currentDirectory.getAbsolutePath().length();
            for (File file : files) {
                VideoItem videoItem = new VideoItem();
                // The title is the path after the folder and its separator. A folder of length 28
                // and the file /storage/emulated/0/Download/a.mp4 give substring(29) = "a.mp4".
                videoItem.setTitle(file.getAbsolutePath().substring(directoryLength + 1, file.getAbsolutePath().length()));
                videoItem.setLocalPath(file.getPath());

                // The match is case-sensitive, so a.MP4 or .mkv files are skipped, though an item
                // is built for every entry.
                if(file.getName().endsWith(".mp4")){
                    downloadedList.add(videoItem);
                }
            }
        }
    }

    @Override
    public void onClickVideo(int position) {
        Log.v("path", downloadedList.get(position).getLocalPath());
        try{
            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
            File file = new File(downloadedList.get(position).getLocalPath());
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            myIntent.setDataAndType(Uri.fromFile(file),mimetype);
            startActivity(myIntent);
        }catch (Exception e){
            // A missing viewer app or any other failure is logged and told to the user.
            Log.e("error"," "+e.getMessage());
            Toast.makeText(this, "could not open this video", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRemoveVideo(int position) {
        // Ignores the position and rescans the whole folder, so the list reflects whatever the
        // adapter already deleted from disk.
        new LoadDownloadedVideos().execute();
    }

}
