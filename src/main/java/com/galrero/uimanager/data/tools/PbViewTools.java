/*
 * Turns fields of a quote record into display text and raw values, and counts calendar days up to
 * a yyyyMMdd date. getStringByFieldID reads the now price through getPriceByFieldNo, so a zero
 * there, from no quote or an unknown field, shows as the empty marker. Field ids other than the
 * now price and the strike date also give the marker.
 */
package com.galrero.uimanager.data.tools;

import android.text.TextUtils;

import com.galrero.uimanager.data.PbStockRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 行情记录字段的显示文字与取值
 */
public class PbViewTools {

    /** 字段号：最新价 */
    public static final int FIELD_NOW_PRICE = 5;
    /** 字段号：期权到期日 */
    public static final int FIELD_STRIKE_DATE = 308;

    /** 无数据时的显示 */
    public static final String EMPTY_STRING = "----";

    /**
     * 字段的显示文字：价格按合约的小数位格式化，无行情（0）或无此数据时为 "----"
     */
    public static String getStringByFieldID(PbStockRecord record, int fieldId) {
        if (record == null) {
            return EMPTY_STRING;
        }
        switch (fieldId) {
            case FIELD_NOW_PRICE: {
                double price = getPriceByFieldNo(fieldId, record);
                if (price == 0) {
                    return EMPTY_STRING;
                }
                // Rounds half up to the record's decimals, with a negative count taken as 0: 2.345
                // at two decimals gives "2.35", and 3.1 at three gives "3.100".
                return BigDecimal.valueOf(price).setScale(Math.max(record.PriceDecimal, 0), RoundingMode.HALF_UP).toPlainString();
            }
            case FIELD_STRIKE_DATE: {
                if (record.OptionRecord == null || TextUtils.isEmpty(record.OptionRecord.StrikeDate)) {
                    return EMPTY_STRING;
                }
                return record.OptionRecord.StrikeDate;
            }
            default:
                return EMPTY_STRING;
        }
    }

    /**
     * 价格字段的原始值，无行情时为 0
     */
    public static double getPriceByFieldNo(int fieldNo, PbStockRecord record) {
        if (record == null) {
            return 0;
        }
        switch (fieldNo) {
            case FIELD_NOW_PRICE:
                return record.NowPrice;
            default:
                return 0;
        }
    }

    /**
     * 从今天到 day（yyyyMMdd）的天数：今天为 0，已过为负；日期无效时返回 -1
     */
    public static int getDaysDruationFromToday(String day) {
        if (TextUtils.isEmpty(day)) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Strict parsing rejects impossible dates such as a 30th of February, which then return -1
        // instead of rolling over into March.
        format.setLenient(false);
        Date target;
        try {
            target = format.parse(day.trim());
        } catch (ParseException e) {
            return -1;
        }
        Calendar today = Calendar.getInstance();
        // Today is cut to local midnight and the parsed date is already at midnight, so the
        // difference is whole days: tomorrow gives 86,400,000 ms and so 1.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar end = Calendar.getInstance();
        end.setTime(target);
        long diff = end.getTimeInMillis() - today.getTimeInMillis();
        // 按日历日计算，避免夏令时造成的不足一天
        return (int) Math.round(diff / (24.0 * 60 * 60 * 1000));
    }
}
