/*
 * Shows the server names passed in by the caller, highlights the preselected row and turns a tap
 * into a saved and returned choice. onPreCreated builds the header, the adapter and the list from
 * the intent extras. Each row tap goes through chooseServer, which writes the position to
 * preferences, sets the result and closes the page. Leaving by the back button closes without
 * setting a result.
 */
package com.galrero.pbmobile.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.settings.adapter.PbSystemHQAddressListViewAdapter;

import java.util.ArrayList;

/**
 * 行情服务器选择: lists the "ServerList" extra (the automatic entry first) with the "SelectedIndex"
 * row highlighted. A tap saves the position as MySettingConfig/HQ_SERVER and returns it with
 * result code 22 under "hq_server_index".
 */
public class PbHqServerActivity extends PbBaseActivity {

    /**
     * Intent keys and result code shared with the calling page; 22 is not RESULT_OK, so the caller
     * has to test for 22 itself.
     */
    public static final String EXTRA_SERVER_LIST = "ServerList";
    public static final String EXTRA_SELECTED_INDEX = "SelectedIndex";
    public static final String RESULT_KEY_INDEX = "hq_server_index";
    public static final int RESULT_SERVER_CHOSEN = 22;

    private ListView serverListView;
    private PbSystemHQAddressListViewAdapter adapter;

    @Override
    public void onPreCreated() {
        super.onPreCreated();
        setContentView(R.layout.pb_hq_server_activity);

        ImageView back = (ImageView) findViewById(R.id.img_public_head_left_back);
        back.setImageResource(R.drawable.pb_my_setting_back_selector);
        back.setVisibility(View.VISIBLE);
        // No setResult on this path, so the caller gets the Android default, RESULT_CANCELED, with
        // no data.
        back.setOnClickListener(v -> finish());
        TextView title = (TextView) findViewById(R.id.tv_public_head_middle_name);
        title.setText(R.string.IDS_HQ_Server_Choose);
        title.setVisibility(View.VISIBLE);

        ArrayList<String> names = getIntent().getStringArrayListExtra(EXTRA_SERVER_LIST);
        // A missing extra becomes an empty list, so the adapter never receives null and the page
        // simply shows no rows.
        if (names == null) {
            names = new ArrayList<>();
        }
        adapter = new PbSystemHQAddressListViewAdapter(this, names);
        // Without the extra the first row (index 0) is highlighted.
        adapter.setCurrentIndex(getIntent().getIntExtra(EXTRA_SELECTED_INDEX, 0));
        serverListView = (ListView) findViewById(R.id.lv_hq_server);
        serverListView.setAdapter(adapter);
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseServer(position);
            }
        });
    }

    /**
     * The stored and returned value is the raw list position, so index 0 always means the first
     * name in ServerList; the caller must build its list in the same order.
     */
    private void chooseServer(int position) {
        adapter.setCurrentIndex(position);
        // Redraws the highlight; it is visible only briefly because finish follows.
        adapter.notifyDataSetChanged();
        PbPreferenceEngine.getInstance().saveInt("MySettingConfig", "HQ_SERVER", position);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt(RESULT_KEY_INDEX, position);
        data.putExtras(bundle);
        // setResult must come before finish, or the caller would not receive the index.
        setResult(RESULT_SERVER_CHOSEN, data);
        finish();
    }
}
