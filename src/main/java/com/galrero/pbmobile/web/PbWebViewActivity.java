/*
 * Shows the page whose address arrives in the launching intent's "url" extra. JavaScript is on,
 * links stay inside the view through the plain WebViewClient, and the header title follows each
 * loaded page's title. Back steps through the web history before leaving the activity, and the
 * view is destroyed together with the activity.
 */
package com.galrero.pbmobile.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.uimanager.uidefine.PbUIPageDef;

/**
 * 网页（页面号900004）：WebView打开Intent中"url"给出的地址
 */
public class PbWebViewActivity extends PbBaseActivity {
    public static final String EXTRA_URL = "url";

    private WebView mWebView;
    private TextView mTitleView;

    @Override
    public void onPreCreated() {
        mPagerId = PbUIPageDef.PBPAGE_ID_H5_NATIVE;
    }

    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {
        super.onSuccessfulCreate(savedInstanceState);
        setContentView(R.layout.pb_web_view_activity);

        ImageView back = findViewById(R.id.img_public_head_left_back);
        // The header arrow goes through onBackPressed, so it also steps back in the web history
        // before closing the page.
        back.setOnClickListener(v -> onBackPressed());
        mTitleView = findViewById(R.id.tv_public_head_middle_name);

        mWebView = findViewById(R.id.wv_web_page);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitleView.setText(title);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no url, or an empty one, nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    /** 网页可后退时先后退 */
    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            // Cleared after destroy, so a later onBackPressed falls through to super instead of
            // touching the destroyed view.
            mWebView = null;
        }
        super.onDestroy();
    }
}
