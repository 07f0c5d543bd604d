/*
 * A HorizontalScrollView subclass that only forwards the three standard view constructors, so it
 * can be inflated from XML and built in code with its parent's behaviour.
 */
package com.galrero.pbmobile.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 横向滚动视图; 页面(PbBaseActivity)以此类型保存其横向滚动的列表视图.
 */
public class PbCHScrollView extends HorizontalScrollView {

    public PbCHScrollView(Context context) {
        super(context);
    }

    public PbCHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PbCHScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
