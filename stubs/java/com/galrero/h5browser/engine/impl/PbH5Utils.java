// Stand-in for the maker's H5 browser engine library (h5browser): its helper functions used by native code.
package com.galrero.h5browser.engine.impl;

import android.app.Activity;

import com.galrero.commutils.platModule.PbModuleObject;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.PbApplication;
import com.galrero.platform.PbPlatMainController;

import java.nio.charset.StandardCharsets;

public class PbH5Utils {

    /**
     * The module registered under name (see PbPlatMainController.queryModule), or null.
     */
    public static Object queryModule(String name) {
        PbModuleObject out = new PbModuleObject();
        PbPlatMainController.getInstance().queryModule(name, 0, out);
        return out.mModuleObj;
    }

    /**
     * The text of a C-style buffer: its bytes up to the first 0 byte, as UTF-8 (null gives "").
     */
    public static String getValidStr(byte[] data) {
        if (data == null) {
            return "";
        }
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return new String(data, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * Restarts the app: closes every open page (the given one too) and starts the startup page
     * again in a new, cleared task.
     */
    public static void reboot(Activity activity) {
        PbActivityStack.getInstance().finishAllActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        PbApplication.reInitApp();
    }
}
