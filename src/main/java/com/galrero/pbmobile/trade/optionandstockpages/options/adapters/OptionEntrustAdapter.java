/*
 * Binds one day's option orders to pb_qq_entrust_item rows and shows a cancel button only where
 * PbTradeData reports field "156" as cancellable. A cancel tap sends no request itself; it posts
 * MSG_CANCEL_ORDER with the row position to the page's handler, which must map that position back
 * to its own data.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.tradedetailpages.utils.PbTradeDetailUtils;
import com.galrero.uimanager.data.PbTradeData;

import net.minidev.json.JSONObject;

/**
 * 期权当日委托列表；可撤委托的行有撤单按钮，点击后向页面 Handler 发送 what=100011、arg1=行号
 */
public class OptionEntrustAdapter extends OptionListAdapter {
    /**
     * The page's handler must switch on this value to receive cancel taps.
     */
    public static final int MSG_CANCEL_ORDER = 100011;

    /**
     * Holds the page's Handler that receives the cancel messages.
     */
    private final Handler handler;

    public OptionEntrustAdapter(Context context, Handler handler) {
        super(context, R.layout.pb_qq_entrust_item);
        this.handler = handler;
    }

    @Override
    protected void bindView(View view, JSONObject row, final int position) {
        ((TextView) view.findViewById(R.id.pb_qq_wt_name)).setText(textOf(row, "64"));
        ((TextView) view.findViewById(R.id.pb_qq_wt_time)).setText(textOf(row, "160"));
        ((TextView) view.findViewById(R.id.pb_qq_wt_direction)).setText(PbTradeDetailUtils.getDirectionText(row));
        ((TextView) view.findViewById(R.id.pb_qq_wt_price)).setText(textOf(row, "129"));
        ((TextView) view.findViewById(R.id.pb_qq_wt_qty)).setText(textOf(row, "113") + "/" + textOf(row, "130"));
        // Uses the status name when present; when field "157" is empty it shows the raw field
        // "156" instead.
        String statusName = textOf(row, "157");
        ((TextView) view.findViewById(R.id.pb_qq_wt_status)).setText(
                statusName.isEmpty() ? textOf(row, "156") : statusName);
        Button cancel = view.findViewById(R.id.pb_qq_wt_cancel);
        // Cancellability is judged from field "156", not from the name shown.
        if (PbTradeData.isCancellableStatus(row.getAsString("156"))) {
            cancel.setVisibility(View.VISIBLE);
            // The lambda captures this bind's position, so each tap sends the row it was bound
            // for.
            cancel.setOnClickListener(v -> {
                Message msg = handler.obtainMessage(MSG_CANCEL_ORDER);
                msg.arg1 = position;
                handler.sendMessage(msg);
            });
        } else {
            // The listener is cleared too, so a recycled row cannot send a cancel for a row it
            // used to show.
            cancel.setVisibility(View.GONE);
            cancel.setOnClickListener(null);
        }
    }
}
