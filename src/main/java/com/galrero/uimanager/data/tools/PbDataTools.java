package com.galrero.uimanager.data.tools;

import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbMarketBasicInfo;
import com.galrero.uimanager.data.PbMarketInfo;
import com.galrero.uimanager.data.PbTradeData;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据工具: market kinds by the scheme the quote data carries (each market's Kind, and the group
 * flag bits of the market info), and order status rules by the trade server's status scheme.
 */
public class PbDataTools {

    /** 个股期权市场 */
    public static final String KIND_QQ = "QQ";
    /** 期货市场 (期货, and 期货期权 in groups with the option flag) */
    public static final String KIND_QH = "QH";
    /** 证券市场 */
    public static final String KIND_ZQ = "ZQ";
    /** 贵金属现货 */
    public static final String KIND_GJSXH = "GJSXH";
    /** 上海黄金 (现货, and 延期 in groups with the deferred flag) */
    public static final String KIND_SHGOLD = "SHGOLD";
    /** 现货 */
    public static final String KIND_XH = "XH";

    private static final Pattern CP_PATTERN = Pattern.compile("^(.*\\d-?[CP]-?)(\\d.*)$");

    private static boolean isKind(int market, String kind) {
        PbMarketBasicInfo info = PbHQDataManager.getInstance().getMarketInfo().getItemByMarket((short) market);
        return info != null && kind.equalsIgnoreCase(info.Kind);
    }

    private static boolean hasFlag(int groupFlag, int bit) {
        return bit != 0 && (groupFlag & bit) != 0;
    }

    private static PbMarketInfo scheme() {
        return PbHQDataManager.getInstance().getMarketInfo();
    }

    /** 个股期权 */
    public static boolean isStockQiQuan(int market) {
        return isKind(market, KIND_QQ);
    }

    /** 期货 (not an option group) */
    public static boolean isStockQH(int market, int groupFlag) {
        return isKind(market, KIND_QH) && !hasFlag(groupFlag, scheme().GroupFlagOption);
    }

    /** 期货期权: a futures market's group with the option flag */
    public static boolean isStockQHQiQuan(int market, int groupFlag) {
        return isKind(market, KIND_QH) && hasFlag(groupFlag, scheme().GroupFlagOption);
    }

    /** 证券 */
    public static boolean isStockZQ(int market, int groupFlag) {
        return isKind(market, KIND_ZQ);
    }

    /** 贵金属现货 */
    public static boolean isStockGJSXH(int market, int groupFlag) {
        return isKind(market, KIND_GJSXH);
    }

    /** 上海黄金现货 (not a deferred group) */
    public static boolean isStockSHGoldXH(int market, int groupFlag) {
        return isKind(market, KIND_SHGOLD) && !hasFlag(groupFlag, scheme().GroupFlagDeferred);
    }

    /** 上海黄金延期 (T+D) */
    public static boolean isStockSHGoldTD(int market, int groupFlag) {
        return isKind(market, KIND_SHGOLD) && hasFlag(groupFlag, scheme().GroupFlagDeferred);
    }

    /** 现货 */
    public static boolean isStockXH(int market, int groupFlag) {
        return isKind(market, KIND_XH);
    }

    /**
     * Splits an option's name for two-line display after its call/put mark: "50ETF购12月2800" ->
     * ["50ETF购", "12月2800"], "cu2703C80000" -> ["cu2703C", "80000"].
     *
     * @param out receives the two parts (cleared first)
     * @return false (out left empty) when the text has no such mark with text after it
     */
    public static boolean separateStringByGouGuorCP(String text, ArrayList<String> out) {
        if (out == null) {
            return false;
        }
        out.clear();
        if (text == null) {
            return false;
        }
        int idx = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '购' || c == '沽') {
                idx = i;
                break;
            }
        }
        if (idx > 0 && idx < text.length() - 1) {
            out.add(text.substring(0, idx + 1));
            out.add(text.substring(idx + 1));
            return true;
        }
        Matcher m = CP_PATTERN.matcher(text);
        if (m.matches()) {
            out.add(m.group(1));
            out.add(m.group(2));
            return true;
        }
        return false;
    }

    /** 委托全部成交 */
    public static boolean isTradeSucceed(String status) {
        return PbTradeData.isFilledStatus(status);
    }

    /** 委托可撤 (已报, 部成) */
    public static boolean isCDStatusEnabled(String status) {
        return PbTradeData.isCancellableStatus(status);
    }
}
