/*
 * Checks a fixed set of runtime permissions (phone state, and external storage write and read) and
 * drives the request flow for one activity. When something is missing, checkPermissionAndRequireIt
 * attaches a PbLifecycleFragment. On its first resume it sends the system request. Later resumes
 * re-check: either a blocking dialog leading to the app's settings page appears, or the fragment
 * is removed and success is reported. The activity must forward its onRequestPermissionsResult
 * here, and that path also reports success or reopens the dialog with the refused permissions. The
 * callback, dialog and fragment are instance fields that each new check overwrites.
 */
package com.galrero.pbmobile.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.customui.PbAlertDialog;
import com.galrero.uimanager.data.PbGlobalData;

import io.reactivex.annotations.Nullable;

import java.util.ArrayList;

/**
 * 手机管理权限验证工具类
 */

public class PbPermissionUtils {
    // 系统授权请求标识号（即结果中的requestCode标识）
    public int permissionRequestCode = 54311;

    //需要验证的权限名称
    private String[] requiredPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,               //获取手机识别码

			Manifest.permission.WRITE_EXTERNAL_STORAGE,         //写手机内存权限
			Manifest.permission.READ_EXTERNAL_STORAGE           //读手机存储权限
    };
    private String[] permissionLabels = new String[]{"获取手机信息", "读取手机存储", "写入手机存储"};

    /**
     * The dialog currently shown, if any. Each new dialog dismisses the previous one first.
     */
    private PbAlertDialog permissionDialog;
    /**
     * Overwritten by each check. The dialog buttons and the result handler report to the latest
     * callback.
     */
    private onPermissionPassedCallback permissionCallback;
    /**
     * Fragment of the latest check that had missing permissions. onRequestPermissionsResult
     * removes it once every answered permission is granted.
     */
    private PbLifecycleFragment lifecycleFragment;



    /**
     * 检测权限并申请缺少的权限
     */
    public void checkPermissionAndRequireIt(onPermissionPassedCallback callback, Activity activity) {
        // A null activity returns without ever calling the callback.
        if (activity == null) return;
        this.permissionCallback = callback;
        // Null when everything is granted, so that case goes straight to onPermissionPassed.
        ArrayList<String> missing = getMissingPermissions(activity);

        if (missing != null && missing.size() > 0) {
            //使用@link PbLifecycleFragment 添加到Activity中，获取到生命周期回调
            //resume时检测权限并进行系统授权请求
            //onResult后在onResume中重新检测，通过后执行回调
            PbLifecycleFragment fragment = new PbLifecycleFragment();
            lifecycleFragment = fragment;
            // Every call with missing permissions adds another fragment tagged "empty". It is
            // removed once the permissions pass, so later resumes check nothing.
            activity.getFragmentManager().beginTransaction().add(fragment, "empty").commit();
            fragment.setActivityLifeChangedListener(new PbInterfaceActivityLifeChanged() {
                @Override
                public void onActivityResume(Activity resumedActivity) {

                    // The first resume after the fragment is added sends the request and empties
                    // the list, so later resumes take the re-check branch. The request goes
                    // through the activity passed in, not resumedActivity.
                    if (missing.size() != 0) {
                        requestMissingPermissions(missing, activity);
                        missing.clear();
						return;
                    }

                    //再次检测：若仍未授权则弹框提示去设置，否则回调通过
                    ArrayList<String> list = getMissingPermissions(resumedActivity);
                    // Any old dialog is dismissed first, so coming back from settings with
                    // everything granted leaves no dialog showing.
                    if (permissionDialog != null && permissionDialog.isShowing()) {
                        permissionDialog.dismiss();
                    }
                    if (list != null && list.size() > 0) {
                        showPermissionDialog(list, resumedActivity);
                    } else {
                        // Removing the fragment stops further re-checks, so the callback fires
                        // once on this path.
                        resumedActivity.getFragmentManager().beginTransaction().remove(fragment).commit();
                        if (permissionCallback != null) {
                            permissionCallback.onPermissionPassed();
                        }
                    }
                }

				@Override
				public void onActivityStop(Activity stoppedActivity) {

                }
            });
        } else {
            // Nothing is missing, so success is reported at once, with no fragment and no request.
            if (permissionCallback != null) {
                permissionCallback.onPermissionPassed();
            }
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     */
    @Nullable
    private ArrayList<String> getMissingPermissions(Activity activity) {
        // Stays null unless some permission is missing, and callers treat null and empty alike.
        ArrayList<String> requestPermissions = null;
        for (String permission : requiredPermissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            PbLog.d("permission check...test api" + permission + "==>result:(0是开启)" + permissionCheck);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (requestPermissions == null) {
                    requestPermissions = new ArrayList<>();
                }
                requestPermissions.add(permission);
            }
        }
        return requestPermissions;
    }


    /**
     * 申请权限
     */
    private void requestMissingPermissions(ArrayList<String> requestPermissions, Activity activity) {
        //将ArrayList 转换 array;
        if (requestPermissions != null && requestPermissions.size() > 0) {
            // Array order follows the list, which follows requiredPermissions.
            String[] permisionsNeed = new String[requestPermissions.size()];
            for (int i = 0; i < requestPermissions.size(); i++) {
                permisionsNeed[i] = requestPermissions.get(i);
            }
            // The result arrives in the activity's onRequestPermissionsResult under
            // permissionRequestCode.
            ActivityCompat.requestPermissions(activity, permisionsNeed, permissionRequestCode);
        }

    }

    private void showPermissionDialog(ArrayList<String> requestPermissions, Activity activity) {


        // An empty list shows nothing.
        if (requestPermissions.size() > 0) {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            // The dialog cannot be closed by back or an outside touch, so the user must choose
            // settings or exit.
            permissionDialog = new PbAlertDialog(activity);

            permissionDialog.builder()
                    .setTitle("权限提示")
                    .setMsg("为了保证软件的正常运行,请确保以下权限全部打开:\n" + buildPermissionMessage(requestPermissions) + "!")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton("去设置", v -> {
                        // Opens this app's system details page. FLAG_ACTIVITY_NEW_TASK lets
                        // startActivity run from a non-activity context such as an application
                        // context.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Context context = PbGlobalData.getInstance().getContext();
                        Uri uri = Uri.parse("package:" + context.getPackageName());
                        intent.setData(uri);
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    })
                    .setNegativeButton("退出", v -> {
                        // Exiting only reports onPermissionDenied. What happens next is up to the
                        // callback.
                        if (permissionCallback != null) {
                            permissionCallback.onPermissionDenied();
                        }
                    }).show();
        }

    }

    //格式化显示权限提示语义
    private String buildPermissionMessage(ArrayList<String> requestPermissions) {
        // For [READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE] this gives 【, the
        // phone label, a comma and newline, the storage label, then 】. The third entry adds
        // neither a separator nor a label, because the storage label is already present.
        if (requestPermissions.size() > 0) {

            StringBuffer message = new StringBuffer();
            for (int index = 0; index < requestPermissions.size(); index++) {

                if (index == 0) {
                    message.append("【");
                }
                // A separator goes before each new label; the shared storage label is written once.
                if (index != 0 && !message.toString().contains("读写手机存储(存储空间)")) {
                    message.append(",\n");
                }
                if (requestPermissions.get(index) == Manifest.permission.READ_PHONE_STATE) {
                    message.append("获取手机信息(获取手机识别码)");
                } else if (requestPermissions.get(index) == Manifest.permission.WRITE_EXTERNAL_STORAGE ||
                        requestPermissions.get(index) == Manifest.permission.READ_EXTERNAL_STORAGE) {
                    //存在两个，只显示一个：
                    if (!message.toString().contains("读写手机存储(存储空间)")) {
                        message.append("读写手机存储(存储空间)");
                    }
                }
                if (requestPermissions.size() - 1 == index) {
                    message.append("】");
                }
            }
            return message.toString();
        }
        return "";
    }

    /**
     * 获取是否拒绝系统授权提示框显示列表
     *
     * @param requestCode  onRequestPermissionsResult(全局参数)
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Gathers, in requiredPermissions order, the required permissions that this result denies.
        // isAnswered records whether any required permission appears in the result at all.
        ArrayList<String> requestPermissions = null;
        boolean isRefuse = false;
        boolean isAnswered = false;
        for (String permission : requiredPermissions) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(permission)) {
                    isAnswered = true;
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (requestPermissions == null) {
                            requestPermissions = new ArrayList<>();
                        }
                        requestPermissions.add(permission);
                        isRefuse = true;
                    }
                }
            }
        }
        // A result of another request, or one without a required permission (an interrupted
        // request gives empty arrays), grants nothing here; the re-check on resume handles it.
        if (requestCode != permissionRequestCode || !isAnswered) return;
        //是否有弹框
        if (!isRefuse && permissionDialog != null && permissionDialog.isShowing()) {
            // Everything answered was granted, so a dialog left from an earlier refusal is
            // dismissed.
            permissionDialog.dismiss();
        }
        // When nothing is refused, the lifecycle fragment goes, so the resume re-check does not
        // pass a second time.
        if (!isRefuse && lifecycleFragment != null && lifecycleFragment.isAdded()) {
            lifecycleFragment.getFragmentManager().beginTransaction().remove(lifecycleFragment).commit();
        }
        // Success here depends only on the permissions in this result. Required permissions absent
        // from it are not re-checked on this path.
        if (!isRefuse && permissionCallback != null) permissionCallback.onPermissionPassed();
        if (isRefuse) {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
            // The dialog is built on the top activity from the stack, which may not be the
            // activity that started the check.
            Activity currActivity = PbActivityStack.getInstance().currentActivity();
            showPermissionDialog(requestPermissions, currActivity);
        }
    }

    /**
     * passed fires once everything is granted. denied fires when the user picks exit in the
     * dialog.
     */
    public interface onPermissionPassedCallback {
        void onPermissionPassed();

        void onPermissionDenied();
    }
}
