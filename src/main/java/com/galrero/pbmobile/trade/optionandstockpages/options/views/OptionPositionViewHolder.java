/*
 * Vertical layout for the position page that inflates its content into itself, exposing the header
 * GridView and the position ListView. The two setAdapter overloads are chosen by the adapter's
 * type: the header adapter goes to the grid and the position adapter to the list. Item clicks are
 * forwarded only from the list.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionPositionAdapter;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionPostionHeaderAdapter;

/**
 * 期权持仓页视图：上方资金/盈亏表格，下方持仓列表
 */
public class OptionPositionViewHolder extends LinearLayout {
    private final GridView headerGridView;
    private final ListView positionListView;

    public OptionPositionViewHolder(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.pb_qq_position_view, this, true);
        headerGridView = findViewById(R.id.pb_qq_position_header_grid);
        positionListView = findViewById(R.id.pb_qq_position_list);
    }

    /**
     * Exposed so the grid can be handed to the OptionPostionHeaderAdapter constructor, which sets
     * its column count.
     */
    public GridView getHeaderGridView() {
        return headerGridView;
    }

    public void setAdapter(OptionPostionHeaderAdapter adapter) {
        headerGridView.setAdapter(adapter);
    }

    public void setAdapter(OptionPositionAdapter adapter) {
        positionListView.setAdapter(adapter);
    }

    public void setOnItemClickedListener(AdapterView.OnItemClickListener listener) {
        positionListView.setOnItemClickListener(listener);
    }
}
