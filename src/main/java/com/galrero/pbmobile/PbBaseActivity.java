/*
 * Base activity for the app's screens. On creation it checks the application status; if the app is
 * not initialized, it reinitializes the app and finishes instead of building the screen. Otherwise
 * it runs onPreCreated, registers a connectivity receiver if the global flag shows none is
 * registered, adds itself to PbActivityStack and calls onSuccessfulCreate. onResume and onPause
 * work as a pair: resume starts page monitoring and hands mBaseHandler to the page's UI listener
 * and several singleton managers, and pause stops monitoring and clears those handlers. Fragment
 * switches record mCurrentFragment, and requestHqPush forwards to that fragment.
 */
package com.galrero.pbmobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.platModule.PbModuleObject;
import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.customui.PbAlertDialog;
import com.galrero.pbmobile.customui.PbCHScrollView;
import com.galrero.pbmobile.register.PbRegisterManager;
import com.galrero.pbmobile.startup.PbStartupActivity;
import com.galrero.pbmobile.stockdetail.PbMarketDetailActivity;
import com.galrero.pbmobile.stockdetail.PbOneStockMarketDetailActivity;
import com.galrero.pbmobile.upgrade.PbUpgradeManager;
import com.galrero.pbmobile.utils.PbAutoRefreshHqWithNetworkInter;
import com.galrero.pbmobile.utils.PbBaiduMonitor;
import com.galrero.pbmobile.utils.PbUmengMonitor;
import com.galrero.pbmobile.ytz.PbYTZSystemParamManager;
import com.galrero.platform.PbPlatMainController;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.cloudroom.PbCloudroomManager;
import com.galrero.uimanager.data.fingerprint.PbFingerPrintManager;
import com.galrero.uimanager.uicontroll.PbUIListener;
import com.galrero.uimanager.uicontroll.PbUIManager;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Activity基类
 *
 */
