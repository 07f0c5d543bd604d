/*
 * Shows the option positions, with a header adapter for money and floating gain and a list adapter
 * for the position rows. selfUpdate sends a money request and a hold-stock request and keeps both
 * ids. onDataAllReturn handles each reply, sets its id to -1, and dismisses the progress only once
 * both ids are -1. Position rows are loaded into the shared positionData field, and the floating
 * gain is computed from that field. Both steps run on one single-thread executor, so they run in
 * the order they were submitted. Quote pushes recompute the rows and gain, trade pushes schedule
 * throttled refreshes, and a row click selects the option and switches the activity to page 0.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionPositionAdapter;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionPostionHeaderAdapter;
import com.galrero.pbmobile.trade.optionandstockpages.options.datamanagers.OptionDataManager;
import com.galrero.pbmobile.trade.optionandstockpages.options.views.OptionPositionViewHolder;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeBaseFragment;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.utils.PbAutoRefreshHqWithNetworkInter;
import com.galrero.pbmobile.utils.PbFrequencyControlUtils;
import com.galrero.pbmobile.utils.PbMsgPreProcessor;
import com.galrero.uimanager.data.PbCodeInfo;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeData;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class PbQQTradeChiCangFragment extends PbTradeBaseFragment<OptionPositionViewHolder> implements AdapterView.OnItemClickListener, PbAutoRefreshHqWithNetworkInter {
    /**
     * Cleared by showProgress and set by the final reply in onDataAllReturn. The timeout sends
     * -2000 only while it is false.
     */
    private boolean requestReturned = true;

    /**
     * Built lazily in showProgress and set to null when dismissed, so each showing uses a new
     * dialog.
     */
    private Dialog progressDialog;
    private Timer progressTimer = null;

    //invalid int value indicates that there is no such request
    private int moneyRequestId;
    /**
     * The int fields start at 0, not -1, so the both-done check can pass only after both replies
     * have been handled.
     */
    private int holdStockRequestId;
    private int positionHqRequestId;

    /**
     * A single thread keeps refreshPositionList and calcFloatingGainThen in submission order. A
     * gain calculation queued after a refresh therefore reads the refreshed positionData. The
     * executor is shut down in onDestroy.
     */
    private ExecutorService calcExecutor = Executors.newSingleThreadExecutor();

    private OptionPostionHeaderAdapter headerAdapter;
    private OptionPositionAdapter positionAdapter;

    /**
     * Written and read on the calcExecutor thread. It becomes null when a refresh fails, and the
     * next gain calculation is then given null.
     */
    private JSONArray positionData;

    @Override
    protected OptionPositionViewHolder getViewHolder() {
        return new OptionPositionViewHolder(getContext());
    }

    @Override
    protected int getOwner() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_CC;
    }

    @Override
    protected int getReceiver() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_CC;
    }

    @Override
    protected int getPagerId() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_CC;
    }

    @Override
    public void initData() {
        super.initData();
        // The OptionDataManager singleton gets this fragment's handler, owner and receiver, so the
        // position quote requests it sends report back here.
        OptionDataManager.getInstance().setHandler(mBaseHandler).setOwnerAndReceiver(mOwner, mReceiver);
        headerAdapter = new OptionPostionHeaderAdapter(getActivity(), viewHolder.getHeaderGridView());
        viewHolder.setAdapter(headerAdapter);

        positionAdapter = new OptionPositionAdapter(getActivity());
        viewHolder.setAdapter(positionAdapter);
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
    public void onDataAllReturn(JSONObject info, int moduleId, int owner, int functionNO, int recver,
                                int key, int errorCode) {
        // Both branches go on to the both-done check below.
        if (key == moneyRequestId) {
            refreshMoneyInfo();
            moneyRequestId = -1;
        } else if (key == holdStockRequestId) {

            // Passing true makes the list call requestHqPush once the rows are set.
            refreshPositionList(true);

            // The position quote push request is sent on workerThread, and only after the gain
            // calculation completes.
            calcFloatingGainThen(() -> positionHqRequestId = OptionDataManager.getInstance().requestPositionHQPushData(true));

            holdStockRequestId = -1;
        }

        // For example, if the money reply comes first, moneyRequestId becomes -1 while
        // holdStockRequestId is still pending, so the progress stays. The hold reply then sets
        // both ids to -1 and dismisses it.
        if (-1 == holdStockRequestId
                && -1 == moneyRequestId) {
            requestReturned = true;
            dissmissProgress();
        }
    }

    @Override
    public PbMsgPreProcessor getMsgPreProcessor() {
        return PbMsgPreProcessor.checkObject(getActivity());
    }

    @Override
    public void onDataPush(JSONObject data, int moduleId, int owner, int functionNO, int recver, int requestNO, int errorCode) {
        if (moduleId == 90000) {
            // Passing false skips requestHqPush, because this call is already handling a quote
            // push.
            refreshPositionList(false);

            //后面已经有对持仓列表刷新的动作，不必再使用回调检测请求结束信号
            calcFloatingGainThen(null);

            predictWtStatusChangedWithHQPush();
        } else if (90002 == moduleId) {
            boolean needRefreshHoldAndMoney = false;
            switch (functionNO) {
                case 56004:
                    if (data != null) {
                        // Field "223" is parsed as an int, and only the value 5 refreshes holdings
                        // and money.
                        int wtStatus = PbSTD.StringToInt(data.getAsString("223"));
                        if (wtStatus == 5) {
                            needRefreshHoldAndMoney = true;
                        }
                    }
                    break;
                case 56005:
                case 56006:
                    needRefreshHoldAndMoney = true;
                    break;
                case 6012:
                    // Function 6012 refreshes only the money header, as task 8 with an interval of
                    // 400.
                    PbFrequencyControlUtils.getInstance().addSingleTaskInSpecificIntervalWithFragmentLifecycle(
                            new PbFrequencyControlUtils.MyTask(8, () -> refreshMoneyInfo(), 400), this);
                    break;
                case 6016:
                case 6020:
                    needRefreshHoldAndMoney = true;
                    break;
            }

            if (needRefreshHoldAndMoney) {
                // This task uses the same task id, 8, as the money-only refresh for 6012.
                PbFrequencyControlUtils.getInstance().addSingleTaskInSpecificIntervalWithFragmentLifecycle(
                        new PbFrequencyControlUtils.MyTask(8, () -> {
                            refreshPositionList(true);
                            calcFloatingGainThen(null);
                            refreshMoneyInfo();
                            PbLog.d("刷新持仓....");
                        }, 400), this);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            viewHolder.setOnItemClickedListener(this);
            PbJYDataManager.getInstance().setHandler(mBaseHandler);
            // The id returned here is not stored, so its reply matches neither tracked id in
            // onDataAllReturn.
            PbJYDataManager.getInstance().wtSynFlash();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            // The row click listener is attached once visible, here and in onHiddenChanged.
            viewHolder.setOnItemClickedListener(this);
            PbJYDataManager.getInstance().setHandler(mBaseHandler);
            PbJYDataManager.getInstance().wtSynFlash();
        }
    }

    public void selfUpdate() {
        // Both ids are overwritten, so replies to any earlier pair of requests are ignored.
        moneyRequestId = PbJYDataManager.getInstance()
                .Request_Money(-1, mOwner, mReceiver);
        holdStockRequestId = PbJYDataManager.getInstance().
                Request_HoldStock(-1, mOwner, mReceiver, "", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress is stopped first. After shutdown, tasks already queued still run, but the
        // executor refuses new ones.
        dissmissProgress();
        calcExecutor.shutdown();
    }

    protected void showProgress() {
        dissmissProgress();
        requestReturned = false;
        if (progressDialog == null) {
            // The dialog is attached to the current activity from PbActivityStack and cannot be
            // cancelled by the user.
            progressDialog = new Dialog(PbActivityStack.getInstance().currentActivity(), R.style.AlertDialogStyle);
            progressDialog.setContentView(R.layout.pb_sending_request);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // 超时未收到通知时主动关闭
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = null;
        progressTimer = new Timer();
        // The delay is getWtTimeout() times 1000 ms, as in the deals page. The runnable checks
        // requestReturned when it runs, not when it was scheduled.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Runnable runnable = () -> {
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
        if (progressTimer != null) {
            progressTimer.cancel();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            // The field is set to null afterwards, so the next showProgress creates a new dialog.
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is read and converted on an io thread, and only the page switch runs on the main
        // thread.
        Observable.create((ObservableOnSubscribe<PbCodeInfo>) (emitter -> {
            Object item = parent.getItemAtPosition(position);
            // An empty row completes without emitting, so the activity page is not switched.
            if (item == null) {
                emitter.onComplete();
                return;
            }

            JSONObject positionItem = (JSONObject) item;
            //取合约ID
            String contractID = positionItem.getAsString("63");
            //取市场ID
            String marketID = positionItem.getAsString("54");
            // Converts the trade market id and contract id into the quote market id that
            // PbCodeInfo holds as a short.
            int mktID = PbTradeData.GetHQMarketFromTradeMarket(marketID, contractID);

            PbCodeInfo codeInfo = new PbCodeInfo();
            codeInfo.MarketID = (short) mktID;
            codeInfo.ContractID = contractID;
            PbGlobalData.getInstance().setCurrentOption(codeInfo);
            emitter.onNext(codeInfo);
            emitter.onComplete();
        })).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), false, 100).subscribe(codeInfo -> {
            // 通知买卖页更新界面
            ((PbTradeDetailActivity) getActivity()).setOrderPageChecked(0);
        });
    }

    /**
     * Computes the floating gain from positionData on calcExecutor. result[0] and result[1] go to
     * the header on the main thread. The empty error handler means a failure skips onComplete, so
     * the runnable does not run.
     */
    private void calcFloatingGainThen(Runnable runnable) {
        Observable.create((ObservableOnSubscribe<String[]>) emitter -> {
            String[] result = OptionDataManager.getInstance().calFloatingGain(positionData, true);
            emitter.onNext(result);
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread(), false, 100)
                .subscribeOn(Schedulers.from(calcExecutor))
                .subscribe(result -> headerAdapter.setFloatingGainAndTotalMoney(result[0], result[1]),
                        throwable -> {}, () -> {
                            if (runnable == null) {
                                return;
                            }
                            // The follow-up runs on workerThread rather than on the main thread.
                            workerThread.execute(runnable);
                        });
    }

    private void refreshPositionList(boolean needSubscribePerRequest) {
        Observable.create((ObservableOnSubscribe<JSONArray>) emitter -> {

            // If this is null, onError is called. The error is only logged, and the adapter keeps
            // its old rows.
            positionData = OptionDataManager.getInstance().refreshPositionData();
            if (positionData == null) {
                emitter.onError(new Throwable("持仓数据获取失败"));
                return;
            }
            emitter.onNext(positionData);
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread(), false, 100)
                .subscribeOn(Schedulers.from(calcExecutor))
                .subscribe(positionArray -> {
                    positionAdapter.setResultData(positionArray);
                    if (needSubscribePerRequest) {
                        requestHqPush();
                    }
                }, throwable -> PbLog.e("PbQQTradeChiCang", "" + throwable.getLocalizedMessage()));
    }

    private void refreshMoneyInfo() {
        // Only the first entry of the "data" array is shown. An empty array leaves the header
        // unchanged.
        JSONObject moneyData = PbJYDataManager.getInstance().getCurrentTradeData().GetMoney();
        JSONArray listAsset = (JSONArray) moneyData.get("data");
        if (listAsset.size() > 0) {
            JSONObject asset = (JSONObject) listAsset.get(0);
            headerAdapter.setMoneyInfo(asset);
        }
    }

    //refresh realtime data of header and body
    @Override
    public void requestHqPush() {
        // Queued as task 451111 with an interval of 1000. The increment flag is read when the task
        // runs, and a null flag counts as not "0", which gives true.
        PbFrequencyControlUtils.getInstance().addTaskAndReplaceLastOne(new PbFrequencyControlUtils.MyTask(451111,
                () -> OptionDataManager.getInstance().requestPositionHQPushData(!"0".equals(PbJYDataManager.getInstance().getCurrentUser().getIncreQueryFlag())), 1000, false));
    }
}
