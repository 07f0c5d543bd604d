/*
 * Static helpers for the trade detail pages: option floating gain, market value, gain percentage,
 * distinct quote contracts from trade rows, a price-crossed check and direction text. Each numeric
 * string goes through toDecimal, so null, blank or non-numeric text such as "----" counts as zero
 * instead of throwing. Money results are rounded half-up to two decimals and returned as plain
 * strings without exponent notation.
 */
package com.galrero.pbmobile.trade.tradedetailpages.utils;

import android.text.TextUtils;

import com.galrero.uimanager.data.PbCodeInfo;
import com.galrero.uimanager.data.PbTradeData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 交易详情页的计算规则：期权浮动盈亏、市值、盈亏比例
 */
public class PbTradeDetailUtils {

    /**
     * Accepts an optional sign, then digits with an optional fraction, or a fraction with a
     * leading dot: "1.", ".5" and "-3" match; ".", "1e5" and "1,000" do not.
     */
    private static final Pattern NUMERIC = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)$");

    /**
     * 是否为数字串，如 "12"、"-0.5"；"----"、空串、null 都不是
     */
    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Trimming lets " 12 " count as numeric; toDecimal trims the same way, so BigDecimal never
        // sees the surrounding spaces.
        return NUMERIC.matcher(str.trim()).matches();
    }

    /**
     * 浮动盈亏：权利方 (现价 - 成本价) x 数量 x 合约单位，义务方取反；保留两位小数
     */
    public static String calFloatingGain(boolean isQuanLi, String price, String costPrice, double unit, String qty) {
        // Example: price 1.25, cost 1.00, qty 2, unit 10000 gives 0.25 x 2 x 10000 = 5000.00 for
        // the holder and -5000.00 for the writer.
        BigDecimal gain = toDecimal(price).subtract(toDecimal(costPrice))
                .multiply(toDecimal(qty))
                .multiply(BigDecimal.valueOf(unit));
        if (!isQuanLi) {
            gain = gain.negate();
        }
        return gain.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 市值：现价 x 合约乘数 x 数量；保留两位小数
     */
    public static String calShiZhi(boolean isQuanLi, String price, double multiplier, String qty) {
        // Example: price 0.5, multiplier 10000, qty 3 gives "15000.00"; a non-numeric price or qty
        // makes it "0.00".
        BigDecimal value = toDecimal(price).multiply(BigDecimal.valueOf(multiplier)).multiply(toDecimal(qty));
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 浮动盈亏比例：(现价 - 成本价) / 成本价，百分数保留两位小数，如 "25.00%"；成本价为0时返回 "-"
     */
    public static String calFloatingGainPercent(boolean isQuanLi, String price, String costPrice) {
        BigDecimal cost = toDecimal(costPrice);
        // Dividing by zero would throw ArithmeticException, so a zero, missing or non-numeric cost
        // returns "-" first.
        if (cost.signum() == 0) {
            return "-";
        }
        // Multiplying by 100 before dividing makes the two-decimal scale apply to the percent:
        // price 1.25, cost 1.00 gives 25 / 1.00 = "25.00%".
        BigDecimal percent = toDecimal(price).subtract(cost)
                .multiply(BigDecimal.valueOf(100))
                .divide(cost, 2, RoundingMode.HALF_UP);
        return percent.toPlainString() + "%";
    }

    private static BigDecimal toDecimal(String str) {
        return isNumeric(str) ? new BigDecimal(str.trim()) : BigDecimal.ZERO;
    }
    /**
     * 交易记录（字段 54 市场、63 合约）转换成行情合约后去重（市场相同且代码不分大小写相同算同一合约），保持首次出现的顺序
     */
    public static List<PbCodeInfo> getDistinctHQCodes(JSONArray tradeRows) {
        List<PbCodeInfo> result = new ArrayList<>();
        if (tradeRows == null) {
            return result;
        }
        // Each element is cast to JSONObject, so a non-object element throws ClassCastException.
        // Duplicates are found by a linear scan of the result list.
        for (Object obj : tradeRows) {
            JSONObject row = (JSONObject) obj;
            StringBuffer hqCode = new StringBuffer();
            int hqMarket = PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode(row.getAsString("54"), row.getAsString("63"), hqCode, null);
            boolean contained = false;
            for (PbCodeInfo codeInfo : result) {
                if (codeInfo.MarketID == hqMarket && hqCode.toString().equalsIgnoreCase(codeInfo.ContractID)) {
                    contained = true;
                    break;
                }
            }
            if (!contained) {
                // The market is narrowed to short, and the kept code keeps the letter case of its
                // first occurrence.
                result.add(new PbCodeInfo((short) hqMarket, hqCode.toString()));
            }
        }
        return result;
    }

    /**
     * 最新价是否已穿越委托价：买单最新价不高于委托价，卖单最新价不低于委托价；无最新价（<=0）不算
     */
    public static boolean isPriceCrossed(boolean isBuy, double latestPrice, double orderPrice) {
        if (latestPrice <= 0) {
            return false;
        }
        return isBuy ? latestPrice <= orderPrice : latestPrice >= orderPrice;
    }

    /**
     * 委托/成交的方向文字：字段 261 为 1 且非开仓为 "行权"，否则按 112（0 买）与 117（0 开仓）得 买开/买平/卖开/卖平
     */
    public static String getDirectionText(JSONObject row) {
        // A missing or non-numeric 117 reads as zero and so counts as opening; the same holds for
        // 112, which then counts as buying.
        boolean isOpen = toDecimal(row.getAsString("117")).signum() == 0;
        if (!isOpen && toDecimal(row.getAsString("261")).compareTo(BigDecimal.ONE) == 0) {
            return "行权";
        }
        boolean isBuy = toDecimal(row.getAsString("112")).signum() == 0;
        return (isBuy ? "买" : "卖") + (isOpen ? "开" : "平");
    }
}