public abstract class PbBaseActivity extends FragmentActivity implements
        PbBroadCastReceiver.NetworkConnectListener, PbAutoRefreshHqWithNetworkInter {
    private static final String TAG = "BaseActivity";
    protected int mOwner = -1;
    protected int mReceiver = -1;
    /**
     * Page id used as the key for PbUIManager registration and listener lookup in onResume and
     * onPause; it stays 0 unless a subclass sets it.
     */
    protected int mPagerId;
    /**
     * Handler passed to the UI listener and managers on resume; it stays null unless a subclass
     * assigns it, and then null is what they receive.
     */
    protected Handler mBaseHandler = null;
    public PbCHScrollView mTouchView;
    protected List<PbCHScrollView> mHScrollViews = new ArrayList<PbCHScrollView>();
    protected List<PbCHScrollView> mSelfHScollViews = new ArrayList<PbCHScrollView>();
    /**
     * Non-null only in the activity that registered the connectivity receiver in onCreate;
     * onDestroy uses it to decide whether to unregister.
     */
    PbBroadCastReceiver networkReceiver;

    TextView titleView;
    ImageView titleImageView;

    /**
     * Declared final so subclasses cannot override it; since super is not called, nothing is
     * written to outState, fragment state included.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved
    }

    public void addHViews(PbCHScrollView hScrollView) {

    }

    protected int pauseHQSubscribe(int marketId, int nowPageId, int pageSize, String stockList) {
        PbModuleObject moduleObj = new PbModuleObject();
        if (moduleObj.mModuleObj == null) {
            PbPlatMainController.getInstance().queryModule("PbModuleHQ", 0, moduleObj);
        }

        // queryModule fills moduleObj as an out-parameter; a still-null module means the HQ module
        // could not be obtained, reported as -1 instead of unsubscribing.
        if (moduleObj.mModuleObj == null)
            return -1;

        PbHQService hqService = ((PbHQService) moduleObj.mModuleObj);
        return hqService.HQUnSubscribe(marketId, nowPageId, pageSize, stockList);
    }

    /**
     * Listener for mPagerId, fetched in onResume and again in onPause; regHandler and unRegHandler
     * act on whichever was fetched last.
     */
    private PbUIListener uiListener;

    private PopupWindow popupWindow;

    private FragmentManager fragmentManager = null;
    protected Fragment mCurrentFragment = null;

    /**
     * Read here only in onDestroy, where all its callbacks and messages are removed when it is
     * non-null.
     */
    private Handler pendingHandler;
    private Runnable pendingRunnable;

    @Override
    public Resources getResources() {
        return super.getResources();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Finishes every activity in the stack and starts PbStartupActivity with NEW_TASK and
     * CLEAR_TASK, so the existing task is cleared and the startup screen becomes its root; this
     * activity then finishes as well.
     */
    public void onAppRestore() {
        PbActivityStack.getInstance().finishAllActivity();
        Intent intent = new Intent(PbBaseActivity.this, PbStartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 被系统强杀后重新启动
        super.onCreate(savedInstanceState);

        // Any status other than 1 makes the activity reinitialize the app and finish before
        // onPreCreated, receiver registration and stack registration run, so onDestroy later finds
        // networkReceiver null and leaves the global flag alone.
        if (PbApplication.APP_STATUS != 1) {//未进行初始化
            PbLog.i("liunianprint:", "reInitApp");
            PbApplication.reInitApp();
            PbBaseActivity.this.finish();
            return;
        }

        // Hook for subclasses that runs after the status check and before receiver and stack
        // registration; it is empty here.
        onPreCreated();

        // The global flag limits the network receiver to one registration across all activities.
        // Only the activity that registered it holds networkReceiver and unregisters it in
        // onDestroy, and clears the flag there, so the next activity created registers again.
        if (!PbGlobalData.getInstance().mIsBroadcastRegited) {
            //注册网络监听
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new PbBroadCastReceiver();
            registerReceiver(networkReceiver, intentFilter);
            networkReceiver.setNetworkConnectListener(this);
            PbGlobalData.getInstance().mIsBroadcastRegited = true;
        }

        //添加到堆栈管理
        PbActivityStack.getInstance().addActivity(this);

        onSuccessfulCreate(savedInstanceState);
    }

    public void onPreCreated() {

    }

    /**
     * Runs only after a successful status check; subclasses that override it without calling super
     * skip registerXg.
     */
    public void onSuccessfulCreate(android.os.Bundle savedInstanceState) {
        PbYTZSystemParamManager.getInstance().registerXg();
    }

    /**
     * 查找View，并自动转换成传进来的指定的类型而不用再强制转换
     *
     * @param id
     * @return
     */
    public <T> T findViewByIdAutoCast(int id) {
        // Unchecked cast with the type inferred from the assignment target, so a wrong type throws
        // ClassCastException at the caller's assignment rather than inside this method.
        return (T) this.findViewById(id);
    }


    @Override
    public void finish() {
        // The activity leaves PbActivityStack when finish is called, before it is destroyed.
        PbActivityStack.getInstance().remove(this);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is consumed and only logged; other keys and a short menu
        // press go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.isLongPress()) {
                PbLog.i(TAG, "menu long press");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Activity对外类内部回调,子类应该重载
     */
    public void onScrollChanged(int x, int y, int oldX, int oldY) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The page name is computed on each resume, so a title set after creation is picked up.
        startMonitorPage();
        PbUmengMonitor.uMengOnResume();

        // When the global network status is down, only a toast is shown; resuming continues as
        // normal.
        if (!PbGlobalData.getInstance().getNetWorkStatus()) {
            Toast.makeText(PbBaseActivity.this, "当前网络不可用，请检查你的网络设置", Toast.LENGTH_SHORT).show();
        }

        PbUIManager uiManager = PbUIManager.getInstance();
        // Registers mPagerId as the top page and gives this activity's handler to its listener;
        // onPause calls unRegHandler on the listener for the same page id.
        uiManager.registerTop(mPagerId);
        uiListener = uiManager.getUIListener(mPagerId);
        if (uiListener != null) {
            uiListener.regHandler(mBaseHandler);
        }

        // Each manager gets this handler on resume and null on pause, so the most recently resumed
        // activity's handler is the one they hold until it pauses.
        PbUpgradeManager.getInstance().setUIHandler(mBaseHandler);
        PbRegisterManager.getInstance().setUIHandler(mBaseHandler);
        PbJYDataManager.getInstance().setHandler(mBaseHandler);
        PbCloudroomManager.getInstance().setUIHandler(mBaseHandler, this);
        PbFingerPrintManager.getInstance().setUIHandler(mBaseHandler, this);
    }

    /**
     * Re-attaches mBaseHandler to the listener fetched last; does nothing before onResume or
     * onPause has run, or when no listener exists for mPagerId.
     */
    public void regHandler() {
        if (uiListener != null) {
            uiListener.regHandler(mBaseHandler);
        }
    }

    /**
     * Detaches by registering a null handler, whereas onPause calls the listener's own
     * unRegHandler.
     */
    public void unRegHandler() {
        if (uiListener != null) {
            uiListener.regHandler(null);
        }
    }

    private String pageName;
    /**
     * Defaults the page name to the class name and replaces it with the title view's text when the
     * layout has that view; the two detail activities use a different title id. For example, a
     * PbMarketDetailActivity without tv_llayout_middle_up reports its class name. The name is kept
     * in pageName so onPause ends monitoring under the same name.
     */
    private void startMonitorPage() {
        pageName = this.getClass().getName();
        boolean isStockPage = false;
        if (this instanceof PbMarketDetailActivity
                || this instanceof PbOneStockMarketDetailActivity) {
            isStockPage = true;
        }

        // This local variable shadows the titleView field, which is left untouched.
        TextView titleView = findViewById(isStockPage ? R.id.tv_llayout_middle_up : R.id.tv_public_head_middle_name);
        if (titleView != null) {
            pageName = titleView.getText().toString();
        }
        PbBaiduMonitor.switchMonitorPage(true, this, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PbBaiduMonitor.switchMonitorPage(false, this, pageName);
        PbUmengMonitor.uMengOnPause();

        PbUIManager uiManager = PbUIManager.getInstance();
        // The listener is looked up again rather than reused, and the field is overwritten with
        // the result.
        uiListener = uiManager.getUIListener(mPagerId);
        if (uiListener != null)
            uiListener.unRegHandler();

        PbUpgradeManager.getInstance().setUIHandler(null);
        PbRegisterManager.getInstance().setUIHandler(null);
        PbJYDataManager.getInstance().setHandler(null);
        PbCloudroomManager.getInstance().setUIHandler(null, null);
        PbFingerPrintManager.getInstance().setUIHandler(null, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
            PbGlobalData.getInstance().mIsBroadcastRegited = false;
        }

        //从堆栈移除
        PbActivityStack.getInstance().removeActivity(this);

        // Dismisses the popup, if one is set, before the activity goes away.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        // Passing null removes every pending callback and message, so none runs after the activity
        // is destroyed.
        if (pendingHandler != null) {
        	pendingHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    /**
     * Switches the container from targetFragment to initFragment. With no target, it just shows or
     * adds initFragment. Otherwise it hides the target and adds or shows initFragment, tagged by
     * its class name. Two fragments of the same class count as no switch, so the method returns
     * before touching either of them.
     */
    protected void turnToFragment(Fragment targetFragment, Fragment initFragment, int container, Bundle argument) {
        if (targetFragment == null) {
            showFragment(container, initFragment);
            mCurrentFragment = initFragment;
        } else {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            String targetName = targetFragment.getClass().getName();
            String initName = initFragment.getClass().getName();
            if (targetName.equalsIgnoreCase(initName)) {//未切换fragment 不用处理
                return;
            }
            if (argument != null && !argument.isEmpty()) {   // 将丢失的bundle值补上
                // Merges argument into initFragment's existing arguments in place, so initFragment
                // must already have an arguments Bundle.
                initFragment.getArguments().putAll(argument);
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out,android.R.anim.fade_in,android.R.anim.fade_out);
            // Running pending transactions first means the isAdded check below sees any earlier
            // add that was queued but not yet executed.
            fragmentManager.executePendingTransactions();    // 执行fragment队列，确保出栈时操作正确
            if (!initFragment.isAdded()) {
                transaction.hide(targetFragment).add(container, initFragment, initName);
            } else {
                transaction.hide(targetFragment).show(initFragment);
            }
            mCurrentFragment = initFragment;
            // commitAllowingStateLoss lets the switch go through even after state has been saved;
            // onSaveInstanceState saves nothing here anyway.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows initFragment if it is already added, otherwise adds it to container tagged with its
     * class name; unlike turnToFragment, it hides no other fragment and sets no animation.
     */
    private void showFragment(int container, Fragment initFragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        String initName = initFragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (initFragment.isAdded()) {
            transaction.show(initFragment);
        } else {
            transaction.add(container,initFragment,initName);
        }
        mCurrentFragment = initFragment;
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {

    }

    public void processPushNoticeDialog(JSONObject object){
        if (object != null){
            // Expects the data entry to be a JSON array of JSON objects; any other type fails with
            // ClassCastException at this cast or in the loop.
            JSONArray array = (JSONArray)object.get("data");
            if (array != null && array.size() > 0){
                StringBuilder builder = new StringBuilder();
                // Concatenates the key "190" value of each element with no separator and skips
                // elements without it; for example, values "A" and "B" give "AB".
                for (JSONObject o : (Iterable<JSONObject>) (Iterable) array){
                    String message = o.getAsString("190");
                    if (message != null){
                        builder.append(message);
                    }
                }

                // The dialog is built on the activity returned by PbActivityStack's
                // currentActivity, not necessarily this one, and is shown even when no element had
                // the key, in which case the text is empty.
                new PbAlertDialog(PbActivityStack.getInstance().currentActivity()).builder()
                        .setTzxxMsg(builder.toString())
                        .setCancelable(false).setCanceledOnTouchOutside(false)
                        .setNegativeButton("确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
            }
        }
    }

    /**
     * Reads the stock app's package name and download URL from PbGlobalData and passes them to
     * doWithThirdApp with a fixed prompt.
     */
    protected void procZqOpenAccount(){
        String packageName = PbGlobalData.getInstance().getStockApp().packageName;
        String message = "开户APP未安装，是否前往下载！";
        String downLoadUrl = PbGlobalData.getInstance().getStockApp().downloadUrl;
        doWithThirdApp(packageName,message,downLoadUrl);
    }

    /**
     * Launches the installed app for packageName, or otherwise asks the user whether to open
     * downLoadUrl with a VIEW intent; it returns silently if any argument is null or empty.
     */
    protected void doWithThirdApp(String packageName,String message,String downLoadUrl){
        if (packageName == null || packageName.isEmpty()){
            return;
        }

        if (message == null || message.isEmpty()){
            return;
        }

        if (downLoadUrl == null){
            return;
        }

        if (downLoadUrl.isEmpty()){
            return;
        }

        Intent intent = null;
        PackageManager packageManager = this.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable entry, and that case leads to the download prompt.
        intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null){
            startActivity(intent);
        }else {
            PbAlertDialog alertDialog = new PbAlertDialog(this).builder()
                    .setTitle("提示")
                    .setMsg(message)
                    .setCancelable(false).setCanceledOnTouchOutside(false)
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

            alertDialog.setPositiveButton("确定",new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri oUrl = Uri.parse(downLoadUrl);
                    intent.setData(oUrl);
                    try{
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            alertDialog.show();

        }
    }

    /**
     * Forwards to the current fragment only when it implements the same interface; a null current
     * fragment or any other fragment type is skipped.
     */
    @Override
    public void requestHqPush() {
        PbLog.d("行情==>连接恢复,重新订阅行情信息,当前fragment:"+mCurrentFragment);
        if (this.mCurrentFragment != null && this.mCurrentFragment instanceof PbAutoRefreshHqWithNetworkInter) {
            ((PbAutoRefreshHqWithNetworkInter) mCurrentFragment).requestHqPush();
        }
    }
}
