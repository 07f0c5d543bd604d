/*
 * Static guards: a main-thread check and a test that treats null and empty collections alike.
 */
package com.galrero.pbmobile.trade.optionandstockpages.utils;

import android.os.Looper;

import java.util.Collection;

/**
 * 期权/股票交易页的通用检查
 */
public class OptionStockUtils {

    /**
     * 在主线程调用时抛出异常，用于只能在工作线程执行的计算
     */
    public static void checkIfMainThread(String msg) {
        // On a thread without a Looper, myLooper() is null, which never equals the main looper, so
        // no exception is thrown.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(msg);
        }
    }

    /**
     * null 或没有元素
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
