/*
 * Shows the current option in the order tab. showCurrentOption reads PbGlobalData's current
 * option, looks up its quote through getHQData_QQ, and fills the code, name and latest price. It
 * runs after initData, on resume while visible, when the tab is shown again and on the refresh
 * button, so the tab follows whatever option was chosen elsewhere.
 */
package com.galrero.pbmobile.trade.tradedetailpages;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galrero.pbmobile.PbBaseFragment;
import com.galrero.pbmobile.R;
import com.galrero.uimanager.data.PbCodeInfo;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.data.tools.PbViewTools;

/**
 * 期权交易页的下单页签：显示当前期权（PbGlobalData 的 current option）的代码、名称和行情缓存中的最新价。
 * 本页不下单。
 */
public class PbQQTradeOrderFragment extends PbBaseFragment {
    private TextView hintView;
    private TextView codeView;
    private TextView nameView;
    private TextView priceView;

    @Override
    public View initView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.pb_qq_trade_order_fragment, null);
        hintView = root.findViewById(R.id.pb_qq_order_hint);
        codeView = root.findViewById(R.id.pb_qq_order_code);
        nameView = root.findViewById(R.id.pb_qq_order_name);
        priceView = root.findViewById(R.id.pb_qq_order_price);
        return root;
    }

    @Override
    public void initData() {
        super.initData();
        showCurrentOption();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            showCurrentOption();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showCurrentOption();
        }
    }

    /**
     * 刷新按钮：重新读取当前期权及其最新价
     */
    public void selfUpdate() {
        showCurrentOption();
    }

    private void showCurrentOption() {
        // The views are made in initView; a call arriving before that has nothing to fill.
        if (codeView == null) {
            return;
        }
        PbCodeInfo option = PbGlobalData.getInstance().getCurrentOption();
        // No option, or one without a ContractID, shows the hint and blanks all three fields.
        if (option == null || option.ContractID == null || option.ContractID.isEmpty()) {
            hintView.setVisibility(View.VISIBLE);
            codeView.setText(PbViewTools.EMPTY_STRING);
            nameView.setText(PbViewTools.EMPTY_STRING);
            priceView.setText(PbViewTools.EMPTY_STRING);
            return;
        }
        hintView.setVisibility(View.GONE);
        codeView.setText(option.ContractID);
        PbStockRecord record = new PbStockRecord();
        // No quote subscription is made here. When getData reports nothing found, the name and
        // price show EMPTY_STRING while the code still shows.
        boolean found = PbHQDataManager.getInstance().getHQData_QQ().getData(record, option.MarketID, option.ContractID, false);
        // An empty cached name also falls back to EMPTY_STRING.
        nameView.setText(found && record.ContractName != null && !record.ContractName.isEmpty()
                ? record.ContractName : PbViewTools.EMPTY_STRING);
        priceView.setText(found ? PbViewTools.getStringByFieldID(record, PbViewTools.FIELD_NOW_PRICE) : PbViewTools.EMPTY_STRING);
    }
}
