/*
 * Builds a PopupWindow around a ListView and, if the anchor is attached to a window, drops it down
 * under the anchor right in the constructor. Items come later through setContent. A click reports
 * the item's position to the callback, if one is set, and closes the window.
 */
package com.galrero.pbmobile.customui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galrero.pbmobile.R;

/**
 * 下拉选择弹出窗: 创建即在 anchor 下方弹出, setContent 给出选项列表, 点选一项后回调
 * PopWindowCallBack.onItemChosen(位置) 并关闭.
 */
public class PbMoreKLinePopWindow {

    /**
     * 选中一项时回调, currentIndex 为该项在列表中的位置.
     */
    public interface PopWindowCallBack {
        void onItemChosen(int currentIndex);
    }

    private final PopupWindow mPopupWindow;
    private final ListView mListView;
    private PopWindowCallBack mCallBack;

    /**
     * @param needpreempt true 时弹出窗获得焦点(返回键先关闭它); false 时页面保持焦点,
     *                    点弹出窗外部即关闭.
     */
    public PbMoreKLinePopWindow(Context context, View anchor, boolean needpreempt) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pb_more_kline_popwindow, null);
        mListView = contentView.findViewById(R.id.lv_more_kline_pop);
        // mCallBack is read at click time, so the callback may be set after construction and after
        // showing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mCallBack != null) {
                    mCallBack.onItemChosen(position);
                }
                mPopupWindow.dismiss();
            }
        });

        // Example: a 300 px anchor gives a 300 px wide popup, while a null anchor or one not laid
        // out yet (width 0) falls back to WRAP_CONTENT.
        int width = anchor != null && anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(needpreempt);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.pb_pop_bg)));
        // Without a window token the anchor is not attached, so the popup is created but not
        // shown, and nothing in this class shows it later.
        if (anchor != null && anchor.getWindowToken() != null) {
            mPopupWindow.showAsDropDown(anchor);
        }
    }

    public void setContent(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void setPopWindowCallback(PopWindowCallBack callBack) {
        mCallBack = callBack;
    }
}
