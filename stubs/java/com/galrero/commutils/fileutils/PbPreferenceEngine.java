// Stand-in for the maker's utility library (commutils): its preference store, written over Android SharedPreferences.
package com.galrero.commutils.fileutils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置: values are kept per (fileName, key) in the SharedPreferences file named fileName.
 * The application must call init(context) once (PbApplication.onCreate); before that the getters
 * return their default and the savers store nothing.
 */
public class PbPreferenceEngine {

    private static final String TAG = "PbPreferenceEngine";

    private static PbPreferenceEngine mInstance;

    private Context mContext;

    private PbPreferenceEngine() {
    }

    public static synchronized PbPreferenceEngine getInstance() {
        if (mInstance == null) {
            mInstance = new PbPreferenceEngine();
        }
        return mInstance;
    }

    /**
     * Gives the engine the context whose preference files it uses (the application context is kept).
     */
    public synchronized void init(Context context) {
        if (context == null) {
            mContext = null;
            return;
        }
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    private synchronized SharedPreferences prefs(String fileName) {
        if (mContext == null || fileName == null) {
            PbLog.d(TAG, "not initialised or no file name, file=" + fileName);
            return null;
        }
        return mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String fileName, String key, boolean defValue) {
        SharedPreferences sp = prefs(fileName);
        if (sp == null) {
            return defValue;
        }
        try {
            return sp.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void saveBoolean(String fileName, String key, boolean value) {
        SharedPreferences sp = prefs(fileName);
        if (sp != null) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    public int getInt(String fileName, String key, int defValue) {
        SharedPreferences sp = prefs(fileName);
        if (sp == null) {
            return defValue;
        }
        try {
            return sp.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void saveInt(String fileName, String key, int value) {
        SharedPreferences sp = prefs(fileName);
        if (sp != null) {
            sp.edit().putInt(key, value).commit();
        }
    }
}
