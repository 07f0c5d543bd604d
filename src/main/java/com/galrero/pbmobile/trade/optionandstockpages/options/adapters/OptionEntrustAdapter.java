package com.galrero.pbmobile.trade.optionandstockpages.options.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.tradedetailpages.utils.PbTradeDetailUtils;
import com.galrero.uimanager.data.PbTradeData;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 期权当日委托列表；可撤委托的行有撤单按钮，点击后向页面 Handler 发送 what=100011、arg1=行号
 */
public class OptionEntrustAdapter extends BaseAdapter {
    public static final int MSG_CANCEL_ORDER = 100011;

    private final Context context;
    private final Handler handler;
    private JSONArray data = new JSONArray();

    public OptionEntrustAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setResultData(JSONArray resultData) {
        data = resultData == null ? new JSONArray() : resultData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pb_qq_entrust_item, parent, false);
        }
        JSONObject row = (JSONObject) data.get(position);
        ((TextView) convertView.findViewById(R.id.pb_qq_wt_name)).setText(OptionPositionAdapter.textOf(row, "64"));
        ((TextView) convertView.findViewById(R.id.pb_qq_wt_time)).setText(OptionPositionAdapter.textOf(row, "160"));
        ((TextView) convertView.findViewById(R.id.pb_qq_wt_direction)).setText(PbTradeDetailUtils.getDirectionText(row));
        ((TextView) convertView.findViewById(R.id.pb_qq_wt_price)).setText(OptionPositionAdapter.textOf(row, "129"));
        ((TextView) convertView.findViewById(R.id.pb_qq_wt_qty)).setText(
                OptionPositionAdapter.textOf(row, "113") + "/" + OptionPositionAdapter.textOf(row, "130"));
        String statusName = OptionPositionAdapter.textOf(row, "157");
        ((TextView) convertView.findViewById(R.id.pb_qq_wt_status)).setText(
                statusName.isEmpty() ? OptionPositionAdapter.textOf(row, "156") : statusName);
        Button cancel = convertView.findViewById(R.id.pb_qq_wt_cancel);
        if (PbTradeData.isCancellableStatus(row.getAsString("156"))) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(v -> {
                Message msg = handler.obtainMessage(MSG_CANCEL_ORDER);
                msg.arg1 = position;
                handler.sendMessage(msg);
            });
        } else {
            cancel.setVisibility(View.GONE);
            cancel.setOnClickListener(null);
        }
        return convertView;
    }
}
