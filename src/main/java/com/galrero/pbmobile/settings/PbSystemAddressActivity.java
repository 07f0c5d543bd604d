/*
 * Shows the market-data (HQ) server the app is connected to and lists the trade servers available
 * for the supported login types. onPreCreated binds the views first, then initData does the
 * loading: it reads the HQ service's connection info into serverNames and connectedIp, fills the
 * HQ section, reads the trade speed server file into tradeServerNames, and builds the trade list
 * with the current user's server highlighted. Tapping the HQ row opens PbHqServerActivity with
 * request code 23. Its result tells the HQ service which server to use, forces a reconnect and
 * shows a loading dialog that closes on its own after ten seconds. Status messages with what 1004
 * then update the displayed IP or show a toast.
 */
package com.galrero.pbmobile.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.commutils.platModule.PbModuleObject;
import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.settings.adapter.PbSystemAddressListViewAdapter;
import com.galrero.pbmobile.settings.adapter.PbSystemHQAddressListViewAdapter;
import com.galrero.pbmobile.systembartint.PbSystemBarEngine;
import com.galrero.platform.PbPlatMainController;
import com.galrero.tradespeedunit.PbTradeSpeedService;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbUser;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class PbSystemAddressActivity extends PbBaseActivity implements View.OnClickListener
{
    private static final String TAG = "PbSystemAddressActivity";

    private ListView   hqAddressListView;
    private ListView   jyAddressListView;
    private TextView   currentPortView;
    private TextView   chooseServerView;
    private RelativeLayout chooseHqPortLayout;

    /**
     * Position in serverNames, where 0 is the automatic entry; it is reloaded from the saved
     * HQ_SERVER value each time the chooser opens.
     */
    private int selectedHqIndex = 0;
    /**
     * Position in tradeServerNames whose name matches the current user's trade server, or -1 when
     * no name matches.
     */
    private int selectedJyIndex = 0;


    /**
     * Display list for the HQ chooser: entry 0 is always the auto-choose label, followed by the
     * comma-separated NodeName values from the HQ connection info.
     */
    private ArrayList<String> serverNames;
    /**
     * Backs the hidden HQ list view; loadServerList clears it on every load.
     */
    private ArrayList<String> hqServerList;
    /**
     * Node names from every supported login type, in login-type order and then node order.
     */
    private ArrayList<String> tradeServerNames;

    @Deprecated
    private ArrayList<String> jyExtraList;

    private PbSystemHQAddressListViewAdapter hqAdapter;
    private PbSystemAddressListViewAdapter   jyAdapter;

    private PbModuleObject tradeSpeedModule;

    /**
     * Raw text read from the trade speed server file, or null when nothing was read.
     */
    private String tradeSpeedServerInfo;

    /**
     * Parsed root of the trade speed text: LoginType lists type keys, and each LoginType_<type>
     * object holds NodeCount and Node1..NodeN.
     */
    private JSONObject loginTypeInfo;
    private JSONArray loginTypes;

    private Dialog loadingDialog;
    private Timer loadingTimer;
    private TimerTask loadingTimerTask;

    /**
     * ConnectedIP from the HQ connection info; it stays empty until that info parses, and is shown
     * with its middle parts masked.
     */
    private String connectedIp = "";

    @Override
    public void onPreCreated()
    {
        super.onPreCreated();
        setContentView(R.layout.pb_my_system_address_activity);
        new PbSystemBarEngine(this).setBlueStatusBarTint();

        // Views must be bound before initData, because initHqList and initJyList write text and
        // adapters into them.
        startMonitorPage();
        initData();
    }

    @SuppressLint("HandlerLeak")
    final PbHandler handler = new PbHandler() {
        @SuppressLint("CheckResult")
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (b == null) {
                return;
            }

            // Messages that the base class's preHandleMessage turns down are dropped here.
            if (preHandleMessage(msg)) {
                int reservId = b.getInt("reservId");
                int functionNo = b.getInt("functionNO");
                JSONObject jData = (JSONObject) b.getSerializable("jData");
                switch (msg.what) {

                    // These codes pass preHandleMessage but need no action on this page.
                    case 1000:
                    case 1001:
                    case 1003:
                    case 5000:
                        break;
                    //行情连接状态消息
                    case 1004:
                    {
                        // Status 1 toasts a lost connection, 20 marks a successful connection, and
                        // 21 resets to automatic choice; any other status is ignored.
                        int status = b.getInt("status");
                        switch (status) {
                            case 1:
                            {
                                Toast toast = Toast.makeText(PbApplication.getAppContext(), "网络连接已断开", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            break;

                            case 20:
                            {
                                // A successful connection closes the dialog opened by showLoading
                                // before its ten-second timeout.
                                dismissLoading();
                                Toast toast = Toast.makeText(PbApplication.getAppContext(), "行情服务器连接成功", Toast.LENGTH_SHORT);
                                toast.show();

                                // Reread after each connect so the display shows the server
                                // actually reached; when no info is available, the IP text is left
                                // unchanged.
                                String json = getConnectionServerInfo();
                                if (json == null) {
                                    return;
                                }
                                PbLog.i(TAG,json);
                                JSONObject jObj = (JSONObject) JSONValue.parse(json);
                                connectedIp = jObj.getAsString("ConnectedIP");

                                String[] connectIpSplit = connectedIp.split("\\.");
                                StringBuilder ipString = new StringBuilder();
                                for(int size = 0;size < connectIpSplit.length;size++) {
                                    if(size == 0) {
                                        ipString.append(connectIpSplit[size]);
                                        ipString.append(".");
                                    } else if(size == connectIpSplit.length - 1) {
                                        ipString.append(connectIpSplit[size]);
                                    } else {
                                        ipString.append("xx.");
                                    }
                                }
                                currentPortView.setText(ipString.toString());
                            }
                            break;

                            case 21:
                            {
                                chooseServerView.setText(serverNames.get(0));
                                // Saving 0 makes onActivityResult, initHqList and the next chooser
                                // launch all show the automatic entry.
                                PbPreferenceEngine.getInstance().saveInt("MySettingConfig",
                                        "HQ_SERVER", 0);
                                showLoading(getString(R.string.IDS_Auto_Choosing_Fastest_Server));
                            }
                            break;
                        }
                     }
                    break;
                }
            }
        }
    };

    /**
     * Refreshes the server label from the saved HQ_SERVER position on every return, even when no
     * data comes back. A saved position the current list lacks shows the automatic entry.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        int hqServer = PbPreferenceEngine.getInstance().getInt("MySettingConfig", "HQ_SERVER", 0);
        chooseServerView.setText(serverNames.get(hqServer < serverNames.size() ? hqServer : 0));

        if(data == null) {
            return;
        }
        // The chosen index arrives in the extras under hq_server_index.
        Bundle bundle = data.getExtras();
        switch (requestCode) {
            case 23:
                switch(resultCode) {
                    case PbHqServerActivity.RESULT_SERVER_CHOSEN:
                        // With no extras the index stays 0 and is treated as automatic.
                        int hqServerIndex = 0;
                        if(bundle != null) {
                            hqServerIndex = bundle.getInt("hq_server_index");
                        }
                        // Chooser position 0 is the automatic label, so it maps to -1 for the
                        // service. Any other position shifts down by one to skip that label, for
                        // example position 3 becomes server 2.
                        if(hqServerIndex == 0) {
                            hqServerIndex = -1;
                        } else {
                            hqServerIndex--;
                        }

                        ((PbHQService) hqModule.mModuleObj).setSpecficServer(hqServerIndex);
                        ((PbHQService) hqModule.mModuleObj).HQReConnect(-1);
                        // The reconnect's status 20 closes this dialog; otherwise the timer closes
                        // it after ten seconds.
                        showLoading(getString(R.string.IDS_HQ_Server_Connecting));
                        break;
                    default:
                        break;
                }
                break;
        }


    }

    /**
     * Binds the header and the HQ section; the back button routes to onClick.
     */
    private void startMonitorPage(){
        backButton = (ImageView)findViewById(R.id.img_public_head_left_back);
        backButton.setImageResource(R.drawable.pb_my_setting_back_selector);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_public_head_middle_name);
        titleView.setText(R.string.IDS_XiTongDiZhi);
        titleView.setVisibility(View.VISIBLE);

        chooseHqPortLayout = (RelativeLayout) findViewById(R.id.choose_hq_port);
        currentPortView = (TextView) findViewById(R.id.current_port);
        chooseServerView = (TextView) findViewById(R.id.choose_server);
        chooseServerView.setTextColor(Color.BLACK);

        // Passes the full serverNames, automatic entry included, so the chooser's positions line
        // up with the index mapping in onActivityResult.
        chooseHqPortLayout.setOnClickListener((v)->{
                    Intent intent = new Intent(PbSystemAddressActivity.this, PbHqServerActivity.class);
                    intent.putExtra("ServerList",serverNames);
                    selectedHqIndex = PbPreferenceEngine.getInstance().getInt("MySettingConfig", "HQ_SERVER", 0);
                    intent.putExtra("SelectedIndex",selectedHqIndex);
                    // Request code 23 is the only code onActivityResult acts on.
                    startActivityForResult(intent,23);
                }
        );

        hqAddressListView = (ListView) findViewById(R.id.lv_system_hq_address);
        jyAddressListView = (ListView) findViewById(R.id.lv_system_jy_address);
    }

    /**
     * Order matters: loadServerList sets hqService and serverNames before initHqList reads them,
     * and loadTradeSpeedServers fills tradeServerNames before initJyList wraps it in an adapter.
     */
    private void initData()
    {
        mBaseHandler = handler;
        mPagerId = PbUIPageDef.PBPAGE_ID_SYS_ADDRESS;

        loadServerList();
        initHqList();
        loadTradeSpeedServers();
        initJyList();
    }

    /**
     * The HQ list view is built but hidden; what the user sees is the masked connected IP and the
     * saved server choice.
     */
    private void initHqList()
    {
        hqAdapter = new PbSystemHQAddressListViewAdapter(this, hqServerList);
        hqAdapter.setCurrentIndex(selectedHqIndex);

        String[] connectIpSplit = connectedIp.split("\\.");
        StringBuilder ipString = new StringBuilder();
        for(int size = 0;size < connectIpSplit.length;size++) {
            if(size == 0) {
                ipString.append(connectIpSplit[size]);
                ipString.append(".");
            } else if(size == connectIpSplit.length - 1) {
                ipString.append(connectIpSplit[size]);
            } else {
                ipString.append("xx.");
            }
        }
        currentPortView.setText(ipString.toString());
        // A saved position the list lacks falls back to entry 0; for example, a saved 5 with three
        // names shows the automatic label.
        int hqServer = PbPreferenceEngine.getInstance().getInt("MySettingConfig", "HQ_SERVER", 0);
        chooseServerView.setText(serverNames.get(hqServer < serverNames.size() ? hqServer : 0));
        hqAddressListView.setAdapter(hqAdapter);
        hqAddressListView.setVisibility(View.GONE);
    }

    /**
     * Works in two passes. First it matches the user's CID against the Accinfo entries of the
     * login list and stores that account's address on the user. Then it highlights the trade
     * server whose name equals the user's, ignoring case.
     */
    private void initJyList()
    {
        jyAdapter = new PbSystemAddressListViewAdapter(this, tradeServerNames, jyExtraList);
        PbUser user = PbJYDataManager.getInstance().getCurrentUser();
        if(user != null){
            String  json = PbJYDataManager.getInstance().getLoginList();
            if(!(json.isEmpty())){
                try {
                    JSONObject jObj = (JSONObject) JSONValue.parse(json);
                    if (jObj != null) {
                        // Count is read before the array, so a missing Count throws and is caught
                        // below.
                        int accCount = jObj.getAsNumber("Count").intValue();
                        // A count of zero or less skips the account lookup; the highlight and
                        // adapter steps below still run.
                        JSONArray jArray = (JSONArray) jObj.get("Accinfo");
                        if (accCount > 0 && jArray != null && !jArray.isEmpty()) {
                            int cidCnt = jArray.size();
                            JSONObject accObj;
                            Integer curCId;
                            Number accCId;
                            for (int cidIndex = 0; cidIndex < cidCnt; cidIndex++) {
                                accObj = (JSONObject) jArray.get(cidIndex);
                                accCId = accObj.getAsNumber("CID");
                                curCId = user.getCid();
                                // The first entry with the same CID wins; its address is stored as
                                // ServiceIP, a colon, then Port.
                                if (accCId.intValue() == curCId.intValue()) {
                                    String ipList = accObj.getAsString("ServiceIP") + ":" + accObj.getAsString("Port");
                                    user.setTradeServerIP(ipList);
                                    break;
                                }
                            }
                        }
                    }
                }catch(Exception ex){
                    // Any parse or cast failure is only logged, and the highlight step below still
                    // runs.
                    ex.printStackTrace();
                }
            }
        }
        if (user != null) {
            String jyNodeName = user.getTradeServerName();
            // Stays -1 when no name matches; the adapter receives that value unchanged.
            selectedJyIndex = -1;
            for(int index = 0;index < tradeServerNames.size();index ++) {
                if(jyNodeName.equalsIgnoreCase(tradeServerNames.get(index))) {
                    selectedJyIndex = index;
                    break;
                }
            }
            jyAdapter.setCurrentIndex(selectedJyIndex);
        }
        // The adapter is attached even with no logged-in user, in which case nothing is
        // highlighted.
        jyAddressListView.setAdapter(jyAdapter);
    }

    /**
     * hqModule is filled by queryModule in loadServerList; hqService is its object cast to
     * PbHQService and is what getConnectionServerInfo calls.
     */
    PbModuleObject hqModule;
    PbHQService hqService;

    /**
     * Rebuilds serverNames in place with the automatic label first, then appends node names from
     * the HQ connection info and records connectedIp.
     */
    private void loadServerList()
    {
        if(hqServerList == null) {
            hqServerList = new ArrayList<>();
        }
        hqServerList.clear();
        if(serverNames == null) {
            serverNames = new ArrayList<>();
        }
        serverNames.clear();
        serverNames.add(getString(R.string.IDS_Auto_Choose_Fastest_Server));
        hqModule = new PbModuleObject();
        if (hqModule.mModuleObj == null) {
            PbPlatMainController.getInstance().queryModule("PbModuleHQ", 0, hqModule);
            // hqService must be set here before getConnectionServerInfo runs on the next line.
            hqService = (PbHQService) hqModule.mModuleObj;
        }

        String json = getConnectionServerInfo();
        PbLog.i(TAG,json);
        // Without connection info the list holds only the automatic entry, and connectedIp stays
        // empty.
        if (json == null) {
            return;
        }

        JSONObject jObj = null;
        try {
            jObj = (JSONObject) JSONValue.parse(json);
            connectedIp = jObj.getAsString("ConnectedIP");
            String nodeName = jObj.getAsString("NodeName");
            // NodeName is comma-separated, so "A,B" gives the list [auto, A, B].
            String[] nodeNames = nodeName.split("\\,");
            serverNames.addAll(Arrays.asList(nodeNames));
        } catch(Exception e) {
            // On a parse failure the list gets one empty name after the automatic entry.
            serverNames.add("");
        }

    }

    /**
     * Creates new lists on each call, so earlier names are not kept.
     */
    private void loadTradeSpeedServers()
    {
        tradeServerNames = new ArrayList<>();
        jyExtraList = new ArrayList<>();
        tradeSpeedModule = new PbModuleObject();
        PbPlatMainController.getInstance().queryModule("PbModuleTradeSpeed", 0, tradeSpeedModule);
        tradeSpeedServerInfo = readTradeSpeedFile();

        if(tradeSpeedServerInfo != null) {
            parseTradeSpeedServers(tradeSpeedServerInfo);
        }

    }

    /**
     * Asks the trade speed service twice. The first call, with a 1024-byte buffer, returns the
     * needed length. When that length is positive, a buffer one byte longer is made and filled; a
     * return of 300, for example, gives a 301-byte buffer. A return of 0 or less keeps the buffer
     * from the first call.
     */
    private String readTradeSpeedFile()
    {
        int filelen = 1024;
        byte b[] = new byte[filelen];
        filelen = ((PbTradeSpeedService)(tradeSpeedModule.mModuleObj)).TSP_GetServerFromFile( filelen, b);
        if(filelen > 0) {
            filelen++;
            b = new byte[filelen];
            ((PbTradeSpeedService)(tradeSpeedModule.mModuleObj)).TSP_GetServerFromFile( filelen, b);
        }

        String serverInfo = null;
        if(b != null) {
            int length = b.length;
            if (length == 0) {
                return null;
            }
            // strip trailing zero bytes, keeping at least one byte
            int index = length - 1;
            while (index >= 0 && b[index] == 0) {
                --index;
            }
            if (index < 0) {
                index = 0;
            }
            // Decodes with the platform default charset up to the last nonzero byte.
            serverInfo = new String(b,0,index + 1);
        }

        return serverInfo;
    }

    /**
     * First removes login types for which isTradeSupport is false. Then, for each remaining type,
     * it reads LoginType_<type> and appends the NodeName of Node1 through Node<NodeCount> to
     * tradeServerNames. Missing type objects and missing nodes are skipped. It returns early if
     * the text does not parse or no types remain.
     */
    private void parseTradeSpeedServers(String tradeSpeedString)
    {
        JSONObject jLoginType = null;
        JSONArray  jArray = null;

        loginTypeInfo = (JSONObject) JSONValue.parse(tradeSpeedString);
        if(loginTypeInfo != null) {
            jArray = (JSONArray)loginTypeInfo.get("LoginType");
            ArrayList<Integer> removeList = new ArrayList<>();
            int arraySize = jArray.size();
            for(int index = 0;index < arraySize;index ++) {
                String jType = (String) jArray.get(index);
                if(!PbGlobalData.getInstance().isTradeSupport(jType)) {
                    removeList.add(index);
                }
            }

            for(int index = 0;index < removeList.size();index ++) {
                jArray.remove(removeList.get(index));
            }
            // Kept as a field so the node walk below reads the filtered array.
            loginTypes = jArray;
            if(loginTypes == null || loginTypes.size() <= 0) {
                return;
            }
        } else {
            return;
        }

        jArray = loginTypes;
        int size = jArray.size();
        StringBuilder strType = new StringBuilder();

        for(int index = 0; index < size;index++) {
            String jType = (String) jArray.get(index);
            // Repeats the support check, so a type that is still present but unsupported adds no
            // nodes.
            if(PbGlobalData.getInstance().isTradeSupport(jType)) {
                jLoginType = (JSONObject) loginTypeInfo.get("LoginType_" + jType);
                if (jLoginType == null) {
                    continue;
                }
                int NodeCount = (int) jLoginType.get("NodeCount");
                for (int nodeIndex = 0; nodeIndex < NodeCount; nodeIndex++) {
                    // Node keys are 1-based, so nodeIndex 0 reads Node1.
                    JSONObject JsonNode = (JSONObject) jLoginType.get("Node" + (nodeIndex + 1));
                    if (JsonNode == null) {
                        continue;
                    }
                    String NodeName = JsonNode.getAsString("NodeName");
                    tradeServerNames.add(NodeName);
                }
            }
        }

    }

    /**
     * 自定义标题栏控件
     */
    private ImageView backButton;
    private TextView titleView;
    /**
     * 点击事件
     *
     */
    @Override
    public void onClick(View v) {
        // Only the header back button is handled; the HQ row has its own lambda listener.
        int vId = v.getId();

        if (vId == R.id.img_public_head_left_back) {
           finish();
        }
    }

    /**
     * Cancels the loading timeout so its task cannot run after the page stops; the dialog itself
     * is not dismissed here.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(loadingTimerTask != null) {
            loadingTimerTask.cancel();
            loadingTimerTask = null;
        }

        if(loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer.purge();
            loadingTimer = null;
        }
    }

    @SuppressLint("CheckResult")
    private void showLoading(String content) {
        // A dialog that is still showing is dismissed and cleared, so a fresh one is built and
        // shows the new text.
        dismissLoading();
        if (null == loadingDialog) {
            loadingDialog = new Dialog(PbSystemAddressActivity.this, R.style.AlertDialogStyle);
            loadingDialog.setContentView(R.layout.pb_list_loading);
            TextView textView = (TextView) loadingDialog.findViewById(R.id.loading_text);
            textView.setText(content);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();

        // An existing timer and pending task are reused and not rescheduled, so the ten seconds
        // run from the first showLoading in a sequence.
        if(loadingTimer == null) {
            loadingTimer = new Timer();
        }
        if(loadingTimerTask == null) {
            loadingTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer thread; posting through handler moves the dialog
                    // dismissal and field resets onto the handler's thread.
                    handler.post(()->{
                                dismissLoading();
                                loadingTimer.cancel();
                                // a spent timer cannot schedule again: the next showLoading makes new ones
                                loadingTimer = null;
                                loadingTimerTask = null;
                            }
                    );
                }
            };

            // Ten seconds in milliseconds.
            loadingTimer.schedule(loadingTimerTask,10000);
        }
    }

    /**
     * Cancels and dismisses only a dialog that is showing, then drops the reference so the next
     * showLoading builds a new one.
     */
    private void dismissLoading() {
        if ((null != loadingDialog) && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Queries the HQ service twice: the first call, with a null buffer and a 10 KB limit, returns
     * the length, and the second fills a buffer one byte longer. It returns null when the length
     * is below 1. It needs hqService, which loadServerList sets.
     */
    public String getConnectionServerInfo()
    {
        String serverInfo = null;

        int filelen = hqService.HQGetConnectionServerInfo(null, 10 * 1024);
        if (filelen >= 1) {
            byte[] b = new byte[filelen + 1];
            hqService.HQGetConnectionServerInfo(b, filelen + 1);
            // strip trailing zero bytes, keeping at least one byte
            int index = b.length - 1;
            while (index >= 0 && b[index] == 0) {
                --index;
            }
            if (index < 0) {
                index = 0;
            }
            // Decoded with the platform default charset, with trailing zero bytes dropped.
            serverInfo = new String(b, 0, index + 1);
        }

        return serverInfo;
    }
}
