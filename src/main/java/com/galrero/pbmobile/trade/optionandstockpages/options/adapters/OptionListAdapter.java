/*
 * Base adapter for the option lists. setResultData swaps in a JSONArray of row objects and
 * notifies the list. getView inflates layoutId only when no recycled row is offered, then hands
 * the row's JSONObject to the subclass's bindView.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 期权列表的公共部分：持有 setResultData 给出的行（每行一个 JSONObject），按 layoutId 生成行视图，由子类填写
 */
public abstract class OptionListAdapter extends BaseAdapter {
    protected final Context context;
    private final int layoutId;
    /**
     * Never null: it starts empty, and setResultData turns a null argument into an empty array, so
     * getCount returns 0 instead of failing.
     */
    private JSONArray data = new JSONArray();

    protected OptionListAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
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
        // Returns null for any position outside 0 to size-1.
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The list reuses rows, so bindView must set every view; otherwise a recycled row
            // keeps values from the row it showed before.
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        bindView(convertView, (JSONObject) data.get(position), position);
        return convertView;
    }

    /**
     * 用第 position 行的数据填写行视图
     */
    protected abstract void bindView(View view, JSONObject row, int position);

    /**
     * A missing key or null value gives "", and any other value gives its toString; for example,
     * an Integer 5 gives "5".
     */
    static String textOf(JSONObject row, String key) {
        Object value = row.get(key);
        return value == null ? "" : value.toString();
    }
}
