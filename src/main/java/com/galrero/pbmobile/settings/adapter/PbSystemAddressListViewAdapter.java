/*
 * List adapter that shows one text row per entry of the name list. The row at currentIndex is
 * colored with pb_color1 and every other row with pb_color18. Both the row count and the row text
 * come from the name list. The setters only swap references, so the list shows changes once the
 * owner calls notifyDataSetChanged.
 */
package com.galrero.pbmobile.settings.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrero.pbmobile.R;

import java.util.ArrayList;

public class PbSystemAddressListViewAdapter extends BaseAdapter {

    private ArrayList<String> addrNameList;
    private ArrayList<String> addrIPList;
    private Context context;
    /**
     * -1 matches no position, so no row is highlighted until setCurrentIndex is called.
     */
    private int currentIndex = -1;

    public PbSystemAddressListViewAdapter(Context context, ArrayList<String> nameList, ArrayList<String> ipList) {
        this.context = context;
        this.addrNameList = nameList;
        this.addrIPList = ipList;
    }

    public void setAddrNameList(ArrayList<String> addrNameList) {
        this.addrNameList = addrNameList;
    }

    public void setAddrIPList(ArrayList<String> addrIPList) {
        this.addrIPList = addrIPList;
    }

    public void setCurrentIndex(int position) {
        this.currentIndex = position;
    }

    @Override
    public int getCount() {
        return addrNameList.size();
    }

    @Override
    public String getItem(int position) {

        return addrNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled through the ViewHolder cached in the view's tag, which avoids repeated
     * lookups. The color is set in both branches so that a recycled row does not keep an earlier
     * highlight.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            // The row is inflated with a null parent and stored in the tag along with its holder,
            // ready for reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.pb_my_system_address_lv_item, null);
            mViewHolder.addrTextView = (TextView) convertView.findViewById(R.id.tv_sys_addr_item);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        mViewHolder.addrTextView.setText(getItem(position));
        if (currentIndex == position) {
            mViewHolder.addrTextView.setTextColor(context.getResources().getColor(R.color.pb_color1));

        } else {
            mViewHolder.addrTextView.setTextColor(context.getResources().getColor(R.color.pb_color18));
        }
        return convertView;
    }

    class ViewHolder {
        TextView addrTextView;
    }


}
