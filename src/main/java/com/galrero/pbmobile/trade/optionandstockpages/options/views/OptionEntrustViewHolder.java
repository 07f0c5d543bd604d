package com.galrero.pbmobile.trade.optionandstockpages.options.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionEntrustAdapter;

/**
 * 期权当日委托页视图：委托列表
 *
 * @param <T> 创建视图的 Context 类型
 */
public class OptionEntrustViewHolder<T extends Context> extends FrameLayout {
    private final ListView entrustListView;

    public OptionEntrustViewHolder(T context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.pb_qq_list_view, this, true);
        entrustListView = findViewById(R.id.pb_qq_list);
    }

    public void setAdapter(OptionEntrustAdapter adapter) {
        entrustListView.setAdapter(adapter);
    }
}
