/*
 * Each connectivity broadcast it receives re-reads the active network from ConnectivityManager and
 * stores whether it is connected in a static flag. isConnected reads that flag from any thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps what the last connectivity change said. Until one arrives the device counts as online.
 */
public class NetworkChecker extends BroadcastReceiver {
    /**
     * Volatile because onReceive writes it on the main thread while any thread may read it.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // Having no active network counts as offline.
        connected = networkInfo != null && networkInfo.isConnected();
    }
}
