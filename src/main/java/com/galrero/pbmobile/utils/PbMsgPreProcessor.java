package com.galrero.pbmobile.utils;

import android.os.Message;

/**
 * 消息预处理器：页面的Handler在分发消息前先交给它处理
 */
public interface PbMsgPreProcessor {

    void preHandleMsg(Message msg);

    static PbMsgPreProcessor checkObject(Object obj) {
        return PbMsgPreProcessor$$CC.checkObject$$STATIC$$(obj);
    }
}
