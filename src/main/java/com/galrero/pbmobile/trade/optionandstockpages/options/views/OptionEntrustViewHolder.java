/*
 * The same single-list view as OptionDealingsViewholder; T only narrows the Context type the
 * constructor takes.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.views;

import android.content.Context;

/**
 * 期权当日委托页视图：委托列表
 *
 * @param <T> 创建视图的 Context 类型
 */
public class OptionEntrustViewHolder<T extends Context> extends OptionDealingsViewholder {

    public OptionEntrustViewHolder(T context) {
        super(context);
    }
}
