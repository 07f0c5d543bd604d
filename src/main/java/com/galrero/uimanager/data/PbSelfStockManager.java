/*
 * Keeps the self-stock sync direction and the cloud credentials that modifySelfStockParam sets,
 * and uploads the locally saved self-stock list to the cloud service whose address comes from the
 * global settings. updateLocaltoCloud snapshots the credentials under the instance lock. It builds
 * one JSON body from them, the org number, the caller's owner and receiver and the list read from
 * preferences, then posts it asynchronously; the shown callbacks only log the outcome. Until
 * modifySelfStockParam supplies a token and a userId, every upload is skipped.
 */
package com.galrero.uimanager.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.httputils.PbAsyncHttpClient;
import com.galrero.commutils.httputils.PbAsyncHttpResponseHandler;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.entity.StringEntity;

/**
 * 自选股管理: 记住自选同步方向(以本地为准 / 以云端为准)和云端认证信息(token, userId),
 * 并把本地保存的自选股列表上传到云端自选股服务(配置项 CloudSelfStockURL).
 * 本地列表保存在偏好文件 SELF_STOCK_FILE 的 KEY_SELF_STOCK_LIST 下, 是 JSON 数组文本.
 */
public class PbSelfStockManager {
    private static final String TAG = "PbSelfStockManager";

    /** 本地自选股列表所在的偏好文件和键 */
    public static final String SELF_STOCK_FILE = "pb_self_stock";
    public static final String KEY_SELF_STOCK_LIST = "SelfStockList";

    private static final int HTTP_TIMEOUT = 20000;

    private static PbSelfStockManager instance;

    /** true: 以本地为准; false: 以云端为准 */
    private boolean mIsLocalSide = false;
    /**
     * Empty means not certified; modifySelfStockParam turns null into empty, so updateLocaltoCloud
     * can test isEmpty directly.
     */
    private String mCloudToken = "";
    private String mCloudUserId = "";

    private PbSelfStockManager() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized PbSelfStockManager getInstance() {
        if (instance == null) {
            instance = new PbSelfStockManager();
        }
        return instance;
    }

    /**
     * 修改自选同步参数.
     *
     * @param isLocalSide true 以本地为准, false 以云端为准
     * @param token       云端认证 token
     * @param userId      云端用户 id
     */
    public synchronized void modifySelfStockParam(boolean isLocalSide, String token, String userId) {
        mIsLocalSide = isLocalSide;
        mCloudToken = token == null ? "" : token;
        mCloudUserId = userId == null ? "" : userId;
    }

    /**
     * 把本地自选股列表上传到云端. 没有云端认证信息或未配置服务地址时不上传.
     *
     * @param owner    请求发起者
     * @param receiver 应答接收者
     * @param type     上传方式, 原样交给云端服务
     */
    public void updateLocaltoCloud(int owner, int receiver, String type) {
        String token;
        String userId;
        // Both values are read under the lock modifySelfStockParam takes, so one upload never
        // pairs a token from one call with a userId from another.
        synchronized (this) {
            token = mCloudToken;
            userId = mCloudUserId;
        }
        String url = PbGlobalData.getInstance().getSetting(PbGlobalData.KEY_CLOUD_SELF_STOCK_URL);
        if (url.isEmpty()) {
            PbLog.d(TAG, "no cloud self-stock url, upload skipped");
            return;
        }
        // The url is checked first, so with no configured address the credentials are never
        // examined.
        if (token.isEmpty() || userId.isEmpty()) {
            PbLog.d(TAG, "not certified by the cloud, upload skipped");
            return;
        }

        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("token", token);
        json.put("orgNumber", PbGlobalData.getInstance().getJGID());
        json.put("type", type);
        json.put("owner", owner);
        json.put("receiver", receiver);
        // The list is sent as a JSON array, not as text.
        json.put("selfStockList", getLocalSelfStockList());

        StringEntity entity = new StringEntity(json.toJSONString(), "utf-8");
        entity.setContentType("application/json");

        PbAsyncHttpClient client = new PbAsyncHttpClient();
        client.setTimeout(HTTP_TIMEOUT);
        // The post returns at once and the result arrives only on the callbacks below, so the
        // caller learns nothing about the outcome from this method.
        client.post(PbGlobalData.getInstance().getContext(), url, entity, "application/json;charset=UTF-8",
                new PbAsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        // An upload counts as accepted only when the reply parses to a JSON object
                        // whose "code" is "0"; a null reply, or any other value, is logged as
                        // refused.
                        Object reply = content == null ? null : JSONValue.parse(content);
                        String code = reply instanceof JSONObject ? ((JSONObject) reply).getAsString("code") : null;
                        if ("0".equals(code)) {
                            PbLog.d(TAG, "self-stock list uploaded");
                        } else {
                            PbLog.d(TAG, "self-stock upload refused: " + content);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        PbLog.d(TAG, "self-stock upload failed: " + error);
                    }
                });
    }

    /**
     * 本地保存的自选股列表; 没有时为空数组.
     */
    private JSONArray getLocalSelfStockList() {
        Context context = PbGlobalData.getInstance().getContext();
        // Without a context the preferences cannot be opened, so an empty list is sent instead.
        if (context == null) {
            return new JSONArray();
        }
        SharedPreferences sp = context.getSharedPreferences(SELF_STOCK_FILE, Context.MODE_PRIVATE);
        // A missing key reads as "[]", and a stored value that does not parse to an array also
        // yields an empty array.
        Object list = JSONValue.parse(sp.getString(KEY_SELF_STOCK_LIST, "[]"));
        return list instanceof JSONArray ? (JSONArray) list : new JSONArray();
    }
}
