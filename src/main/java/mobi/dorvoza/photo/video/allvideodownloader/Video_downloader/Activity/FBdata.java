/*
 * Shows the mobile Facebook site in a WebView and, when the floating button is pressed on a story
 * page, turns that page into a download. The click handler records the page address and story id
 * in fields, then starts a worker thread that fetches the page HTML with Jsoup, pulls the last
 * escaped src value out with a regex, rewrites it into a URL and asks the server for its size. The
 * worker posts back to the main thread through a Handler, which shows either an error toast or a
 * dialog whose button hands the URL to DownloadManager. The fields pageUrl, storyId, videoUrl,
 * fileSizeMb and isUpdateRequired carry data between the click handler, the worker and the UI
 * callback. The progressDialog field is swapped for a new dialog by the click handler and by each
 * page start, and each finish step dismisses whichever dialog the field holds at that time.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.dorvoza.photo.video.allvideodownloader.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FBdata extends AppCompatActivity {
    FloatingActionButton fabButton;
    WebView webView;
    ProgressDialog progressDialog;
    /**
     * Address of the page open in the WebView when the button was pressed; the worker thread
     * downloads this page.
     */
    String pageUrl;
    /**
     * Value of the first query parameter of the story URL, used in the download title and file
     * name; if parsing fails it keeps its earlier value, or null.
     */
    String storyId;
    /**
     * Direct media URL taken from the page and rewritten by the worker; the download button reads
     * it later on the main thread.
     */
    String videoUrl;
    String fileSizeMb;
    /**
     * Set by the worker when fetching or parsing throws, read and cleared by the callback posted
     * to the main thread.
     */
    private boolean isUpdateRequired = false;

    @SuppressLint("NewApi")
    private void downloadFromUrl(String url, String downloadTitle, String fileName) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(downloadTitle);  // This will be shown in notification on top when downloading the file.
        // Media scanning and a notification that stays after completion are only requested on
        // HONEYCOMB and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);  // Save into the public Downloads folder
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request); // This will start downloading
    }

    /**
     * Sends a HEAD request and turns the Content-Length in bytes into megabytes (divided by
     * 1048576, that is 2^20), formatted with at most two decimals in the default locale; for
     * example 5767168 bytes gives 5.5.
     */
    String fetchFileSizeMb(URL downloadFileUrl) {
        int file_size;
        HttpURLConnection httpURLConnection = null;
        String fileSize;
        try {
            httpURLConnection = (HttpURLConnection) downloadFileUrl.openConnection();
            httpURLConnection.setRequestMethod("HEAD");
            // Performs the request; an error status or network failure throws here and sends
            // control to the catch.
            httpURLConnection.getInputStream();
            // An unknown length comes back as -1, which formats to a value rounding to zero rather
            // than failing.
            file_size = httpURLConnection.getContentLength();
            DecimalFormat newFormat = new DecimalFormat();
            newFormat.setMaximumFractionDigits(2);
            fileSize = newFormat.format(file_size / 1048576f);
        } catch (Exception e) {
            file_size = 1;
            fileSize = String.valueOf(file_size);
        } finally {
            httpURLConnection.disconnect();
        }
        return fileSize;
    }

    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private Handler progressBarHandler = new Handler();
    /**
     * Runs the page fetch off the main thread, because Jsoup and the HEAD request do network I/O,
     * then posts the result handling back through progressBarHandler.
     */
    public void basicInitializations() {
        try {
            Thread thread = new Thread() {

                // Does all network work for one press: page download, URL extraction and size
                // lookup; any exception sets isUpdateRequired instead of escaping.
                public void initializeApp() {
                    try {
                        Document doc = Jsoup.connect(pageUrl).get();
                        doc.select("script");

                        // Regular expression
                        Pattern pattern = Pattern.compile("&quot;,&quot;src&quot;:&quot;(.+?)&quot;,&quot;width&");
                        // The pattern captures the shortest text between an escaped src key and
                        // the escaped width key that follows it.
                        Matcher matcher = pattern.matcher(doc.html());

                        // Keeps the last match, or null when the page holds none; then the
                        // replace below throws and the catch reports the failure.
                        videoUrl = null;
                        while(matcher.find()) {
                            videoUrl = (matcher.group(1));
                        }
                        Log.d("dddddddddddddd", "doInBackground: "+videoUrl);
                        videoUrl = videoUrl.replace("\\","/");

                        videoUrl = videoUrl.replace("//","/");

                        // Restores query separators that the page escaped as &amp;.
                        videoUrl = videoUrl.replace("&amp;","&");
                        // A URL that new URL rejects also ends in the catch and sets the failure
                        // flag.
                        fileSizeMb = fetchFileSizeMb(new URL(videoUrl));
                    } catch (Exception e) {
                        e.printStackTrace();
                        isUpdateRequired = true;
                    }
                }

                @Override
                public void run() {
                    // The loading dialog can no longer be dismissed by the user while the fetch
                    // runs.
                    progressDialog.setCancelable(false);
                    initializeApp();
                    // Dialogs and toasts have to be created on the main thread, so the outcome is
                    // handled in a runnable posted to the Handler.
                    progressBarHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isUpdateRequired) {
                                progressDialog.dismiss();
                                // Cleared so that the next button press starts without a stale
                                // failure.
                                isUpdateRequired = false;
                                Toast.makeText(getApplicationContext(), "Check your Internet connection", Toast.LENGTH_LONG).show();
                            } else {
                                progressDialog.dismiss();
                                try {
                                    final Dialog dialog = new Dialog(FBdata.this);
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setCancelable(true);
                                    dialog.setContentView(R.layout.delayytime_pop);
                                    Button downloadButton = (Button) dialog.findViewById(R.id.instadown);
                                    TextView tv = (TextView) dialog.findViewById(R.id.instasize);
                                    TextView title = (TextView) dialog.findViewById(R.id.instatitle);
                                    title.setText("Facebook Video");
                                    // Reads the value that fetchFileSizeMb stored in the field on
                                    // the worker thread.
                                    tv.setText(fileSizeMb + "MB");
                                    Pattern p = Pattern.compile("story_fbid=(.+?)&");
                                    Matcher m = p.matcher(videoUrl);

                                    downloadButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // With storyId 123 the notification title is
                                            // fb123.mp4Facebook Video and the file is saved as
                                            // 123.mp4 in Downloads.
                                            downloadFromUrl(videoUrl, "fb"+storyId+".mp4"+"Facebook Video", storyId+".mp4");
                                            dialog.dismiss();
                                            Toast.makeText(getApplicationContext(), "download added", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    dialog.show();
                                } catch (Exception e) {
                                    Toast.makeText(FBdata.this, "could not fetch data of this video", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });


                }
            };
            thread.start();
        } catch (Exception e) {
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fb);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.show();
        fabButton = (FloatingActionButton) findViewById(R.id.fab);

        webView = (WebView) findViewById(R.id.webView1);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("http://m.facebook.com/");
        // force the page to open only in a webview
        webView.setWebViewClient(new myWebClient());


        // Only pages whose URL contains m.facebook.com/story.php start a fetch; any other page
        // shows a tutorial image instead.
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageUrl = webView.getUrl();
                if (pageUrl.contains("m.facebook.com/story.php")) {
                    try {
                        URL pageUrl1 = new URL(pageUrl);

                        // Get story id from URL
                        String get_q_value = pageUrl1.getQuery();
                        String[] temp = get_q_value.split("&");
                        String[] idtemp = temp[0].split("=");
                        storyId = idtemp[1];
                    } catch (Exception e) {
                    }

                    // A fresh dialog is stored in the field before the worker starts, because the
                    // worker's callback dismisses whatever the field holds.
                    progressDialog = new ProgressDialog(FBdata.this);
                    progressDialog.setCancelable(true);
                    progressDialog.setMessage("Loading ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                    basicInitializations();
                } else {
                    final Dialog dialog = new Dialog(FBdata.this);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.tutorial_pop);
                    ImageView tutimage = (ImageView) dialog.findViewById(R.id.tutimage);
                    tutimage.setBackgroundResource(R.drawable.fbtut);
                    dialog.show();
                }
            }
        });


    }

    public class myWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start replaces the dialog in the shared field with a fresh one, and
            // onPageFinished dismisses whichever one the field holds at that moment.
            progressDialog.dismiss();
            progressDialog = new ProgressDialog(FBdata.this);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

    }

    /**
     * Same page parsing as initializeApp, split into AsyncTask steps: doInBackground extracts and
     * rewrites videoUrl, and onPostExecute looks up the size and shows a dialog without a download
     * listener.
     */
    private class PrefetchData extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pdialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Document doc = Jsoup.connect(pageUrl).get();
                doc.select("script");

                // Regular expression
                Pattern pattern = Pattern.compile("&quot;,&quot;src&quot;:&quot;(.+?)&quot;,&quot;width&");
                Matcher matcher = pattern.matcher(doc.html());

                // Keeps the last match
                while (matcher.find()) {
                    // Unlike initializeApp, videoUrl is not reset first, so a page with no match
                    // leaves the earlier value in place.
                    videoUrl = (matcher.group(1));
                }
                Log.d("dddddddddddddd", "doInBackground: " + videoUrl);
                videoUrl = videoUrl.replace("\\", "/");

                videoUrl = videoUrl.replace("//", "/");

                videoUrl = videoUrl.replace("&amp;", "&");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (pdialog.isShowing()) {
                    pdialog.dismiss();
                }

                final Dialog dialog = new Dialog(FBdata.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.delayytime_pop);
                Button downloadButton = (Button) dialog.findViewById(R.id.instadown);
                TextView tv = (TextView) dialog.findViewById(R.id.instasize);
                TextView title = (TextView) dialog.findViewById(R.id.instatitle);
                title.setText("Facebook Video");
                try {
                    URL videoFileUrl = new URL(videoUrl);
                    // The HEAD request runs inside onPostExecute, which AsyncTask calls on the
                    // main thread.
                    fileSizeMb = fetchFileSizeMb(videoFileUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                tv.setText(fileSizeMb + "MB");
                Pattern p = Pattern.compile("story_fbid=(.+?)&");
                Matcher m = p.matcher(videoUrl);

                dialog.show();
            } catch (Exception e) {
                Toast.makeText(FBdata.this, "could not fetch data of this video", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {

                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }

                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }
}
