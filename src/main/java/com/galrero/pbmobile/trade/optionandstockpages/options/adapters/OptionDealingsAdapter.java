/*
 * Binds one day's option deals to pb_qq_dealings_item rows. Each row is a JSON object; the name
 * comes from field "64", and time, price, quantity and amount come from PbTradeData field keys.
 * Direction text is derived from the whole row by PbTradeDetailUtils.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.tradedetailpages.utils.PbTradeDetailUtils;
import com.galrero.uimanager.data.PbTradeData;

import net.minidev.json.JSONObject;

/**
 * 期权当日成交列表
 */
public class OptionDealingsAdapter extends OptionListAdapter {

    public OptionDealingsAdapter(Context context) {
        super(context, R.layout.pb_qq_dealings_item);
    }

    /**
     * Fills every text view on each bind, so a recycled row never keeps values from an earlier
     * row.
     */
    @Override
    protected void bindView(View view, JSONObject row, int position) {
        ((TextView) view.findViewById(R.id.pb_qq_cj_name)).setText(textOf(row, "64"));
        ((TextView) view.findViewById(R.id.pb_qq_cj_time)).setText(textOf(row, PbTradeData.FIELD_DEAL_TIME));
        ((TextView) view.findViewById(R.id.pb_qq_cj_direction)).setText(PbTradeDetailUtils.getDirectionText(row));
        ((TextView) view.findViewById(R.id.pb_qq_cj_price)).setText(textOf(row, PbTradeData.FIELD_DEAL_PRICE));
        ((TextView) view.findViewById(R.id.pb_qq_cj_qty)).setText(textOf(row, PbTradeData.FIELD_DEAL_QTY));
        ((TextView) view.findViewById(R.id.pb_qq_cj_amount)).setText(textOf(row, PbTradeData.FIELD_DEAL_AMOUNT));
    }
}
