/*
 * A FrameLayout that inflates a layout holding one ListView into itself and forwards setAdapter to
 * that list; the entrust page subclass reuses the same layout.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionListAdapter;

/**
 * 期权当日成交页视图：成交列表（委托页 OptionEntrustViewHolder 同样只有一个列表）
 */
public class OptionDealingsViewholder extends FrameLayout {
    private final ListView dealingsListView;

    public OptionDealingsViewholder(Context context) {
        super(context);
        // attachToRoot is true, so this frame itself is the root view of the page.
        LayoutInflater.from(context).inflate(R.layout.pb_qq_list_view, this, true);
        dealingsListView = findViewById(R.id.pb_qq_list);
    }

    public void setAdapter(OptionListAdapter adapter) {
        dealingsListView.setAdapter(adapter);
    }
}
