/*
 * Settings screen that copies saved MySettingConfig booleans onto three toggles and a cloud/local
 * radio pair, and writes each change straight back under the same key. onPreCreated binds the
 * views and attaches the listeners before initSettings applies the saved states. Because of that
 * order, any setChecked call in initSettings that changes a state also runs the matching listener.
 * Choosing the cloud or local side also updates the self-stock parameters, and choosing cloud
 * pushes local data to the cloud. The remaining rows only open other settings screens.
 */
package com.galrero.pbmobile.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.hq.myhq.PbMyHqHeadSettingActivity;
import com.galrero.pbmobile.systembartint.PbSystemBarEngine;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbSelfStockManager;

import net.minidev.json.JSONObject;

public class PbSystemSettingActivity extends PbBaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private RelativeLayout titleSettingLayout;
    private RelativeLayout averageLineLayout;
    private RelativeLayout indicatorLayout;
    private RadioGroup selfSyncGroup;
    private RadioButton cloudSideRadio;
    private RadioButton localSideRadio;
    /**
     * Row for the self-stock sync choice, hidden for guest logins.
     */
    private View selfSyncLayout;

    private ToggleButton yujingMsgToggle;
    private ToggleButton systemMsgToggle;

    private ToggleButton crosslineFollowToggle;
    private RelativeLayout myHqLayout;

    @Override
    public void onPreCreated() {
        super.onPreCreated();
        setContentView(R.layout.pb_my_system_setting_activity);
        new PbSystemBarEngine(this).setBlueStatusBarTint();
        startMonitorPage();

        initSettings();
    }

    /**
     * Accepts messages that pass preHandleMessage but acts on none of them.
     */
    PbHandler handler = new PbHandler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (b == null) {
                return;
            }

            if (preHandleMessage(msg)) {
                int reservId = b.getInt("reservId");
                int functionNo = b.getInt("functionNO");
                JSONObject jData = (JSONObject) b.getSerializable("jData");
                switch (msg.what) {
                    default:
                        break;
                }
            }
        }
    };

    private ImageView backButton;
    private TextView titleView;
    /**
     * 自定义标题栏控件
     */
    private void startMonitorPage(){
        backButton = (ImageView)findViewById(R.id.img_public_head_left_back);
        backButton.setImageResource(R.drawable.pb_my_setting_back_selector);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_public_head_middle_name);
        titleView.setText(R.string.IDS_XiTongSheZhi);
        titleView.setVisibility(View.VISIBLE);

        // These three toggles map one-to-one onto the preference keys read in initSettings and
        // written in onCheckedChanged.
        yujingMsgToggle = (ToggleButton) findViewById(R.id.tb_yujing_msg_setting);
        systemMsgToggle = (ToggleButton) findViewById(R.id.tb_system_msg_setting);
        crosslineFollowToggle = (ToggleButton) findViewById(R.id.tb_crossline_follow_setting);

        yujingMsgToggle.setOnCheckedChangeListener(this);
        systemMsgToggle.setOnCheckedChangeListener(this);
        crosslineFollowToggle.setOnCheckedChangeListener(this);

        titleSettingLayout = (RelativeLayout) findViewById(R.id.rlayout_title_setting);
        titleSettingLayout.setOnClickListener(this);

        myHqLayout = (RelativeLayout) findViewById(R.id.rlayout_myhq_setting);
        myHqLayout.setOnClickListener(this);

        averageLineLayout = (RelativeLayout) findViewById(R.id.rlayout_average_line_setting);
        averageLineLayout.setOnClickListener(this);

        indicatorLayout = (RelativeLayout) findViewById(R.id.rlayout_indicator_setting);
        indicatorLayout.setOnClickListener(this);

        selfSyncGroup = (RadioGroup) findViewById(R.id.rgroup_self_sync_setting);
        selfSyncGroup.setOnCheckedChangeListener(this);
        cloudSideRadio = (RadioButton) findViewById(R.id.rb_cloud_side);
        localSideRadio = (RadioButton) findViewById(R.id.rb_local_side);
        View selfSyncUpLine = findViewById(R.id.self_sync_upline);
        View selfSyncDownline = findViewById(R.id.self_sync_downline);
        selfSyncLayout = findViewById(R.id.rlayout_self_sync_setting);

        // For a guest login, the sync row and its upper divider are hidden; the lower divider
        // stays visible.
        if(PbGlobalData.getInstance().isGuestLogin()) {
            selfSyncUpLine.setVisibility(View.GONE);
            selfSyncLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置初始化
     *
     */
    private void initSettings() {
        // Missing keys read as false, so a fresh install shows every toggle off and the cloud side
        // selected.
        boolean isYujing = PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "IsYuJingMsgSet", false);
        boolean isSystem = PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "IsSystemMsgSet", false);
        boolean isSelfSync = PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "IsSelfSyncSet", false);
        boolean isCrosslineFollow = PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "PREF_KEY_IS_CROSSLINE_FOLLOW_KLINE", false);

        if (isYujing) {
            yujingMsgToggle.setChecked(true);
        } else {
            yujingMsgToggle.setChecked(false);
        }

        if (isSystem) {
            systemMsgToggle.setChecked(true);
        } else {
            systemMsgToggle.setChecked(false);
        }

        RadioButton normalButton;
        RadioButton selectedButton;
        // IsSelfSyncSet false means the cloud side and true means the local side. The selected
        // button is drawn in pb_color15 and the other in pb_color17, matching the group listener.
        if (!isSelfSync) {
            cloudSideRadio.setChecked(true);
            localSideRadio.setChecked(false);
            normalButton = localSideRadio;
            selectedButton = cloudSideRadio;
        }
        else {
            cloudSideRadio.setChecked(false);
            localSideRadio.setChecked(true);
            normalButton = cloudSideRadio;
            selectedButton = localSideRadio;
        }
        selectedButton.setTextColor(getResources().getColor(R.color.pb_color15));
        normalButton.setTextColor(getResources().getColor(R.color.pb_color17));

        // Set last, after the sync pair, so each control reflects its own key.
        crosslineFollowToggle.setChecked(isCrosslineFollow);
    }

    /**
     * 点击事件
     *
     */
    @Override
    public void onClick(View v) {
        // The average-line and indicator launches are wrapped so that a failed start is ignored
        // and the screen stays open.
        int vId = v.getId();

        if (vId == R.id.img_public_head_left_back) {
            finish();
        } else if (vId == R.id.rlayout_myhq_setting) {
            Intent intent = new Intent(this, PbMyHqHeadSettingActivity.class);
            startActivity(intent);

        } else if (vId == R.id.rlayout_title_setting) {
            Intent intent = new Intent(this, PbTitleSettingActivity.class);
            startActivity(intent);

        } else if (vId == R.id.rlayout_average_line_setting) {
            try {
                Intent intent = new Intent(this, PbMyAverageLineSettingActivity.class);
                startActivity(intent);
            }
            catch (Exception e) {
            }

        } else if (vId == R.id.rlayout_indicator_setting) {
            try {
                Intent intent = new Intent(this, PbIndicatorSettingActivity.class);
                startActivity(intent);
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Buttons are matched by view id, and each toggle writes its checked state to its own key.
        if (buttonView.getId() == yujingMsgToggle.getId()) {
            if (isChecked) {
                PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "IsYuJingMsgSet", true);
            } else {
                PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "IsYuJingMsgSet", false);
            }
        } else if (buttonView.getId() == systemMsgToggle.getId()) {
            if (isChecked) {
                PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "IsSystemMsgSet", true);
            } else {
                PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "IsSystemMsgSet", false);
            }
        } else if (buttonView.getId() == crosslineFollowToggle.getId()) {
            // Saves isChecked directly, which has the same effect as the two-branch form used for
            // the other toggles.
            PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "PREF_KEY_IS_CROSSLINE_FOLLOW_KLINE", isChecked);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The cloud side saves false, passes the cloud certify token and user id to the self-stock
        // manager, and then pushes local self-stock data to the cloud with mode "3".
        if (checkedId == R.id.rb_cloud_side) {
            cloudSideRadio.setTextColor(getResources().getColor(R.color.pb_color15));
            localSideRadio.setTextColor(getResources().getColor(R.color.pb_color17));
            PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "IsSelfSyncSet", false);
            PbSelfStockManager.getInstance().modifySelfStockParam(false, PbGlobalData.getInstance().getCloudCertifyToken(), PbGlobalData.getInstance().getCloudCertifyUserId());
            PbSelfStockManager.getInstance().updateLocaltoCloud(mOwner, mReceiver, "3");
        } else if (checkedId == R.id.rb_local_side) {
            // The local side saves true and updates the self-stock parameters only; it makes no
            // upload call.
            localSideRadio.setTextColor(getResources().getColor(R.color.pb_color15));
            cloudSideRadio.setTextColor(getResources().getColor(R.color.pb_color17));
            PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "IsSelfSyncSet", true);
            PbSelfStockManager.getInstance().modifySelfStockParam(true, PbGlobalData.getInstance().getCloudCertifyToken(), PbGlobalData.getInstance().getCloudCertifyUserId());
        }
    }
}
