/*
 * A process-wide store for settings read from a JSON asset and for runtime state shared across
 * pages. init reads the asset into a string map, turning every value into text; it then reads the
 * connectivity state and resets the runtime fields. The typed getters all go through getSetting,
 * which gives an empty string for an absent key, so a missing or broken file leaves every setting
 * empty instead of failing. Settings, network status, the cid list and login info are guarded by
 * the instance lock; the current option, the token info and the context are not.
 */
package com.galrero.uimanager.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.galrero.commutils.fileutils.PbLog;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * 全局数据：配置文件 assets/pb_settings.json 中的设置（隐私条款、云认证、机构号、委托超时等），
 * 以及运行时状态（网络状态、交易cid列表、当前期权、云认证令牌、登录信息等）。
 */
public class PbGlobalData {

    /** 配置文件名（src/main/assets） */
    public static final String SETTINGS_FILE = "pb_settings.json";

    // 配置项名称
    public static final String KEY_PRIVACY_TITLE = "PrivacyPoliciesTitle";
    public static final String KEY_PRIVACY_CONTENT = "PrivacyPoliciesContent";
    public static final String KEY_PRIVACY_BTN_FUNC = "PrivacyPoliciesBtnFunc";
    public static final String KEY_PRIVACY_BTN_NAME = "PrivacyPoliciesBtnName";
    public static final String KEY_PRIVACY_TXT_LINK = "PrivacyPoliciesTxtLink";
    public static final String KEY_PRIVACY_URL = "PrivacyPoliciesUrl";
    public static final String KEY_PRIVACY_MARK_URL = "PrivacyPoliciesMarkUrl";
    public static final String KEY_CLOUD_CERTIFY_URL = "CloudCertifyURL";
    public static final String KEY_CLOUD_SELF_STOCK_URL = "CloudSelfStockURL";
    public static final String KEY_JGID = "JGID";
    public static final String KEY_POBO_NUMBER = "PoboNumber";
    public static final String KEY_WT_TIMEOUT = "WtTimeout";
    public static final String KEY_TRADE_SUPPORT = "TradeSupport";
    public static final String KEY_STOCK_APP_PACKAGE = "StockAppPackageName";
    public static final String KEY_STOCK_APP_DOWNLOAD_URL = "StockAppDownloadUrl";

    /** 委托超时缺省值（秒） */
    private static final int DEFAULT_WT_TIMEOUT = 20;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PbGlobalData instance;

    /**
     * The application context is kept when it is available, so the singleton does not hold on to
     * an activity.
     */
    private Context mContext;
    /** 配置文件内容（setSetting可覆盖） */
    private final HashMap<String, String> mSettings = new HashMap<>();

    /** 网络监听是否已注册（全局只注册一次） */
    public boolean mIsBroadcastRegited = false;

    /**
     * Starts true, so before init runs the app counts as connected.
     */
    private boolean mNetWorkStatus = true;

    /** 连接出错、等待恢复的交易cid */
    private final ArrayList<Integer> mJYCidArray = new ArrayList<>();

    private PbCodeInfo mCurrentOption;

    /** 云认证返回的 loginUser */
    private JSONObject mCloudCertifyTokenInfo;

    private String mLoginName = "";
    private int mLoginType = 0;
    private String mLoginPwd = "";

    /** 证券开户APP */
    public static class StockApp {
        public String packageName;
        public String downloadUrl;

        public StockApp(String packageName, String downloadUrl) {
            this.packageName = packageName;
            this.downloadUrl = downloadUrl;
        }
    }

    private PbGlobalData() {
    }

    /**
     * Class-level synchronization makes concurrent first calls create only one instance.
     */
    public static synchronized PbGlobalData getInstance() {
        if (instance == null) {
            instance = new PbGlobalData();
        }
        return instance;
    }

