/*
 * Hosts an in-app browser on the start page in homeUrl and lets the user save the video of the
 * page currently shown. A tap on the floating button checks the WebView's current address against
 * videoPagePattern. On a match, a worker thread fetches that page with Jsoup, reads its og:video
 * and og:title meta tags, and measures the file size with a HEAD request. It then posts back to
 * the main thread to show a dialog whose button queues the file with the system DownloadManager.
 * The fields pageUrl, videoUrl, videoTitle, videoSize and isUpdateRequired are shared between the
 * UI thread and that worker, and progressDialog is replaced by a new instance on each load.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import mobi.dorvoza.photo.video.allvideodownloader.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class InstaActivity extends AppCompatActivity {
    /**
     * Ties the spinner to page navigation: each page start replaces progressDialog with a fresh
     * spinner, and each page finish hides it.
     */
    public class myWebClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            InstaActivity.this.progressDialog.dismiss();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Dismisses the current dialog before the field is overwritten; otherwise that dialog
            // would stay on screen with nothing left to dismiss it.
            InstaActivity.this.progressDialog.dismiss();
            InstaActivity.this.progressDialog = new ProgressDialog(InstaActivity.this);
            InstaActivity.this.progressDialog.setCancelable(true);
            InstaActivity.this.progressDialog.show();
        }

        /**
         * Returning false makes the WebView load every link itself instead of handing it to
         * another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    FloatingActionButton downloadFab;
    String pageUrl = "";
    String postId;
    ProgressDialog progressDialog;
    WebView webView;
    String videoSize = "1.0";
    private boolean isUpdateRequired = false;
    String videoUrl = "";
    private Handler progressBarHandler = new Handler();
    String videoTitle = "";
    // The site's start page, and the pattern that a video page's address holds; each site's browser sets its own.
    String homeUrl = "http://www.instagram.com/";
    String videoPagePattern = "instagram.com/p";

    /**
     * Queues url with the system DownloadManager under the title videoTitle and saves it as name
     * in the public Downloads folder. The call returns once the request is queued, and the system
     * runs the transfer.
     */
    @SuppressLint({"NewApi"})
    private void downloadFromUrl(String url, String videoTitle, String name) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        downloadRequest.setTitle(videoTitle);
        // Media scanning and the completion notification are set only from API 11 upward, where
        // these Request methods exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadRequest.allowScanningByMediaScanner();
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(downloadRequest);
    }

    // Reads the remote file size in MB with a HEAD request; "1" if the request fails.
    String getFileSizeMb(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // HEAD asks for the headers only, so the size is learned without fetching the video
            // body.
            conn.setRequestMethod("HEAD");
            conn.getInputStream();
            int file_size = conn.getContentLength();
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(2);
            // Bytes become MB with at most two decimals, for example 5,242,880 gives "5" and
            // 3,670,016 gives "3.5". The default-locale DecimalFormat also adds grouping
            // separators to large values.
            return decimalFormat.format(file_size / 1048576.0f);
        } catch (Exception e) {
            return "1";
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Runs the page lookup off the main thread, then hands the outcome back through
     * progressBarHandler, which was created on the main thread, so every dialog and toast is
     * touched there. pageUrl and progressDialog must be set before this is called; the outer try
     * only guards starting the thread.
     */
    public void basicInitializations() {
        try {
            new Thread() {
                // Any failure only sets isUpdateRequired and leaves the remaining fields as they
                // were. Failures include a network error, a bad URL, or a page without an og:video
                // or og:title tag, where first() returns null and attr then throws.
                public void initializeApp() {
                    try {
                        Document doc = Jsoup.connect(InstaActivity.this.pageUrl).get();
                        InstaActivity.this.videoUrl = doc.select("meta[property=og:video]").first().attr("content");
                        InstaActivity.this.videoTitle = doc.select("meta[property=og:title]").first().attr("content");
                        // The size text comes back in MB, or "1" when the HEAD request fails.
                        InstaActivity.this.videoSize = InstaActivity.this.getFileSizeMb(new URL(InstaActivity.this.videoUrl));
                    } catch (Exception e) {
                        InstaActivity.this.isUpdateRequired = true;
                    }
                }

                public void run() {
                    // The spinner cannot be cancelled while the fetch runs, so the result step
                    // always finds it in place.
                    InstaActivity.this.progressDialog.setCancelable(false);
                    initializeApp();
                    InstaActivity.this.progressBarHandler.post(new Runnable() {
                        public void run() {
                            if (InstaActivity.this.isUpdateRequired) {
                                InstaActivity.this.progressDialog.dismiss();
                                // Resetting the flag lets the next tap start without a stale
                                // failure.
                                InstaActivity.this.isUpdateRequired = false;
                                Toast.makeText(InstaActivity.this.getApplicationContext(), "Check your Internet connection", Toast.LENGTH_LONG).show();
                                return;
                            }
                            InstaActivity.this.progressDialog.dismiss();
                            try {
                                final Dialog dialog = new Dialog(InstaActivity.this);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(true);
                                dialog.setContentView(R.layout.delayytime_pop);
                                Button datadownload = (Button) dialog.findViewById(R.id.instadown);
                                TextView datasize = (TextView) dialog.findViewById(R.id.instasize);
                                ((TextView) dialog.findViewById(R.id.instatitle)).setText(InstaActivity.this.videoTitle);
                                // Each single whitespace character becomes an underscore. "My
                                // clip" gives "My_clip.mp4", and "a  b" with two spaces gives
                                // "a__b.mp4", because split leaves an empty piece between them.
                                final String fileName = TextUtils.join("_", InstaActivity.this.videoTitle.split("\\s")) + ".mp4";
                                datasize.setText(InstaActivity.this.videoSize + "MB");
                                datadownload.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        String safeFileName = "";
                                        try {
                                            // Strips characters that file systems reject in names
                                            // at tap time; for example, "a/b:c.mp4" becomes
                                            // "abc.mp4".
                                            safeFileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "");
                                        } catch (Exception e) {
                                        }
                                        InstaActivity.this.downloadFromUrl(InstaActivity.this.videoUrl, InstaActivity.this.videoTitle, safeFileName);
                                        dialog.dismiss();
                                        Toast.makeText(InstaActivity.this.getApplicationContext(), "download added", Toast.LENGTH_LONG).show();
                                    }
                                });
                                dialog.show();
                            } catch (Exception e) {
                                // Reached when building the dialog throws, for example if a view
                                // ID is missing from the layout.
                                Toast.makeText(InstaActivity.this, "could not fetch data of this video", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner is shown before the first page load; after that, myWebClient replaces and
        // dismisses it as pages start and finish.
        setContentView(R.layout.activity_insta);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage("Loading ...");
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setProgress(0);
        this.progressDialog.show();
        this.downloadFab = (FloatingActionButton) findViewById(R.id.fab);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl(this.homeUrl);
        this.webView.setWebViewClient(new myWebClient());
        this.downloadFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                InstaActivity.this.pageUrl = InstaActivity.this.webView.getUrl();
                // find() searches anywhere in the address, so any URL that contains
                // videoPagePattern counts as a video page.
                if (Pattern.compile(InstaActivity.this.videoPagePattern).matcher(InstaActivity.this.pageUrl).find()) {
                    try {
                        // postId takes the value of the first query parameter, so "?x=ab&y=1"
                        // gives "ab". With no query or no "=", the exception is swallowed and
                        // postId keeps its last value.
                        InstaActivity.this.postId = new URL(InstaActivity.this.pageUrl).getQuery().split("&")[0].split("=")[1];
                    } catch (Exception e) {
                    }
                    // A new spinner is created here because basicInitializations locks and later
                    // dismisses whatever progressDialog holds.
                    InstaActivity.this.progressDialog = new ProgressDialog(InstaActivity.this);
                    InstaActivity.this.progressDialog.setCancelable(true);
                    InstaActivity.this.progressDialog.setMessage("Loading ...");
                    InstaActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    InstaActivity.this.progressDialog.setProgress(0);
                    InstaActivity.this.progressDialog.show();
                    InstaActivity.this.basicInitializations();
                } else {
                    final Dialog dialog = new Dialog(InstaActivity.this);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.tutorial_pop);
                    ((ImageView) dialog.findViewById(R.id.tutimage)).setBackgroundResource(R.drawable.instatut);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Back walks the WebView's history first and closes the activity only when there is no earlier
     * page.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (this.webView.canGoBack()) {
                        this.webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
