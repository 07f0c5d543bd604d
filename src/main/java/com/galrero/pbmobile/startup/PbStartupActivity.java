/*
 * Gates the app's first screen: it marks the app as started, makes sure the privacy terms are
 * agreed, then asks for permissions and opens trade login. If agreement is still needed, it shows
 * the privacy dialog and waits for the agreement flag to be written to preferences, observed
 * through a change listener. Two flags stop a second permission check or a second launch. Passing
 * permissions opens the login page once and finishes; denying them exits the app.
 */
package com.galrero.pbmobile.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.utils.PbPermissionUtils;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.uicontroll.PbUICommand;
import com.galrero.uimanager.uicontroll.PbUIManager;

/**
 * 启动页：初始化应用状态，隐私条款同意、权限通过后打开交易登录页面（802002）。
 * 不是PbBaseActivity：它在 APP_STATUS != 1 时也必须能运行。
 */
public class PbStartupActivity extends Activity implements PbPermissionUtils.onPermissionPassedCallback {
    private static final String TAG = "PbStartupActivity";

    /** 隐私条款同意记录（PbPrivacyPoliciesDialog 写入） */
    public static final String PREF_FILE = "MySettingConfig";
    /**
     * Boolean read with default false, so the dialog shows until true is written under this key.
     */
    public static final String PREF_KEY_PRIVACY_POLICY = "PREF_KEY_PRIVACY_POLICY";

    private PbPermissionUtils mPermissionUtils;
    /**
     * Set once and never reset, so each instance requests permissions at most once.
     */
    private boolean mPermissionChecking = false;
    private boolean mStarted = false;

    /** 同意记录写入时继续启动（SharedPreferences只弱引用监听者，这里持有它） */
    private SharedPreferences mPrivacyPrefs;
    /**
     * The listener fires for every key in the file; it continues only for the agreement key and
     * only once its value reads true.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrivacyListener = (prefs, key) -> {
        if (PREF_KEY_PRIVACY_POLICY.equals(key) && isPrivacyAgreed()) {
            stopWatchingPrivacy();
            checkPermissions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, before the stack registration and layout.
        PbApplication.APP_STATUS = 1;
        PbActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.pb_startup_activity);

        // Empty policy content means there is nothing to agree to, so the dialog is skipped.
        if (isPrivacyAgreed() || PbGlobalData.getInstance().getPrivacyPoliciesContent().isEmpty()) {
            // 已同意，或没有配置隐私条款
            checkPermissions();
        } else {
            // The listener is registered before the dialog shows, so an agreement written by the
            // dialog cannot be missed.
            mPrivacyPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            mPrivacyPrefs.registerOnSharedPreferenceChangeListener(mPrivacyListener);
            new PbPrivacyPoliciesDialog(this).show();
        }
    }

    private boolean isPrivacyAgreed() {
        return PbPreferenceEngine.getInstance().getBoolean(PREF_FILE, PREF_KEY_PRIVACY_POLICY, false);
    }

    private void stopWatchingPrivacy() {
        if (mPrivacyPrefs != null) {
            mPrivacyPrefs.unregisterOnSharedPreferenceChangeListener(mPrivacyListener);
            mPrivacyPrefs = null;
        }
    }

    private void checkPermissions() {
        // Blocks repeat calls, for example from onCreate and the listener, and any call once the
        // page is finishing.
        if (mPermissionChecking || isFinishing()) {
            return;
        }
        mPermissionChecking = true;
        mPermissionUtils = new PbPermissionUtils();
        mPermissionUtils.checkPermissionAndRequireIt(this, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only replies to this utility's own request code are forwarded.
        if (mPermissionUtils != null && requestCode == mPermissionUtils.permissionRequestCode) {
            mPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPermissionPassed() {
        // 只跳转一次
        if (mStarted || isFinishing()) {
            return;
        }
        mStarted = true;
        PbLog.d(TAG, "privacy agreed and permissions passed, open trade login");
        Intent intent = new Intent();
        // The page id goes both into the intent extra and into the command.
        intent.putExtra("pageId", PbUIManager.PAGE_TRADE_LOGIN);
        PbUIManager.getInstance().execUICommand(new PbUICommand(PbUIManager.PAGE_TRADE_LOGIN, this, intent, false));
        finish();
    }

    @Override
    public void onPermissionDenied() {
        // Without the permissions the whole app exits instead of staying on this page.
        PbActivityStack.getInstance().AppExit(false);
    }

    @Override
    public void finish() {
        // The activity leaves PbActivityStack as soon as finish is called, before the destroy
        // callback.
        PbActivityStack.getInstance().remove(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the listener in case the page is destroyed before agreement arrives.
        stopWatchingPrivacy();
        PbActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
