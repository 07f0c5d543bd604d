/*
 * Binds one option position row. bindView caches the row's child views in a ViewHolder stored as
 * the view's tag, then copies fields of the row JSONObject into them. Three icons take drawable
 * resource ids straight from the row through setImage, and several texts get a localized label
 * prefix. The gain and percent texts are coloured by OptionPostionHeaderAdapter.gainColor, the
 * same rule the page header uses.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrero.pbmobile.R;

import net.minidev.json.JSONObject;

/**
 * 期权持仓列表：每行显示 OptionDataManager.refreshPositionData 算出的字段
 */
public class OptionPositionAdapter extends OptionListAdapter {

    public OptionPositionAdapter(Context context) {
        super(context, R.layout.pb_qq_position_item);
    }

    @Override
    protected void bindView(View view, JSONObject row, int position) {
        // The tag is set only here, so a freshly inflated row has no holder on its first bind and
        // gets one built once; later binds of that recycled row skip the findViewById lookups.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        setImage(holder.optionType, row.get("optionType"));
        setImage(holder.mmbz, row.get("mmbz"));
        setImage(holder.bdbz, row.get("bdbz"));
        holder.name.setText(textOf(row, "64"));
        holder.days.setText(textOf(row, "daysExpression"));
        holder.num.setText(textOf(row, "currentNum"));
        // Shows the label, one space, then the value; a missing key leaves just the label and the
        // space.
        holder.available.setText(context.getString(R.string.IDS_Trade_Position_Available) + " " + textOf(row, "137"));
        holder.price.setText(textOf(row, "138"));
        holder.cost.setText(context.getString(R.string.IDS_Trade_Position_Cost) + " " + textOf(row, "136"));
        String gain = textOf(row, "141");
        holder.gain.setText(gain);
        // gainColor strips "%" before parsing, so the same call works for this plain amount and
        // for the percentage below.
        holder.gain.setTextColor(OptionPostionHeaderAdapter.gainColor(context, gain));
        String percent = textOf(row, "1010");
        holder.percent.setText(percent);
        holder.percent.setTextColor(OptionPostionHeaderAdapter.gainColor(context, percent));
        holder.value.setText(context.getString(R.string.IDS_Trade_Position_Value) + " " + textOf(row, "518"));
        holder.cause.setText(textOf(row, "152"));
    }

    /**
     * The row value must be a Number holding a drawable resource id. A null, a String or anything
     * else hides the icon with GONE, so it takes no room in the row.
     */
    private static void setImage(ImageView view, Object res) {
        if (res instanceof Number) {
            view.setImageResource(((Number) res).intValue());
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static class ViewHolder {
        final ImageView optionType;
        final ImageView mmbz;
        final ImageView bdbz;
        final TextView name;
        final TextView days;
        final TextView num;
        final TextView available;
        final TextView price;
        final TextView cost;
        final TextView gain;
        final TextView percent;
        final TextView value;
        final TextView cause;

        ViewHolder(View v) {
            optionType = v.findViewById(R.id.pb_qq_pos_option_type);
            mmbz = v.findViewById(R.id.pb_qq_pos_mmbz);
            bdbz = v.findViewById(R.id.pb_qq_pos_bdbz);
            name = v.findViewById(R.id.pb_qq_pos_name);
            days = v.findViewById(R.id.pb_qq_pos_days);
            num = v.findViewById(R.id.pb_qq_pos_num);
            available = v.findViewById(R.id.pb_qq_pos_available);
            price = v.findViewById(R.id.pb_qq_pos_price);
            cost = v.findViewById(R.id.pb_qq_pos_cost);
            gain = v.findViewById(R.id.pb_qq_pos_gain);
            percent = v.findViewById(R.id.pb_qq_pos_percent);
            value = v.findViewById(R.id.pb_qq_pos_value);
            cause = v.findViewById(R.id.pb_qq_pos_cause);
        }
    }
}