    /**
     * 由 PbApplication.onCreate 调用：保存context，读取配置文件，读取当前网络状态
     */
    public synchronized void init(Context context) {
        // Falls back to the given context if getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Cleared before loading, so calling init again drops setSetting overrides and keys that
        // are no longer in the file.
        mSettings.clear();
        loadSettings();
        // Must run after mContext is set, because readNetworkStatus uses it to reach the
        // connectivity service.
        mNetWorkStatus = readNetworkStatus();
        // 进程启动时的运行状态
        mIsBroadcastRegited = false;
        mJYCidArray.clear();
        mCurrentOption = null;
        mCloudCertifyTokenInfo = null;
        // An empty name makes isGuestLogin true until setLoginInfo is called with a name.
        setLoginInfo("", 0, "");
    }

    private void loadSettings() {
        try (InputStream in = mContext.getAssets().open(SETTINGS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies the asset in 4 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8, so the Chinese text in the settings comes through intact.
            Object parsed = JSONValue.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
            if (parsed instanceof JSONObject) {
                for (java.util.Map.Entry<String, Object> e : ((JSONObject) parsed).entrySet()) {
                    // Every value is stored as text: a number 30 becomes "30", a nested object
                    // becomes its JSON text, and a JSON null becomes "".
                    mSettings.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            } else {
                PbLog.d("PbGlobalData", SETTINGS_FILE + " is not a JSON object");
            }
        } catch (Exception e) {
            // A missing or unreadable asset is only logged; the map stays empty and every setting
            // reads as "".
            PbLog.d("PbGlobalData", "read " + SETTINGS_FILE + " failed: " + e);
        }
    }

    private boolean readNetworkStatus() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service, or no active network, counts as disconnected.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            // On an unexpected error, the store assumes it is connected, which matches the field's
            // starting value.
            return true;
        }
    }

    /** 配置文件中的原始值；无此项时返回空串 */
    public synchronized String getSetting(String key) {
        String value = mSettings.get(key);
        // A missing key gives "" instead of null, so callers can use string methods without null
        // checks.
        return value == null ? "" : value;
    }

    /** 修改一项配置（测试中把URL指向本机） */
    public synchronized void setSetting(String key, String value) {
        // A null value is stored as is, but getSetting reads it back as "".
        mSettings.put(key, value);
    }

    public Context getContext() {
        return mContext;
    }

    //>> 隐私条款 ***************************************************************************

    public String getprivacyPoliciesTitle() {
        return getSetting(KEY_PRIVACY_TITLE);
    }

    public String getPrivacyPoliciesContent() {
        return getSetting(KEY_PRIVACY_CONTENT);
    }

    public String getPrivacyPoliciesBtnFunc() {
        return getSetting(KEY_PRIVACY_BTN_FUNC);
    }

    public String getPrivacyPoliciesBtnName() {
        return getSetting(KEY_PRIVACY_BTN_NAME);
    }

    public String getPrivacyPoliciesTxtLink() {
        return getSetting(KEY_PRIVACY_TXT_LINK);
    }

    public String getprivacyPoliciesUrl() {
        return getSetting(KEY_PRIVACY_URL);
    }

    public String getPrivacyPoliciesMarkUrl() {
        return getSetting(KEY_PRIVACY_MARK_URL);
    }

    //>> 机构、云认证 ***********************************************************************

    public String getCloudCertifyURL() {
        return getSetting(KEY_CLOUD_CERTIFY_URL);
    }

    /** 机构号 */
    public String getJGID() {
        return getSetting(KEY_JGID);
    }

    public String getPoboNumber() {
        return getSetting(KEY_POBO_NUMBER);
    }

    /** 委托超时（秒）；配置缺失或非法时为20 */
    public int getWtTimeout() {
        try {
            // Example: " 30 " gives 30; "0" or "-5" falls back to 20; "" or "abc" throws
            // NumberFormatException and also gives 20.
            int timeout = Integer.parseInt(getSetting(KEY_WT_TIMEOUT).trim());
            return timeout > 0 ? timeout : DEFAULT_WT_TIMEOUT;
        } catch (NumberFormatException e) {
            return DEFAULT_WT_TIMEOUT;
        }
    }

