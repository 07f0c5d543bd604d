/*
 * Shows the privacy-policy dialog built from text held in PbGlobalData and acts on the buttons
 * that the configuration defines. show() marks a link inside the message that opens the policy URL
 * in the in-app H5 page. It then creates one or two buttons from comma-separated function codes
 * and names. Code "1" means agree: PREF_KEY_PRIVACY_POLICY is saved at once when no mark URL is
 * set, and otherwise only after the mark upload answers with code "0". Any other code exits the
 * app.
 */
package com.galrero.pbmobile.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.commutils.httputils.PbAsyncHttpClient;
import com.galrero.commutils.httputils.PbBinaryHttpResponseHandler;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.pbytzui.PbRiskBookDialog;
import com.galrero.pbmobile.utils.PbActivityUtils;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.uicontroll.PbUICommand;
import com.galrero.uimanager.uicontroll.PbUIManager;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.entity.StringEntity;

/**
 * 隐私条款－弹出框
 */
public class PbPrivacyPoliciesDialog {

    /**
     * Must be an Activity, because startBrowserWithUrl casts it to one to open the link page.
     */
    private Context context;
    private PbRiskBookDialog riskDialog;

    public PbPrivacyPoliciesDialog(Context context) {
        this.context = context;
        // The dialog is not cancelable, so it closes only through the configured buttons.
        riskDialog = new PbRiskBookDialog(context)
                .builder()
                .setCancelable(false);
    }

