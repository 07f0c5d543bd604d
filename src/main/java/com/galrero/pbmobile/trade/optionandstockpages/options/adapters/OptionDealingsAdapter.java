package com.galrero.pbmobile.trade.optionandstockpages.options.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.tradedetailpages.utils.PbTradeDetailUtils;
import com.galrero.uimanager.data.PbTradeData;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 期权当日成交列表
 */
public class OptionDealingsAdapter extends BaseAdapter {
    private final Context context;
    private JSONArray data = new JSONArray();

    public OptionDealingsAdapter(Context context) {
        this.context = context;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pb_qq_dealings_item, parent, false);
        }
        JSONObject row = (JSONObject) data.get(position);
        ((TextView) convertView.findViewById(R.id.pb_qq_cj_name)).setText(OptionPositionAdapter.textOf(row, "64"));
        ((TextView) convertView.findViewById(R.id.pb_qq_cj_time)).setText(OptionPositionAdapter.textOf(row, PbTradeData.FIELD_DEAL_TIME));
        ((TextView) convertView.findViewById(R.id.pb_qq_cj_direction)).setText(PbTradeDetailUtils.getDirectionText(row));
        ((TextView) convertView.findViewById(R.id.pb_qq_cj_price)).setText(OptionPositionAdapter.textOf(row, PbTradeData.FIELD_DEAL_PRICE));
        ((TextView) convertView.findViewById(R.id.pb_qq_cj_qty)).setText(OptionPositionAdapter.textOf(row, PbTradeData.FIELD_DEAL_QTY));
        ((TextView) convertView.findViewById(R.id.pb_qq_cj_amount)).setText(OptionPositionAdapter.textOf(row, PbTradeData.FIELD_DEAL_AMOUNT));
        return convertView;
    }
}
