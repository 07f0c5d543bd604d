/*
 * Settings screen for three stored trading defaults: the order quantity, the step that quantity
 * changes by, and the price mode picked from OrderPriceModeNames. initView inflates the layout and
 * wires the views, and initData relies on those views to fill the fields from PbPreferenceEngine
 * under "MySettingConfig" and to build the adapter the price popup needs. Each text edit is saved
 * as soon as it changes. A chosen price mode is stored through a mapping that folds list index 3
 * into stored mode 0 plus a separate boolean flag, and getDefaultOrderMode reverses that mapping
 * on load.
 */
package com.galrero.pbmobile.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.pbmobile.PbBaseFragment;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbAlertDialog;
import com.galrero.pbmobile.customui.PbMoreKLinePopWindow;
import com.galrero.pbmobile.stockdetail.PbKLinePopWindowAdapter;

public class PbZQTradeSettingFragment extends PbBaseFragment implements OnClickListener {
    /**
     * Inflated once in initView; every findViewById in initViews reads from it.
     */
    private View rootView;

    //委托数量设定
    private EditText orderCountEdit;
    //委托数量跳动步进
    private EditText addNumEdit;

    //默认委托价格设定
    private TextView orderPriceView;

    //弹出窗
    private PbMoreKLinePopWindow popWindow;
    /**
     * Built in initData from OrderPriceModeNames and handed to each new popup by showPopWindow, so
     * the popup has no content until initData has run.
     */
    private PbKLinePopWindowAdapter popAdapter;

    /**
     * Holds a position in OrderPriceModeNames (0 to 3), not the stored mode value. Position 3 is
     * stored as mode 0 plus the chaoYiEnabled flag.
     */
    private int currentPriceMode = 0;

    /**
     * The array order must match the four index constants below, because those values serve both
     * as list positions and as keys in the save and load mapping.
     */
    public static String[] OrderPriceModeNames = {"对手价", "最新价", "挂单价", "对手价超一"};
    public static final int ORDER_PRICE_MODE_DSJ_INDEX = 0;
    public static final int ORDER_PRICE_MODE_DSJCY_INDEX = 3;
    public static final int ORDER_PRICE_MODE_ZXJ_INDEX = 1;
    public static final int ORDER_PRICE_MODE_GDJ_INDEX = 2;

    @Override
    public View initView() {
        rootView = LayoutInflater.from(mActivity).inflate(R.layout.pb_my_trade_zq_setting_fragment, null);
        initViews();
        return rootView;
    }