    public void show() {

        String privacyPoliciesContent = PbGlobalData.getInstance().getPrivacyPoliciesContent();
        // With no policy content the dialog is never shown and no button actions can run.
        if (privacyPoliciesContent.isEmpty()) {
            return;
        }
        // Turns each literal backslash-n pair in the stored text into a real line break before the
        // span positions are computed.
        privacyPoliciesContent = privacyPoliciesContent.replace("\\n", "\n");
        String privacyPoliciesTitle = PbGlobalData.getInstance().getprivacyPoliciesTitle();
        String privacyPoliciesBtnFunc = PbGlobalData.getInstance().getPrivacyPoliciesBtnFunc();
        String privacyPoliciesBtnName = PbGlobalData.getInstance().getPrivacyPoliciesBtnName();
        String privacyPoliciesTxtLink = PbGlobalData.getInstance().getPrivacyPoliciesTxtLink();

        riskDialog.setTitle(privacyPoliciesTitle);
        //人为加入隐私条款超链接
        int linkStart = privacyPoliciesContent.indexOf(privacyPoliciesTxtLink);
        int linkEnd = linkStart + privacyPoliciesTxtLink.length(); //计算链接的结束位置

        // When the link text is not found, the span falls back to the tail of the message. For
        // example, 100 characters of content give positions 95 to 99, the four characters before
        // the last.
        if (linkStart == -1) {
            linkStart = privacyPoliciesContent.length() - 5;
            linkEnd = privacyPoliciesContent.length() - 1;
        }
        SpannableString string = new SpannableString(privacyPoliciesContent);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String privacyPoliciesUrl = PbGlobalData.getInstance().getprivacyPoliciesUrl();
                startBrowserWithUrl(privacyPoliciesUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true); //下划线
                ds.setColor(Color.BLUE);//设置链接字体颜色
            }
        };
        string.setSpan(clickableSpan, linkStart, linkEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        riskDialog.setMsgWithSpannableString(string);

        // Codes and names are paired by position, so the names need at least as many entries as
        // the codes used here.
        String[] clickFunctions = privacyPoliciesBtnFunc.split(",");
        String[] clickName = privacyPoliciesBtnName.split(",");

        // A single code makes only a positive button. With two or more codes, the second goes on
        // the positive button and the first on the negative one, so "0,1" puts agree on the
        // positive button and exit on the negative. Codes after the second are ignored.
        if (clickFunctions.length <= 1) {
            riskDialog.setPositiveButton(clickName[0], view -> {
                onButtonClick(clickFunctions[0]);
            }).setPositiveButtonTXTColor(getButtonTextColor(clickFunctions[0]));
        } else if (clickFunctions.length >= 2) {
            riskDialog.setPositiveButton(clickName[1], view -> {
                onButtonClick(clickFunctions[1]);
            }).setPositiveButtonTXTColor(getButtonTextColor(clickFunctions[1]))
                    .setNegativeButton(clickName[0], view -> {
                        onButtonClick(clickFunctions[0]);
                    }).setNegativeButtonTXTColor(getButtonTextColor(clickFunctions[0]));
        }

        riskDialog.show();
    }

    /**
     * Code "1" gets pb_color1 and every other code gets pb_color17, so the agree button is colored
     * differently from the rest.
     */
    private int getButtonTextColor(String type) {
        int color = 0;
        if ("1".equals(type)) {
            color = context.getResources().getColor(R.color.pb_color1);
        } else {
            color = context.getResources().getColor(R.color.pb_color17);
        }
        return color;
    }

    private void onButtonClick(String type) {
        if ("1".equals(type)) {  //上传隐私条款留痕
            if (!TextUtils.isEmpty(PbGlobalData.getInstance().getPrivacyPoliciesMarkUrl())) {
                uploadPrivacyMark(PbGlobalData.getInstance().getPrivacyPoliciesMarkUrl());
            }else{
                savePrivacyAgreed();
            }
        } else {//退出APP
            PbActivityStack.getInstance().AppExit(false);
        }
    }

    private  void savePrivacyAgreed(){
        PbPreferenceEngine engine = PbPreferenceEngine.getInstance();
        engine.saveBoolean("MySettingConfig","PREF_KEY_PRIVACY_POLICY",true);
    }



    /**
     * 在浏览器页面打开链接
     */
    public void startBrowserWithUrl(String link) {
        // An empty link does nothing. Otherwise the URL travels to the H5 page as the "url" extra.
        if (TextUtils.isEmpty(link))
            return;

        Intent intent = new Intent();
        intent.putExtra("url", link);
        PbUICommand command = new PbUICommand(PbUIPageDef.PBPAGE_ID_H5_NATIVE, (Activity) context, intent, false);
        PbUIManager.getInstance().execUICommand(command);

    }


    /**
     * 上传留痕
     */
    private void uploadPrivacyMark(String url) {
        PbAsyncHttpClient httpClient = new PbAsyncHttpClient();
        // The request times out after 20000 ms.
        httpClient.setTimeout(20000);

        JSONObject json = new JSONObject();
        String[] allowedTypes = new String[]{"application/json;charset=UTF-8"};
        // The body is built from the hardware id of the current top activity, the device brand and
        // model, the app version and a fixed internal version string.
        Activity currentActivity = PbActivityStack.getInstance().currentActivity();

        json.put("uuid", PbActivityUtils.getHardInfo(currentActivity));
        json.put("phoneBrand",Build.BRAND);// 手机品牌
        json.put("phoneModel",Build.MODEL);// 手机型号
        json.put("clientVer",PbGlobalData.getInstance().getAppVersion());
        json.put("internalVer","pbver:3.5.3.0(2018-04-13)");

        try {
            StringEntity s = new StringEntity(json.toJSONString(), "utf-8");
            s.setContentType("application/json");
            s.setContentEncoding("UTF-8");

            // allowedTypes limits which response content types the binary handler accepts.
            httpClient.post(currentActivity, url, s, "application/json", new PbBinaryHttpResponseHandler(allowedTypes) {
                @Override
                protected void handleMessage(Message message) {
                    // Exceptions raised while the base class dispatches a response are caught and
                    // printed, so they do not propagate out of the handler.
                    try {
                        super.handleMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(int statusCode, byte[] binaryData) {
                    super.onSuccess(statusCode, binaryData);

                    String str = new String(binaryData);
                    JSONObject json = (JSONObject) JSONValue.parse(str);
                    PbLog.d("隐私条款留痕返回" + str);
                    // 解析json串失败，退出
                    if (null == json) {
                        return;
                    }
                    String errNo = json.getAsString("code");
                    // getAsString gives a number as text, so a string "0" and a numeric 0 both count.
                    if ("0".equals(errNo)) {//留痕成功，记录已同意
                        savePrivacyAgreed();
                    }
                }

                // A failed upload is only logged, and the agreement flag stays unset.
                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    PbLog.d("隐私条款留痕失败onFailure");
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });

        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }

}
