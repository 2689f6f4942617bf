/*
 * Searches a SOAP web service for videos using the text in searchInput, lists the results, and
 * collects the download qualities of the chosen video before opening Video_Play_Activity. Each
 * step runs on its own worker thread. basicInitializations calls data_parse to fill song_link,
 * Song_list and Song_image, then binds them to a LazyAdapter on the main thread. Tapping a row
 * stores its link in pageUrl and starts basicInitializations_download_url_list, which runs
 * loadDownloadQualities to fill quality_song, download_quality_url and SizeArray. Both paths
 * report failure only through isUpdateRequired, which the posted UI step checks and resets.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.dorvoza.photo.video.allvideodownloader.R;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Adapter.LazyAdapter;
import mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Fragment.DownloadListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends Activity {
    ListView S_listview;
    /**
     * These are public static results that other screens read. SizeArray and download_quality_url
     * follow the order of quality_song for the chosen video, and Song_image, Song_list and
     * song_link line up row by row for the search results.
     */
    public static ArrayList<String> SizeArray;
    public static ArrayList<String> Song_image;
    public static ArrayList<String> Song_list;
    public static ArrayList<String> download_quality_url;
    public static ArrayList<String> more_song_list;
    /**
     * If this is not empty when onCreate runs, it becomes the search text and a search starts at
     * once.
     */
    public static String notification_str = "";
    public static ArrayList<String> quality_song;
    public static ArrayList<String> quality_song_format;
    /**
     * Holds the position of the row last tapped in the results list.
     */
    public static int setId = 0;
    public static ArrayList<String> song_link;
    LazyAdapter adapter;
    ArrayList<String> historyList;
    ImageView menuButton;
    String pageUrl = "";
    ArrayList<String> recentList;
    ImageView searchButton;
    ImageView downloadButton;
    EditText searchInput;
    /**
     * The request code that onRequestPermissionsResult matches to recognise this permission's
     * answer.
     */
    private int STORAGE_PERMISSION_CODE = 23;
    String qualitiesJson = "";
    private boolean isUpdateRequired = false;
    private Handler progressBarHandler = new Handler();
    ProgressDialog progressDialog;
    private int progressBarStatus = 0;

    public class SearchClickListener implements View.OnClickListener {
        SearchClickListener() {
        }

        /**
         * Creates the spinner before the search starts, because the worker thread locks it and the
         * result step dismisses it.
         */
        public void onClick(View view) {
            MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
            MainActivity.this.progressDialog.setCancelable(true);
            MainActivity.this.progressDialog.setMessage("Loading ...");
            MainActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            MainActivity.this.progressDialog.setProgress(0);
            MainActivity.this.progressDialog.show();
            MainActivity.this.basicInitializations();
        }
    }

    public class SearchKeyListener implements View.OnKeyListener {
        SearchKeyListener() {
        }

        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only the key-down of Enter starts a search, so one press does not search twice.
            // Returning false for every other key leaves typing to the EditText.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
                MainActivity.this.progressDialog.setCancelable(true);
                MainActivity.this.progressDialog.show();
                MainActivity.this.basicInitializations();
                return true;
            }
            return false;
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        MenuClickListener() {
        }

        public void onClick(View v) {
            MainActivity.this.startActivity(new Intent(MainActivity.this, Home1Activity.class));
        }
    }


    private boolean isReadStorageAllowed() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Picks the unit from how many whole powers of 1024 fit. For 1,536 bytes,
     * log10(1536)/log10(1024) ≈ 1.06, so digitGroups is 1 and the result is "1.5 kB". For
     * 5,242,880 bytes the ratio is about 2.23, giving "5 MB". Zero or negative sizes, including
     * the -1 of an unknown content length, return "0".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024.0d));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0d, digitGroups)) + " " + units[digitGroups];
    }

    private void requestStoragePermission() {
        // The same request is made whether or not a rationale is due; the answer arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this.STORAGE_PERMISSION_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, this.STORAGE_PERMISSION_CODE);
        }
    }

    /**
     * Runs on a worker thread. It downloads pageUrl, cuts the qualities JSON out of the page
     * source, and opens each quality's URL to read its size. Results go into the static lists, and
     * any failure sets isUpdateRequired.
     */
    void loadDownloadQualities() {
        Iterator<String> iterator = null;
        try {
            Document doc = Jsoup.connect(this.pageUrl).get();
            // Cut the "qualities" JSON block out of the page source
            Matcher matcher = Pattern.compile("\"qualities\"(.*)\\}\\]\\}").matcher(doc.html());
            // The greedy pattern stretches each match to the last "}]}" on its line. When several
            // matches are found, only the last one is kept.
            while (matcher.find()) {
                this.qualitiesJson = matcher.group(1);
            }
            // Re-wraps the captured text so it parses as an object with a "qualities" key. The
            // capture stops before "}]}", so those characters are restored, plus one brace that
            // closes the outer object.
            this.qualitiesJson = "{\"qualities\"" + this.qualitiesJson + "}]}}";
            JSONObject obj = null;
            JSONObject qualities = null;

            // A parse failure here leaves obj or qualities null. The NullPointerException that
            // follows is caught further down, and either catch sets isUpdateRequired.
            try {
                obj  = new JSONObject(qualitiesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                qualities = obj.getJSONObject("qualities");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Cleared before refilling so entries from an earlier video do not mix with this
                // one.
                download_quality_url.clear();
                SizeArray.clear();
                quality_song.clear();
                iterator = qualities.keys();
                while (iterator.hasNext()) {
                    quality_song.add(iterator.next());
                }
                // Drops the first key the iterator returns, so that quality is never offered. With
                // no keys at all, remove throws and the flag is set.
                quality_song.remove(0);
                for (int i = 0; i < quality_song.size(); i++) {
                    try {
                        // Each quality maps to an array whose second element holds "url". A
                        // connection is opened for every quality just to read its Content-Length.
                        URLConnection urlConnection = new URL(qualities.getJSONArray(quality_song.get(i)).getJSONObject(1).getString("url")).openConnection();
                        urlConnection.connect();
                        Log.v("link", qualities.getJSONArray(quality_song.get(i)).getJSONObject(1).getString("url"));
                        Log.v("SIZE1111", String.valueOf(urlConnection.getContentLength()));
                        Log.v("SIZE", readableFileSize(urlConnection.getContentLength()));
                        try {
                            // readableFileSize turns the header length into text such as "1.5 kB",
                            // or "0" when the server sends no length.
                            SizeArray.add(readableFileSize(urlConnection.getContentLength()));
                        } catch (Exception e) {
                            SizeArray.add("-");
                        }
                        download_quality_url.add(qualities.getJSONArray(quality_song.get(i)).getJSONObject(1).getString("url"));
                        ((HttpURLConnection) urlConnection).disconnect();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                this.isUpdateRequired = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.isUpdateRequired = true;
        }
    }

    /**
     * Runs data_parse on a worker thread. Back on the main thread, via progressBarHandler, it
     * either shows the failure toast or binds the new results to the list.
     */
    public void basicInitializations() {
        try {
            new Thread() {
                public void initializeApp() {
                    MainActivity.this.data_parse();

                }

                public void run() {
                    // The spinner cannot be cancelled while the search runs, so the result step
                    // always finds it in place.
                    MainActivity.this.progressDialog.setCancelable(false);
                    initializeApp();
                    MainActivity.this.progressBarHandler.post(new Runnable() {
                        public void run() {
                            if (MainActivity.this.isUpdateRequired) {
                                MainActivity.this.progressDialog.dismiss();
                                MainActivity.this.isUpdateRequired = false;
                                Toast.makeText(MainActivity.this.getApplicationContext(), "Check your Internet connection", Toast.LENGTH_LONG).show();
                                return;
                            }
                            MainActivity.this.progressDialog.dismiss();
                            // The adapter and row listener are rebuilt after every search and read
                            // the static lists that data_parse has just replaced.
                            MainActivity.this.S_listview = (ListView) MainActivity.this.findViewById(R.id.list1);
                            MainActivity.this.adapter = new LazyAdapter(MainActivity.this, MainActivity.Song_image, MainActivity.Song_list);
                            MainActivity.this.S_listview.setAdapter(MainActivity.this.adapter);
                            MainActivity.this.S_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    // Rows map to song_link by position, so the three result lists
                                    // must keep the same order.
                                    MainActivity.this.pageUrl = MainActivity.song_link.get(position);
                                    MainActivity.setId = position;
                                    MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
                                    MainActivity.this.progressDialog.setCancelable(true);
                                    MainActivity.this.progressDialog.setMessage("Loading ...");
                                    MainActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    MainActivity.this.progressDialog.setProgress(0);
                                    MainActivity.this.progressDialog.show();
                                    MainActivity.this.basicInitializations_download_url_list();
                                }
                            });
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * Same worker-then-main-thread pattern as basicInitializations, but it runs
     * loadDownloadQualities for the row just tapped.
     */
    public void basicInitializations_download_url_list() {
        try {
            new Thread() {
                public void initializeApp() {
                    MainActivity.this.loadDownloadQualities();
                }

                public void run() {
                    MainActivity.this.progressDialog.setCancelable(false);
                    initializeApp();
                    MainActivity.this.progressBarHandler.post(new Runnable() {
                        public void run() {
                            if (MainActivity.this.isUpdateRequired) {
                                MainActivity.this.isUpdateRequired = false;
                                MainActivity.this.progressDialog.dismiss();
                                Toast.makeText(MainActivity.this.getApplicationContext(), "Internet Connection Break Please try Again!", Toast.LENGTH_LONG).show();
                                return;
                            }
                            MainActivity.this.progressDialog.dismiss();
                            // Video_Play_Activity opens only after the quality lists have been
                            // filled without a failure.
                            MainActivity.this.startActivity(new Intent(MainActivity.this, Video_Play_Activity.class));
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the search text to the service's GetDailyAppData call and turns the JSON array in the
     * reply into link, title and image lists. Any failure only sets isUpdateRequired.
     */
    public void data_parse() {
        // Filled apart and handed over whole, so the shown results' lists stay as they are until then.
        ArrayList<String> images = new ArrayList();
        ArrayList<String> titles = new ArrayList();
        ArrayList<String> links = new ArrayList();
        SoapObject request = new SoapObject("http://tempuri.org/", "GetDailyAppData");
        // Par2 carries the user's search text, read straight from the EditText.
        request.addProperty("Par2", this.searchInput.getText().toString());
        request.addProperty("Par1", "12345");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.setOutputSoapObject(request);
        // dotNet makes ksoap2 encode the request in the form an ASP.NET service expects.
        envelope.dotNet = true;
        try {
            HttpTransportSE androidHttpTransport = new HttpTransportSE("http://service.example/DownloaderAPI.asmx");
            Log.v("Phase1", "Phase1");
            androidHttpTransport.call("http://tempuri.org/GetDailyAppData", envelope);
            SoapObject response = (SoapObject) envelope.bodyIn;
            Log.v("Phase2", "Phase2");
            Log.v("Result User list=", String.valueOf(response));
            // The first property of the reply body is a JSON array string. Each object must have
            // "Link", "tilte" and "img", spelled as the service sends them; a missing key throws
            // and leaves the earlier results in place.
            JSONArray jsonArray = new JSONArray(response.getProperty(0).toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                links.add(object.getString("Link"));
                titles.add(object.getString("tilte"));
                images.add(object.getString("img"));
            }
            song_link = links;
            Song_list = titles;
            Song_image = images;
        } catch (Exception e) {
            this.isUpdateRequired = true;
        }
    }

    /**
     * Sends the user to the home screen instead of finishing, so this activity stays in its task.
     */
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        this.downloadButton = (ImageView) findViewById(R.id.lay_download);
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(new Intent(MainActivity.this,DownloadListFragment.class));
            }
        });
        // Read-storage permission is requested on every open until it has been granted.
        if (!isReadStorageAllowed()) {
            requestStoragePermission();
        }

        this.searchInput = (EditText) findViewById(R.id.tvSearch);
        // The static lists are created here, so earlier contents are dropped each time this
        // activity is created. They must exist before any search or quality lookup adds to them.
        quality_song = new ArrayList();
        download_quality_url = new ArrayList();
        quality_song_format = new ArrayList();
        song_link = new ArrayList();
        Song_list = new ArrayList();
        Song_image = new ArrayList();
        SizeArray = new ArrayList();
        this.searchButton = (ImageView) findViewById(R.id.iv_search);
        this.searchButton.setOnClickListener(new SearchClickListener());
        // Starts a search right away with the text in notification_str; the spinner is shown first
        // because the worker thread uses it.
        if (!notification_str.equals("")) {
            this.searchInput.setText(notification_str);
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setMessage("Loading ...");
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setProgress(0);
            this.progressDialog.show();
            basicInitializations();
        }
        this.searchInput.setOnKeyListener(new SearchKeyListener());

        this.menuButton = (ImageView) findViewById(R.id.btnMenu);
        this.menuButton.setOnClickListener(new MenuClickListener());

        this.historyList = new ArrayList<>();
        this.recentList = new ArrayList<>();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only above API level ECLAIR and only for the first, non-repeated
        // key event; every other case uses the default handling.
        if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR || keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        Log.d("CDA", "onKeyDown Called");
        onBackPressed();
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == this.STORAGE_PERMISSION_CODE) {
            // An empty grantResults means the request was interrupted, and it is treated as a
            // denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
            }
        }
    }
}
