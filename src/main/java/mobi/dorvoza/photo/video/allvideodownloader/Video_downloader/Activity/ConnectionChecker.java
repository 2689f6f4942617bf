/*
 * Answers whether the device is online by asking the ConnectivityManager handed to the
 * constructor; every isOnline call reads the current state, and nothing is cached.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public class ConnectionChecker {
    private final ConnectivityManager connectivityManager;

    public ConnectionChecker(Context context, ConnectivityManager connectivityManager, Activity activity) {
        this.connectivityManager = connectivityManager;
    }

    /** True when the active network is connected. */
    public boolean isOnline() {
        // getActiveNetworkInfo gives null when there is no default network, so null counts as
        // offline.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
