/*
 * Handles connectivity broadcasts by working out whether a connected active network exists. Only
 * when that differs from the status kept in PbGlobalData does it store the new value, tell the
 * trade reconnect manager and then call an optional listener. Null intents and other actions are
 * ignored.
 */
package com.galrero.pbmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.pbmobile.trade.reconnect.PbTradeNetworkManager;
import com.galrero.uimanager.data.PbGlobalData;

/**
 * 网络状态监听：记录到PbGlobalData，通知交易重连管理和监听者
 */
public class PbBroadCastReceiver extends BroadcastReceiver {
    private static final String TAG = "PbBroadCastReceiver";

    public interface NetworkConnectListener {
        void onNetworkStateChanged(boolean isConnected);
    }

    /**
     * One listener at a time; setting another replaces it, and null removes it.
     */
    private NetworkConnectListener networkConnectListener;

    public void setNetworkConnectListener(NetworkConnectListener listener) {
        this.networkConnectListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean connected = isConnected(context, intent);
        // 注册时的粘性广播等与记录相同的状态不算变化
        if (connected == PbGlobalData.getInstance().getNetWorkStatus()) {
            return;
        }
        PbLog.d(TAG, "network state changed, connected=" + connected);
        // Stored first, so getNetWorkStatus already returns the new value while the reconnect
        // manager and the listener run.
        PbGlobalData.getInstance().setNetWorkStatus(connected);
        PbTradeNetworkManager.getInstance().onNetWorkChanged(connected);
        if (networkConnectListener != null) {
            networkConnectListener.onNetworkStateChanged(connected);
        }
    }

    private boolean isConnected(Context context, Intent intent) {
        // The broadcast's no-connectivity flag decides on its own. Only without it is the active
        // network queried, and a missing service or no active network both count as disconnected.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
