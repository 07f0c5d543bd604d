/*
 * Builds a dialog with one row per JSONObject in the array, each row showing the values of keys
 * "63", "64" and "135", and a confirm button that closes it. Nothing is shown for null or empty
 * data or when the context is not a live activity.
 */
package com.galrero.pbmobile.customui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrero.pbmobile.R;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 行权指派通知框: 每条指派一行(合约代码 "63", 合约名称 "64", 指派数量 "135"), 一个确定按钮.
 */
public class PbXQZPDialog {

    private final Context mContext;

    public PbXQZPDialog(Context context) {
        mContext = context;
    }

    /**
     * data: 6107 应答的 "data" 行. 空数据或没有可用页面时不显示.
     */
    public void showWithData(JSONArray data) {
        if (data == null || data.isEmpty() || !PbAlertDialog.canShow(mContext)) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.pb_xqzp_dialog, null);
        LinearLayout rows = view.findViewById(R.id.llayout_xqzp_rows);
        // Elements that are not objects are skipped. Example: [{...}, "x"] gives one row; an array
        // with no objects at all still shows the dialog with zero rows.
        for (Object obj : data) {
            if (!(obj instanceof JSONObject)) {
                continue;
            }
            JSONObject item = (JSONObject) obj;
            View row = inflater.inflate(R.layout.pb_xqzp_dialog_row, rows, false);
            ((TextView) row.findViewById(R.id.tv_xqzp_code)).setText(valueOf(item, "63"));
            ((TextView) row.findViewById(R.id.tv_xqzp_name)).setText(valueOf(item, "64"));
            ((TextView) row.findViewById(R.id.tv_xqzp_num)).setText(valueOf(item, "135"));
            rows.addView(row);
        }

        final Dialog dialog = new Dialog(mContext, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // The back key cannot close it, so the confirm button is the only way out.
        dialog.setCancelable(false);
        view.findViewById(R.id.btn_xqzp_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static String valueOf(JSONObject item, String key) {
        String value = item.getAsString(key);
        // A missing key, a null value and an empty string all show "-". json-smart's getAsString
        // turns non-string values into their string form.
        return value == null || value.isEmpty() ? "-" : value;
    }
}
