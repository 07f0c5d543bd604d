/*
 * Forwards its host activity's resume and stop to one optional listener, passing getActivity()
 * each time; with no listener set, only the Fragment defaults run.
 */
package com.galrero.pbmobile.utils;

import android.app.Fragment;

/**
 * 无界面的Fragment，添加到Activity中，把Activity的resume/stop报告给监听者
 */
public class PbLifecycleFragment extends Fragment {

    /**
     * Holds only one listener; setting it again replaces it, and null stops the reports.
     */
    private PbInterfaceActivityLifeChanged mListener;

    public void setActivityLifeChangedListener(PbInterfaceActivityLifeChanged listener) {
        this.mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            mListener.onActivityResume(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mListener != null) {
            mListener.onActivityStop(getActivity());
        }
    }
}
