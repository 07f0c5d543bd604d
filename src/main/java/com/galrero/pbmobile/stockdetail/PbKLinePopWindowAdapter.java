/*
 * Feeds a string array to a list, one TextView row per name, with row id equal to position. A null
 * array becomes empty, so the count is 0 and no row is built.
 */
package com.galrero.pbmobile.stockdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrero.pbmobile.R;

/**
 * 弹出窗选项列表: 每个名字一行, 位置即名字在数组中的下标.
 */
public class PbKLinePopWindowAdapter extends BaseAdapter {

    private final Context mContext;
    private final String[] mNames;

    public PbKLinePopWindowAdapter(Context context, String[] names) {
        mContext = context;
        mNames = names != null ? names : new String[0];
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public Object getItem(int position) {
        return mNames[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so click callbacks can index mNames with either value.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // A recycled view is reused only if it is a TextView; the cast on the inflated view
        // requires pb_kline_pop_item's root to be a TextView.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.pb_kline_pop_item, parent, false);
        }
        textView.setText(mNames[position]);
        return textView;
    }
}