    private void initViews() {
        orderCountEdit = rootView.findViewById(R.id.et_my_defalut_order_count_set);
        orderCountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // An empty field returns early, so clearing it to type a new number neither saves
                // nor warns.
                if (s.toString().isEmpty()) {
                    return;
                }

                int count = PbSTD.StringToInt(s.toString().trim());

                // A positive value is saved on every change, so typing "250" saves 2, then 25,
                // then 250.
                if (count > 0) {
                    saveDefaultOrderCount(count);
                }

                // Only a parsed value of exactly zero raises the warning. The dialog cannot be
                // dismissed by back or by an outside touch, so the user must press a button.
                if (count == 0) {
                    new PbAlertDialog(mActivity).builder()
                            .setTitle("警告")
                            .setMsg("输入数值不符合规则,请重新输入")
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .setPositiveButton("确认", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Both buttons reset to 100, the same default
                                    // getDefaultOrderCount uses. The setText call fires this
                                    // watcher again, which saves 100 a second time through the
                                    // count > 0 branch.
                                    saveDefaultOrderCount(100);
                                    orderCountEdit.setText("100");
                                }
                            })
                            .setNegativeButton("取消", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    saveDefaultOrderCount(100);
                                    orderCountEdit.setText("100");
                                }
                            })
                            .show();
                }

            }
        });

        addNumEdit = rootView.findViewById(R.id.et_my_defalut_order_count_add_num);
        addNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s.toString().isEmpty()) {
                    return;
                }

                int count = PbSTD.StringToInt(s.toString().trim());

                if (count > 0) {
                    saveDefaultOrderAddNum(count);
                }

                // Unlike the quantity field, the step field warns on any value of zero or below.
                if (count <= 0) {
                    new PbAlertDialog(mActivity).builder()
                            .setTitle("警告")
                            .setMsg("输入数值不符合规则,请重新输入")
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .setPositiveButton("确认", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Both buttons reset the step to 100, its default in
                                    // getDefaultOrderAddNum. The setText call re-enters the
                                    // watcher and saves it again.
                                    saveDefaultOrderAddNum(100);
                                    addNumEdit.setText("100");
                                }
                            })
                            .setNegativeButton("取消", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    saveDefaultOrderAddNum(100);
                                    addNumEdit.setText("100");
                                }
                            })
                            .show();
                }
            }
        });

        orderPriceView = rootView.findViewById(R.id.tv_my_default_order_price_set);
        orderPriceView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        super.initData();

        // setText fires the watcher, so the loaded value is written back to preferences.
        // setSelection moves the cursor to the end of the text.
        orderCountEdit.setText(String.valueOf(getDefaultOrderCount()));
        orderCountEdit.setSelection(orderCountEdit.getText().toString().length());

        addNumEdit.setText(String.valueOf(getDefaultOrderAddNum()));
        addNumEdit.setSelection(addNumEdit.getText().toString().length());

        // getDefaultOrderMode already returns a list position, so the result can index
        // OrderPriceModeNames directly.
        currentPriceMode = getDefaultOrderMode();

        orderPriceView.setText(OrderPriceModeNames[currentPriceMode]);

        popAdapter = new PbKLinePopWindowAdapter(mActivity, OrderPriceModeNames);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_my_default_order_price_set:
                showPopWindow(orderPriceView, popWindowCallBack);
                break;
        }
    }

    /**
     * Receives the picked list position. The label, the field and the stored preference are
     * updated together from that position.
     */
    PbMoreKLinePopWindow.PopWindowCallBack popWindowCallBack = new PbMoreKLinePopWindow.PopWindowCallBack() {
        @Override
        public void onItemChosen(int currentIndex) {
            orderPriceView.setText(OrderPriceModeNames[currentIndex]);
            currentPriceMode = currentIndex;
            saveDefaultOrderMode(currentPriceMode);
        }
    };

    /**
     * A new popup is created on every click, with needpreempt passed as false.
     */
    private void showPopWindow(View v, PbMoreKLinePopWindow.PopWindowCallBack popWindowCallBack) {
        boolean needpreempt = false;
        popWindow = new PbMoreKLinePopWindow(mActivity, v, needpreempt);
        popWindow.setContent(popAdapter);
        popWindow.setPopWindowCallback(popWindowCallBack);
    }

    /**
     * Quantity and step are stored under keys ending in _ZQ. Their getters return 100 when nothing
     * has been saved yet.
     */
    private void saveDefaultOrderCount(int orderCount) {
        PbPreferenceEngine engine = PbPreferenceEngine.getInstance();

        engine.saveInt("MySettingConfig", "DefaultOrderCount_ZQ", orderCount);
    }

    private int getDefaultOrderCount() {
        PbPreferenceEngine engine = PbPreferenceEngine.getInstance();
        return engine.getInt("MySettingConfig", "DefaultOrderCount_ZQ", 100);
    }

    private void saveDefaultOrderAddNum(int addNum) {
        PbPreferenceEngine engine = PbPreferenceEngine.getInstance();
        engine.saveInt("MySettingConfig", "DefaultOrderCount_AddNum_ZQ", addNum);
    }

    private int getDefaultOrderAddNum() {
        PbPreferenceEngine engine = PbPreferenceEngine.getInstance();
        return engine.getInt("MySettingConfig", "DefaultOrderCount_AddNum_ZQ", 100);
    }

    /**
     * Marks list position 3. It is set both when saving and when loading, and is persisted under
     * DefaultOrderMode_CHAOYI_ZQ.
     */
    private boolean chaoYiEnabled = false;

    /**
     * The parameter shadows the field, so the switch rewrites only the local copy and the field
     * keeps the list position. For example, position 3 stores mode 0 with flag true, and position
     * 2 stores mode 2 with flag false.
     */
    private void saveDefaultOrderMode(int currentPriceMode) {
        switch (currentPriceMode) {
            case ORDER_PRICE_MODE_DSJ_INDEX:
                currentPriceMode = 0;
                chaoYiEnabled = false;
                break;
            case ORDER_PRICE_MODE_ZXJ_INDEX:
                currentPriceMode = 1;
                chaoYiEnabled = false;
                break;
            case ORDER_PRICE_MODE_GDJ_INDEX:
                currentPriceMode = 2;
                chaoYiEnabled = false;
                break;
            case ORDER_PRICE_MODE_DSJCY_INDEX:
                currentPriceMode = 0;
                chaoYiEnabled = true;
                break;
            default:
                currentPriceMode = 0;
                break;
        }
        // Both keys are written on every call, so the next load reads a matching pair.
        PbPreferenceEngine engine = PbPreferenceEngine.getInstance();
        engine.saveInt("MySettingConfig", "DefaultOrderMode_ZQ", currentPriceMode);
        engine.saveBoolean("MySettingConfig", "DefaultOrderMode_CHAOYI_ZQ", chaoYiEnabled);
    }

    private int getDefaultOrderMode() {
        PbPreferenceEngine engine = PbPreferenceEngine.getInstance();
        // The defaults of 0 and false give list position 0 when nothing has been saved.
        int mode = engine.getInt("MySettingConfig", "DefaultOrderMode_ZQ", 0);
        chaoYiEnabled = PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "DefaultOrderMode_CHAOYI_ZQ", false);

        // A stored 0 with the flag true maps to 3, and 0 with the flag false maps to 0. A stored 1
        // maps to 1 and 2 maps to 2. Any other stored value maps to 0, whatever the flag.
        switch (mode) {
            case 0:
                if (chaoYiEnabled) {
                    mode = ORDER_PRICE_MODE_DSJCY_INDEX;
                } else {
                    mode = ORDER_PRICE_MODE_DSJ_INDEX;
                }
                break;
            case 1:
                mode = ORDER_PRICE_MODE_ZXJ_INDEX;
                break;
            case 2:
                mode = ORDER_PRICE_MODE_GDJ_INDEX;
                break;
            default:
                mode = ORDER_PRICE_MODE_DSJ_INDEX;
                break;
        }
        return mode;
    }
}
