/*
 * Decides whether a trade request may go out. checkNetWorkBeforeWtRequest returns false while the
 * network manager reports the current cid's trade connection as reconnecting, and it can show an
 * auto-dismissing notice on the current activity through the given handler. getTopPageHandler
 * finds the UI listener of the top page and returns its handler, or null when the listener or the
 * handler is missing.
 */
package com.galrero.pbmobile.trade.utils;

import android.os.Handler;

import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.customui.PbAutoDismissDialog;
import com.galrero.pbmobile.trade.reconnect.PbTradeNetworkManager;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.uicontroll.PbUIListener;
import com.galrero.uimanager.uicontroll.PbUIManager;

import io.reactivex.annotations.Nullable;

public class PbTradeUtils {
    public static boolean checkNetWorkBeforeWtRequest(boolean toastIfNetWorkBad, Handler handler) {
        boolean allowWtRequest = true;
        if (PbTradeNetworkManager.getInstance().isTradeInReconnectState(PbJYDataManager.getInstance().getCurrentCid())) {
            if (toastIfNetWorkBad) {
                PbAutoDismissDialog.autoDismiss(PbActivityStack.getInstance().currentActivity(), "交易连接断开，请稍后再试!",
                        handler);
            }
            allowWtRequest = false;
        }

        return allowWtRequest;
    }
	@Nullable
	private static Handler getTopPageHandler() {
		int pageId = PbUIManager.getInstance().getTopPageId();
		PbUIListener uiListener = PbUIManager.getInstance().getUIListener(pageId);
		if(uiListener != null) {
			Handler handler = uiListener.getHandler();
			if(handler != null) {
				return handler;
			}
		}
		return null;
	}
}
