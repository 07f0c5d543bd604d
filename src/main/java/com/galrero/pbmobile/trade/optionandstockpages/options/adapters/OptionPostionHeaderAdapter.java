/*
 * Feeds the four cells of the position page header grid. values holds one display string per entry
 * of LABELS: setMoneyInfo fills cells 0 and 1 from an asset object, and
 * setFloatingGainAndTotalMoney fills cells 2 and 3. Each setter calls notifyDataSetChanged so
 * getView redraws. Any value not yet set, or empty, shows "----". The static gainColor is shared
 * with OptionPositionAdapter for signed numbers.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.tradedetailpages.utils.PbTradeDetailUtils;
import com.galrero.uimanager.data.PbTradeData;

import net.minidev.json.JSONObject;

/**
 * 持仓页头部：总资产、可用资金、浮动盈亏、持仓市值
 */
public class OptionPostionHeaderAdapter extends BaseAdapter {
    private static final String EMPTY = "----";
    private static final int[] LABELS = {
            R.string.IDS_Trade_Money_Total,
            R.string.IDS_Trade_Money_Available,
            R.string.IDS_Trade_Money_Gain,
            R.string.IDS_Trade_Money_Value
    };
    private static final int ITEM_GAIN = 2;

    private final Context context;
    /**
     * Indexes match LABELS, and getCount uses LABELS.length, so both arrays must keep the same
     * length and order; ITEM_GAIN points at the gain slot.
     */
    private final String[] values = {EMPTY, EMPTY, EMPTY, EMPTY};

    public OptionPostionHeaderAdapter(Context context, GridView gridView) {
        this.context = context;
        // Two columns lay the four cells out as two rows of two; the adapter itself is not
        // attached here.
        gridView.setNumColumns(2);
    }

    /**
     * 资金行：总资产与可用资金
     */
    public void setMoneyInfo(JSONObject asset) {
        // getAsString returns null for a missing key, which valueOrEmpty shows as "----".
        values[0] = valueOrEmpty(asset.getAsString(PbTradeData.FIELD_MONEY_TOTAL));
        values[1] = valueOrEmpty(asset.getAsString(PbTradeData.FIELD_MONEY_AVAILABLE));
        notifyDataSetChanged();
    }

    /**
     * 浮动盈亏与持仓市值（无持仓时为 "----"）
     */
    public void setFloatingGainAndTotalMoney(String floatingGain, String totalMoney) {
        values[2] = valueOrEmpty(floatingGain);
        values[3] = valueOrEmpty(totalMoney);
        notifyDataSetChanged();
    }

    private static String valueOrEmpty(String value) {
        return value == null || value.isEmpty() ? EMPTY : value;
    }

    /**
     * 盈利红色，亏损绿色，其余为普通文字颜色
     */
    static int gainColor(Context context, String value) {
        // Only "%" is removed, so "12.5%" is tested as "12.5"; if isNumeric accepts it, it parses
        // to 12.5 > 0 and picks pb_trade_up. Zero, and any text isNumeric rejects, keep
        // pb_color17.
        String number = value == null ? "" : value.replace("%", "");
        int colorRes = R.color.pb_color17;
        if (PbTradeDetailUtils.isNumeric(number)) {
            double d = Double.parseDouble(number);
            if (d > 0) {
                colorRes = R.color.pb_trade_up;
            } else if (d < 0) {
                colorRes = R.color.pb_trade_down;
            }
        }
        return context.getResources().getColor(colorRes);
    }

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pb_qq_position_header_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.pb_qq_header_label)).setText(LABELS[position]);
        TextView valueView = convertView.findViewById(R.id.pb_qq_header_value);
        valueView.setText(values[position]);
        // Only the gain cell is coloured by sign. The other cells are reset to the normal colour
        // each time, since a recycled cell may have been the gain cell.
        valueView.setTextColor(position == ITEM_GAIN ? gainColor(context, values[position])
                : context.getResources().getColor(R.color.pb_color17));
        return convertView;
    }
}
