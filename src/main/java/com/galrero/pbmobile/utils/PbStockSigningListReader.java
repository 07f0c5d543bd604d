package com.galrero.pbmobile.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 签约列表读取：6402 应答中字段 "284" 是账户已签约业务的列表，逗号分隔（如 "1,3,5"）。
 * Each parse replaces the list held before; an empty or missing text means nothing is signed.
 */
public class PbStockSigningListReader {
    private static final PbStockSigningListReader instance = new PbStockSigningListReader();

    private final List<String> mSignedList = new ArrayList<String>();

    private PbStockSigningListReader() {
    }

    public static PbStockSigningListReader getInstance() {
        return instance;
    }

    public synchronized void parseString(String signingList) {
        mSignedList.clear();
        if (TextUtils.isEmpty(signingList)) {
            return;
        }
        for (String item : signingList.split(",")) {
            String value = item.trim();
            if (!value.isEmpty() && !mSignedList.contains(value)) {
                mSignedList.add(value);
            }
        }
    }

    /**
     * The signed items of the last parsed list, in their order.
     */
    public synchronized List<String> getSignedList() {
        return Collections.unmodifiableList(new ArrayList<String>(mSignedList));
    }
}
