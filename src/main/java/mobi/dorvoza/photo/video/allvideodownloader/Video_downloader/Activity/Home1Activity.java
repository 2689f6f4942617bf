/*
 * Home screen that lists the download sources in a grid through GridAdapter and opens a screen for
 * the tapped cell. The icon list, label list and click positions all rely on the same order. On
 * Android M and later it asks at start for storage read permission when that is not yet granted.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvoza.photo.video.allvideodownloader.R;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Fragment.DownloadListFragment;

public class Home1Activity extends AppCompatActivity {
    ArrayList<String> labels;
    ArrayList<Integer> iconIds;


    /**
     * Requests READ_EXTERNAL_STORAGE with code 23 when it is missing and returns false; returns
     * true when nothing needs requesting. The user's answer arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int phoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 23);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wel);
        // Both lists are filled in the same order, so index i pairs an icon with its label and
        // with the branch for position i in the click handler.
        iconIds = new ArrayList<Integer>();
        labels = new ArrayList<String>();

        iconIds.add(R.drawable.instagram);

        iconIds.add(R.drawable.facebook);
        iconIds.add(R.drawable.dailymotion);
        iconIds.add(R.drawable.vimeo);
        iconIds.add(R.drawable.tune);

        // The last cell uses the platform's download-done icon.
        iconIds.add(android.R.drawable.stat_sys_download_done);

        labels.add("Instagram");
        labels.add("Facebook");
        labels.add("Dailymotion");
        labels.add("Vimeo");
        labels.add("Tune PK");

        labels.add("Download");

        GridView gridView = (GridView) findViewById(R.id.grid);
        gridView.setAdapter(new GridAdapter(this, iconIds, labels));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 5 map to the cells in the order they were added, so reordering
                // the lists requires changing these branches too.
                if (position == 0) {
                    startActivity(new Intent(Home1Activity.this, InstaActivity.class));
                } else if (position == 1) {
                      startActivity(new Intent(Home1Activity.this, FBdata.class));
                } else if (position == 2) {
                       startActivity(new Intent(Home1Activity.this, DaillyActivity.class));
                } else if (position == 3) {
                          startActivity(new Intent(Home1Activity.this, VimActivity.class));
                } else if (position == 4) {
                        startActivity(new Intent(Home1Activity.this, TuneActivity.class));
                } else if (position == 5) {
                            startActivity(new Intent(Home1Activity.this, DownloadListFragment.class));
                }
            }
        });
        // Runtime permission requests exist only from Android M, so older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }


    /**
     * Handles the answer to request code 23; only the first grant result is examined.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 23: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();

    }


}
