/*
 * Listens for connectivity broadcasts and forwards connected or disconnected states to a single
 * INetworkReceiver, with the wifi flag, state ordinal, type and subtype; other states are only
 * logged.
 */
package com.solvevia.pool.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvevia.pool.util.PoolLogger;

public class NetworkReceiver extends BroadcastReceiver {
    private final String TAG = NetworkReceiver.class.getSimpleName();
    /**
     * Must be set before a connectivity broadcast arrives, since onReceive calls it without a null
     * check.
     */
    private INetworkReceiver callback;

    public void setCallback(INetworkReceiver callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PoolLogger.i(TAG, "Network change");
        // Broadcasts without extras are ignored entirely.
        if (intent.getExtras() != null) {

            // Reads the NetworkInfo extra from the broadcast; it may be absent, so each branch
            // checks it for null.
            NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                PoolLogger.i(TAG, String.format("Network connected type[%s]", networkInfo.getTypeName()));
                // Wifi is decided only by type, so a connected mobile network gives isWifi false.
                boolean isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                callback.update(true, isWifi, networkInfo.getState().ordinal(), networkInfo.getType(), networkInfo.getSubtype());
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                PoolLogger.i(TAG, "Network disconnected");
                if (networkInfo != null) {
                    callback.update(false, false, networkInfo.getState().ordinal(), networkInfo.getType(), networkInfo.getSubtype());
                } else {
                    // Newer platforms may send the disconnect without NetworkInfo: no type (-1).
                    callback.update(false, false, NetworkInfo.State.DISCONNECTED.ordinal(), -1, 0);
                }
            } else {
                // Intermediate states such as connecting reach neither branch and are only logged.
                PoolLogger.i(TAG, String.format("Network state[%s]", networkInfo != null ? networkInfo.getDetailedState().name() : null));
            }
        }
    }

    public interface INetworkReceiver {
        void update(boolean isConnected, boolean isWifi, int state, int type, int subType);
    }
}