    /** 是否支持该交易登录类型（配置为逗号分隔的登录类型列表） */
    public boolean isTradeSupport(String loginType) {
        if (loginType == null) {
            return false;
        }
        // Example: with the setting "7, 10", the login type "10" matches after trimming, and "8"
        // does not.
        for (String type : getSetting(KEY_TRADE_SUPPORT).split(",")) {
            if (type.trim().equals(loginType.trim())) {
                return true;
            }
        }
        return false;
    }

    public StockApp getStockApp() {
        // A new object on each call; each field is "" when it is not configured.
        return new StockApp(getSetting(KEY_STOCK_APP_PACKAGE), getSetting(KEY_STOCK_APP_DOWNLOAD_URL));
    }

    //>> 网络状态 ***************************************************************************

    public synchronized boolean getNetWorkStatus() {
        return mNetWorkStatus;
    }

    public synchronized void setNetWorkStatus(boolean connected) {
        mNetWorkStatus = connected;
    }

    //>> 交易cid ****************************************************************************

    /** 连接出错、等待恢复的交易cid列表 */
    public synchronized ArrayList<Integer> getJYCidArray() {
        // Returns the list itself, not a copy, so changes made through it show up here.
        return mJYCidArray;
    }

    /** 记下连接出错的cid（已在列表中则不重复） */
    public synchronized void keepCidForJY(int cid) {
        // contains compares boxed Integers by value, so a cid that is already waiting is not added
        // twice.
        if (!mJYCidArray.contains(cid)) {
            mJYCidArray.add(cid);
        }
    }

    public synchronized void removeCid(int cid) {
        // Boxing is needed: remove(int) would remove by index, while remove(Integer) removes the
        // matching cid.
        mJYCidArray.remove(Integer.valueOf(cid));
    }

    //>> 当前期权 ***************************************************************************

    public void setCurrentOption(PbCodeInfo codeInfo) {
        mCurrentOption = codeInfo;
    }

    public PbCodeInfo getCurrentOption() {
        return mCurrentOption;
    }

    //>> 云认证令牌 *************************************************************************

    public void setCloudCertifyTokenInfo(JSONObject loginUser) {
        mCloudCertifyTokenInfo = loginUser;
    }

    public String getCloudCertifyToken() {
        // Gives "" when no token info has been set, or when it has no "token" field.
        return mCloudCertifyTokenInfo == null ? "" : nullToEmpty(mCloudCertifyTokenInfo.getAsString("token"));
    }

    public String getCloudCertifyUserId() {
        return mCloudCertifyTokenInfo == null ? "" : nullToEmpty(mCloudCertifyTokenInfo.getAsString("userId"));
    }

    //>> 登录信息 ***************************************************************************

    public synchronized void setLoginInfo(String name, int type, String pwd) {
        // Null is stored as "", so isGuestLogin and the getters never meet a null.
        mLoginName = nullToEmpty(name);
        mLoginType = type;
        mLoginPwd = nullToEmpty(pwd);
    }

    public synchronized String getLoginName() {
        return mLoginName;
    }

    public synchronized int getLoginType() {
        return mLoginType;
    }

    public synchronized String getLoginPwd() {
        return mLoginPwd;
    }

    /** 游客：没有人登录 */
    public synchronized boolean isGuestLogin() {
        return mLoginName.isEmpty();
    }

    //>> 设备信息 ***************************************************************************

    /** 本机第一个非回环IPv4地址；没有时为空串 */
    public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, and the loop
            // then ends at once.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // The first match in enumeration order wins; IPv6 and loopback addresses are
                    // skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            PbLog.d("PbGlobalData", "getLocalIpAddress: " + e);
        }
        return "";
    }

    /** 系统信息，例如 "Android 15;SDK 35;Pixel" */
    public String getAndroidInfo() {
        return "Android " + Build.VERSION.RELEASE + ";SDK " + Build.VERSION.SDK_INT + ";" + Build.MODEL;
    }

    /** 应用版本名（清单中的 versionName） */
    public String getAppVersion() {
        if (mContext != null) {
            try {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                // The manifest may leave versionName unset, and the method then falls through to
                // "".
                if (info.versionName != null) {
                    return info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                PbLog.d("PbGlobalData", "getAppVersion: " + e);
            }
        }
        // Before init, mContext is null, so the version reads as "".
        return "";
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
