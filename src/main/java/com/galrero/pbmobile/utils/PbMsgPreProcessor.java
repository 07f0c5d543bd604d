/*
 * A message hook, plus a static helper that returns the object as this interface, or null when it
 * is null or another type.
 */
package com.galrero.pbmobile.utils;

import android.os.Message;

/**
 * 消息预处理器：页面的Handler在分发消息前先交给它处理
 */
public interface PbMsgPreProcessor {

    void preHandleMsg(Message msg);

    static PbMsgPreProcessor checkObject(Object obj) {
        if (null == obj) return null;
        return obj instanceof PbMsgPreProcessor ? (PbMsgPreProcessor) obj : null;
    }
}
