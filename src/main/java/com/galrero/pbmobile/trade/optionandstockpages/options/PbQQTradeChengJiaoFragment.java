/*
 * Shows the option deals list for the current trade account, filled from the DRCJ data cached in
 * PbJYDataManager. Whenever the fragment becomes visible it registers its handler, calls
 * wtSynFlash and stores the returned id, and onDataAllReturn loads the list only for the reply
 * with that id. Trade pushes from module 90002 schedule a throttled reload of the same cached
 * data. Waiting is tracked by the shared requestReturned flag: showProgress clears it and arms a
 * Timer, the matching reply sets it back, and the timeout dispatches message -2000 only if it is
 * still false.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionDealingsAdapter;
import com.galrero.pbmobile.trade.optionandstockpages.options.views.OptionDealingsViewholder;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeBaseFragment;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.utils.PbFrequencyControlUtils;
import com.galrero.pbmobile.utils.PbMsgPreProcessor;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeData;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import java.util.Timer;
import java.util.TimerTask;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class PbQQTradeChengJiaoFragment extends PbTradeBaseFragment<OptionDealingsViewholder> {

    /**
     * Created in initData; both the full reply and the throttled push task write the deal rows
     * into it.
     */
    private OptionDealingsAdapter dealingsAdapter;
    /**
     * showProgress sets this to false, and the timeout task dispatches its -2000 message only
     * while it is false; the reply sets it back to true.
     */
    private boolean requestReturned = true;

    /**
     * Timer for the progress timeout. dissmissProgress cancels it, and showProgress replaces it,
     * so at most one timeout is pending.
     */
    private Timer progressTimer = null;

    /**
     * Id returned by the last wtSynFlash. A newer request overwrites it, so a reply to an older
     * request no longer matches in onDataAllReturn.
     */
    private int drcjRequestId;

    @Override
    protected OptionDealingsViewholder getViewHolder() {
        return new OptionDealingsViewholder(getActivity());
    }

    @Override
    protected int getOwner() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_CJ;
    }

    @Override
    protected int getReceiver() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_CJ;
    }

    @Override
    protected int getPagerId() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_CJ;
    }

    @Override
    public void initData() {
        super.initData();
        dealingsAdapter = new OptionDealingsAdapter(getContext());
        viewHolder.setAdapter(dealingsAdapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            PbJYDataManager.getInstance().setHandler(mBaseHandler);
            // The flag is compared as a string, so a null flag also counts as not "0" and sends
            // the request.
            if (!"0".equals(PbJYDataManager.getInstance().getCurrentUser().getIncreQueryFlag())) {
                requestHqWithCDList();
            }
            drcjRequestId = requestDRCJ(true);
        } else {
            ((PbTradeDetailActivity) getActivity()).stopUpdateAnimation();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            PbJYDataManager.getInstance().setHandler(mBaseHandler);
            if (!"0".equals(PbJYDataManager.getInstance().getCurrentUser().getIncreQueryFlag())) {
                requestHqWithCDList();
            }
            drcjRequestId = requestDRCJ(true);
        } else {
            ((PbTradeDetailActivity) getActivity()).stopUpdateAnimation();
        }
    }

    public int requestDRCJ(boolean showProgress) {
        if (showProgress) {
            showProgress();
        }
        return PbJYDataManager.getInstance().wtSynFlash();
    }

    public void selfUpdate() {
        drcjRequestId = requestDRCJ(true);
    }

    @Override
    public void onModuleCurrentStatus(Bundle data, JSONObject info, int moduleId, int owner,
                                      int recver, int status, int errorCode, int reserved) {
        super.onModuleCurrentStatus(data, info, moduleId, owner, recver, status, errorCode, reserved);
        boolean needDismissProgress = checkIfNeedDismissProgress(data);
        if (needDismissProgress) {
            dissmissProgress();
        }
    }

    @Override
    public void onDataPush(JSONObject data, int moduleId, int owner, int functionNO, int recver, int requestNO, int errorCode) {
        boolean needRefreshDeals = false;
        // Module 90000 pushes only lead to predictWtStatusChangedWithHQPush. They never reload the
        // deals list.
        if (moduleId == 90000) {
            predictWtStatusChangedWithHQPush();
            return;
        } else if (90002 == moduleId) {
            switch (functionNO) {
                case 56006:
                    needRefreshDeals = true;
                    break;
                case 56004:
                    // Field "223" is parsed as an int, and only the value 3 asks for a reload
                    // here.
                    int wtStatus = PbSTD.StringToInt(data.getAsString("223"));
                    if (wtStatus == 3) {
                        needRefreshDeals = true;
                    }
                    break;
                case 6016:
                    needRefreshDeals = true;
                    break;
            }

            if (needRefreshDeals) {
                dissmissProgress();
                // The reload goes to PbFrequencyControlUtils as task 13 with an interval of 400,
                // bound to this fragment's lifecycle. The task reads whatever DRCJ data is cached
                // when it runs.
                PbFrequencyControlUtils.getInstance().addSingleTaskInSpecificIntervalWithFragmentLifecycle(
                        new PbFrequencyControlUtils.MyTask(13, () -> {
                            PbTradeData pbTradeData = PbJYDataManager.getInstance().getCurrentTradeData();
                            // The task checks the trade data and DRCJ for null, unlike
                            // onDataAllReturn, because it may run later than the push that queued
                            // it.
                            if (pbTradeData != null) {
                                JSONObject dataDrcj = pbTradeData.GetDRCJ();
                                if (dataDrcj != null) {
                                    JSONArray listDrcj = (JSONArray) dataDrcj.get("data");
                                    dealingsAdapter.setResultData(listDrcj);
                                }
                            }
                        }, 400), this
                );
            }
        }
    }

    @Override
    public void onDataAllReturn(JSONObject data, int moduleId, int owner, int functionNO, int recver, int key, int errorCode) {
        // Replies for other keys are ignored, including wtSynFlash calls made elsewhere.
        if (key == drcjRequestId) {
            // The flag must be set before the dismiss. A timeout runnable that is already queued
            // then sees it as true and skips the -2000 message.
            requestReturned = true;
            dissmissProgress();
            JSONObject dataDrcj = PbJYDataManager.getInstance().getCurrentTradeData().GetDRCJ();
            if (dataDrcj != null) {
                JSONArray listDrcj = (JSONArray) dataDrcj.get("data");
                dealingsAdapter.setResultData(listDrcj);
            }
        }
    }

    @Override
    public void onDataTimeOut(@Nullable JSONObject info, int functionNO, int owner, int moduleId, int recver, int requestNO, int errorCode) {
        super.onDataTimeOut(info, functionNO, owner, moduleId, recver, requestNO, errorCode);
        // A timeout only stops the progress. requestReturned stays false.
        dissmissProgress();
    }

    protected void showProgress() {
        // The old timer and animation are cleared first, so that repeated calls don't leave two
        // timeouts running.
        dissmissProgress();

        // Without a network, this returns before clearing requestReturned or arming the timer.
        // requestDRCJ still sends the request afterwards.
        boolean isNetOK = this.checkNetworkBeforeWtRequest();
        if (!isNetOK) {
            return;
        }
        requestReturned = false;
        ((PbTradeDetailActivity) getActivity()).startUpdateAnimation(-1);

        progressTimer = null;
        // The delay is getWtTimeout() times 1000 ms, so a timeout of 30 fires after 30000 ms. The
        // task body runs on the Timer thread and only hands work to runOnUiThread.
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Runnable runnable = () -> {
                    // The runnable can run after the fragment has lost its activity, so it returns
                    // early when the activity is null, finishing or destroyed.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    if (getActivity().isDestroyed()) {
                        return;
                    }

                    dissmissProgress();
                    if (!requestReturned) {
                        ((PbHandler) mBaseHandler).dispatchNetMsg(-2000,
                                mOwner, mReceiver, PbJYDataManager.getInstance().getCurrentTradeData().cid);
                    }
                };
                runOnUiThread(runnable, 500);
            }
        }, PbGlobalData.getInstance().getWtTimeout() * 1000);
    }

    protected void dissmissProgress() {
        // The timer is null before the first showProgress.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        ((PbTradeDetailActivity) getActivity()).stopUpdateAnimation();
    }

    protected PbTradeData getCurrentTradeData() {
        return PbJYDataManager.getInstance().getCurrentTradeData();
    }

    @Override
    public PbMsgPreProcessor getMsgPreProcessor() {
        return PbMsgPreProcessor.checkObject(getActivity());
    }
}
