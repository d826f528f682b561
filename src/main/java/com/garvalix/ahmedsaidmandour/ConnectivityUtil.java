/*
 * Asks the system ConnectivityManager for the active network through the application context, so
 * AudioCacheApplication.onCreate must have run first.
 */
package com.garvalix.ahmedsaidmandour;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AudioCacheApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields null, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
