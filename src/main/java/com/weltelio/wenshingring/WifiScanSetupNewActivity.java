/*
 * Guides the phone onto a device's own Wi-Fi access point and sends that device the home network
 * credentials. A background loop rescans every second and lists visible networks. When a network
 * named WiFiRemote_ or WiFiGateway_ appears, the loop records its quoted SSID and network id in
 * static fields, adding a WPA-PSK profile first if none exists. A connectivity receiver steers the
 * phone toward that network and, once joined, calls socketConnect. If the setup button has armed
 * isStartCmd, socketConnect opens a TCP client and sends a chain of AT commands, each after the
 * previous OK reply; onDestroy then rejoins the saved home network.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zentevan.lib.connect.OnSocketClientListener;
import com.zentevan.lib.connect.SocketClient;
import com.weltelio.wenshingring.lib.device.RingDevice;
import com.xyz.vfhhu.lib.android.MLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state such as isStartCmd, isWifiConnected, step and the static target fields is read and
 * written from the UI thread, the scan thread, the receiver and socket callbacks without locking.
 */
public class WifiScanSetupNewActivity extends Activity {
	private static final String TAG = "WifiScanSetupNewActivity";
    /**
     * Key of the Bundle extra that onCreate reads TAG_IP and TAG_SSID from, used only when
     * GlobalData has no saved value.
     */
    public static final String TAG_BUNDLE = "TAG_BUNDLE";
    public static final String TAG_IP = "TAG_IP";
    public static final String TAG_SSID = "TAG_SSID";
    public static final String TAG_NETWORK_ID = "TAG_NETWORK_ID";
    public static final String TAG_SSID_TARGET = "TAG_SSID_TARGET";
    /**
     * Set in onCreate from the application context; the receiver, both worker threads and the
     * connect helpers all use it.
     */
    public static WifiManager mManager;
    /**
     * Address sent to the device in the AT+LINK2 command, taken from GlobalData or, if empty
     * there, from the intent bundle.
     */
    public static String IP = "";
    /**
     * Home network name with surrounding quotes removed by onCreate; it is shown in textView_ssid,
     * which feeds AT+WIFISET, and onDestroy rejoins it.
     */
    public static String SSID = "";
    /**
     * -100 means no device network is known yet; the scan loop replaces it with the id of the
     * matching configured network.
     */
    public static int NETWORK_ID = -100;
    /**
     * Quoted SSID as stored in WifiConfiguration, compared directly with WifiInfo.getSSID(); empty
     * means no device found, and btn_setup_all then does nothing.
     */
    public static String SSID_TARGET = "";
    private EditText editText_pwd;
    private TextView textView_ssid_ring, textView_ssid;
    private ListView scan_list;
    private ImageView imageViewLoad;
    private SimpleAdapter adapter;
    private SocketClient sc;
    private String connect_ssid_targe = "";
    private String connect_ssid_now = "";
    AlertDialog dialog;
    /**
     * Loop condition of the scan thread; onPause and onResume clear it before interrupting the old
     * thread.
     */
    boolean isRunThread = false;
    /**
     * Reacts to each connectivity broadcast: on the target network it marks Wi-Fi connected and
     * tries the socket, otherwise it pulls the phone back toward NETWORK_ID.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    ConnectivityManager myConnManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo myNetworkInfo = myConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Reads the current Wi-Fi state from ConnectivityManager rather than relying
                    // only on the broadcast's NetworkInfo.
                    if (myNetworkInfo.isConnected()) {
                        MLog.d(TAG, "-------Connect:" + SSID_TARGET + "  ,  " + mManager.getConnectionInfo().getSSID());
                        // The empty check keeps an unset target from ever matching;
                        // isWifiConnected is set before socketConnect because socketConnect
                        // proceeds only when it is true.
                        if (mManager.getConnectionInfo().getSSID().equals(SSID_TARGET) && !SSID_TARGET.equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textView_ssid_ring.setText(mManager.getConnectionInfo().getSSID());
                                }
                            });
                            isWifiConnected = true;
                            socketConnect();
                        } else {
                            // Joined some other network: reconnect to the device network if one is
                            // known, else drop the connection.
                            isWifiConnected = false;
                            if (NETWORK_ID != -100) {
                                connect(NETWORK_ID);
                            } else {
                                disconnect();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {textView_ssid_ring.setText("");
                                }
                            });
                        }
                    } else {
                        // Wi-Fi is down; retry the device network when its id is known.
                        isWifiConnected = false;
                        if (NETWORK_ID != -100) {
                            connect(NETWORK_ID);
                        }
                    }
                }
                MLog.d(TAG, "WIFI_STATE_CHANGED_ACTION");
            }
        }
    };
    /**
     * Index of the last AT command sent: 1 WIFISET, 2 CLOUD, 3 LINK2, 4 BUZZ, 5 RST; onError
     * resets it to 0, and onSend acts only at 5.
     */
    int step = 0;
    /**
     * Text of the command that matches step.
     */
    String step_cmd = "";
    /**
     * Armed by btn_setup_all; socketConnect does nothing unless it is set, and each cancel path
     * clears it together with stopRotat.
     */
    boolean isStartCmd = false;
    /**
     * Written by the receiver: true only while the phone is joined to SSID_TARGET.
     */
    boolean isWifiConnected = false;
    /**
     * Loop condition of the loading-animation thread started by startRotat.
     */
    boolean animB = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_scan_setup_new);
        // The application context's WifiManager is used so the static field does not hold onto
        // this activity.
        mManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // When a saved value is empty and no bundle was passed, bund.getString throws; the catch
        // then closes the screen before any view is bound.
        try {
            Bundle bund = getIntent().getBundleExtra(TAG_BUNDLE);
            // Saved values take precedence, and the intent extras only fill values that are still
            // empty.
            IP = GlobalData.getSaveIp();
            SSID = GlobalData.getSaveSsid();
            if (IP.equals("")) {
                IP = bund.getString(TAG_IP, "");
            }
            if (SSID.equals("")) {
                SSID = bund.getString(TAG_SSID, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, so it is active only while views are
        // bound.
        registerReceiver(receiver, filter);

        // Leaves the current network; later connectivity events steer toward the device once
        // NETWORK_ID is known.
        this.disconnect();

        imageViewLoad = (ImageView) findViewById(R.id.imageViewLoad);

        textView_ssid = (TextView) findViewById(R.id.textView_ssid);
        editText_pwd = (EditText) findViewById(R.id.editText_pwd);
        textView_ssid_ring = (TextView) findViewById(R.id.textView_ssid_ring);
        scan_list = (ListView) findViewById(R.id.scan_list);

        String defultPwd = "";
        // Strips a leading and trailing quote, for example "\"Home\"" becomes Home; a closing
        // quote is assumed whenever there is an opening one.
        if (SSID.startsWith("\"")) {
            SSID = SSID.substring(1, SSID.length() - 1);
        }
        textView_ssid.setText(SSID);
        textView_ssid_ring.setText("");
        // One particular SSID, with or without quotes, gets a built-in default password; a
        // previously saved password still wins.
        if (SSID.equals("dlink3x01") || SSID.equals("\"dlink3x01\"")) {
            defultPwd = "DEFAULT_PASSWORD";
        }
        // This key is written in onData after the device answers AT+WIFISET=OK, so the last
        // accepted password is offered next time.
        String pwd_tmp = GlobalData.getSaveString(WifiScanSetupNewActivity.this, "TAG_SAVE_CMD_PWD", defultPwd);
        editText_pwd.setText(pwd_tmp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag and interrupting stops the loop: an interrupt during Thread.sleep hits
        // the catch, which breaks out.
        if (t != null) {
            isRunThread = false;
            t.interrupt();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops any earlier scan loop before starting a new one.
        if (t != null) {
            isRunThread = false;
            t.interrupt();
        }

        t = new Thread(new Runnable() {
            // startScan is issued only on the first pass of each thread; later passes just reread
            // getScanResults.
            boolean isScan = false;

            @Override
            public void run() {
                isRunThread = true;
                while (isRunThread) {
                    // With Wi-Fi off, the loop enables it, shows a toast and tries again on the
                    // next one-second pass.
                    if (mManager.isWifiEnabled()) {
                        if (!isScan) {
                            mManager.startScan();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {Log.d("textView_ssid_ring", "----------------------------1");
                                    textView_ssid_ring.setText("");
                                }
                            });
                        }
                        isScan = true;
                        List<ScanResult> mWifiScanResultList = mManager.getScanResults();

                        MLog.d(this, "===============mWifiScanResultList:" + mWifiScanResultList.size());
                        ArrayList<Map<String, Object>> itemScans = new ArrayList<Map<String, Object>>();
                        // Every scan result becomes a list row keyed "ssid"; device networks also
                        // set the target, so with several devices the last one in result order
                        // wins.
                        for (int i = 0; i < mWifiScanResultList.size(); i++) {
                            final String s = mWifiScanResultList.get(i).SSID;
                            final int LEVEL = mWifiScanResultList.get(i).level;
                            MLog.d(this, "===============" + s + "," + LEVEL);

                            Map<String, Object> itemScan = new HashMap<String, Object>();
                            itemScan.put("ssid", s);
                            itemScans.add(itemScan);

                            // Device access points are recognised only by these two name prefixes.
                            if (s.startsWith("WiFiRemote_") || s.startsWith("WiFiGateway_")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textView_ssid_ring.setText(s);
                                    }
                                });
                                boolean isAdd = true;
                                // Reuses an existing profile whose SSID equals the quoted scan
                                // name, for example "\"WiFiRemote_ab\"" for WiFiRemote_ab.
                                List<WifiConfiguration> tmpWifiConfiguration = mManager.getConfiguredNetworks();
                                for (WifiConfiguration wi : tmpWifiConfiguration) {
                                    if (wi.SSID != null && wi.SSID.equals("\"" + s + "\"")) {
                                        isAdd = false;
                                        SSID_TARGET = wi.SSID;
                                        NETWORK_ID = wi.networkId;
                                        break;
                                    }
                                }
                                // No profile yet: adds a WPA-PSK/TKIP profile with a built-in key
                                // and high priority, then finds it again in getConfiguredNetworks
                                // to learn its networkId.
                                if (isAdd) {
                                    WifiConfiguration conf = new WifiConfiguration();
                                    conf.SSID = "\"" + s + "\"";

                                    conf.preSharedKey = "\"" + "1234567890" + "\"";
                                    conf.hiddenSSID = false;
                                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                                    conf.status = WifiConfiguration.Status.ENABLED;
                                    conf.priority = 100000;
                                    mManager.addNetwork(conf);
                                    List<WifiConfiguration> list = mManager.getConfiguredNetworks();
                                    for (WifiConfiguration wi : list) {
                                        if (wi.SSID != null && wi.SSID.equals("\"" + s + "\"")) {
                                            SSID_TARGET = wi.SSID;
                                            NETWORK_ID = wi.networkId;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // The adapter is built on this thread, but the ListView is only touched on
                        // the UI thread.
                        adapter = new SimpleAdapter(WifiScanSetupNewActivity.this, itemScans, R.layout.list_scan, new String[]{"ssid"}, new int[]{R.id.ssid});
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scan_list.setAdapter(adapter);
                            }
                        });
                    } else {
                        mManager.setWifiEnabled(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                     Toast.makeText(WifiScanSetupNewActivity.this, R.string.wifi_enable, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Sets the one-second scan period; an interrupt from onPause or onResume ends
                    // the loop here.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        t.start();
    }
    /**
     * t is the scan loop thread started in onResume and interrupted in onPause.
     */
    Thread t,tScan;

    @Override
    protected void onDestroy() {
        // onCreate closed the screen before it bound its views and registered the receiver.
        if (textView_ssid_ring == null) {
            super.onDestroy();
            return;
        }
        // Stops the animation and socket first, then unregisters the receiver, so no further
        // connectivity event can reopen the socket.
        textView_ssid_ring.setText("");
        if (isStartCmd) {
            isStartCmd = false;
            stopRotat();
        }
        if (sc != null) {
            sc.close();
            sc = null;
        }
        unregisterReceiver(receiver);

        // Rejoins the home network by matching SSID either quoted or bare; for example, SSID Home
        // matches a profile "\"Home\"". With no match, the phone is just disconnected.
        boolean isConnectOld = false;
        List<WifiConfiguration> list = mManager.getConfiguredNetworks();
        for (WifiConfiguration wi : list) {
            if (wi.SSID != null && (wi.SSID.equals("\"" + SSID + "\"") || wi.SSID.equals(SSID))) {
                this.connect(wi.networkId);
                isConnectOld = true;
                break;
            }
        }
        if (!isConnectOld) {
            disconnect();
        }
        super.onDestroy();
    }

    /**
     * Toggles setup: a second press while armed cancels. It does nothing until the scan loop has
     * found a device network.
     */
    public void btn_setup_all(View view) {
        if (!SSID_TARGET.equals("")) {
            if (isStartCmd) {
                isStartCmd = false;
                stopRotat();
                if (sc != null) {
                    sc.close();
                    sc = null;
                }
            } else {
                isStartCmd = true;
                // Joins the device network before socketConnect, which proceeds only when
                // isWifiConnected is true. Otherwise the receiver calls socketConnect once the
                // join completes.
                if (NETWORK_ID != -100) {
                    connect(NETWORK_ID);
                }
                startRotat();
                socketConnect();
            }
        }
    }


    /**
     * Called both from the button and from every matching connectivity event while armed, so it
     * may build a new client several times; socket_new closes the previous one.
     */
    public void socketConnect() {
        if (isStartCmd) {
            if (isWifiConnected) {
                String buzz = "1";
                // With SSID Home and password pw, cmd1 is "AT+WIFISET=Home;pw"; both parts are
                // trimmed and joined with a semicolon.
                final String cmd1 = "AT+WIFISET=" + textView_ssid.getText().toString().trim() + ";" + editText_pwd.getText().toString().trim();
                final String cmd2 = "AT+CLOUD=TCP;cloud.example;5000";
                final String cmd3 = "AT+LINK2=TCP;" + IP + ";" + GlobalData.MOBILE_PORT;
                final String cmd4 = "AT+BUZZ=" + buzz;
                // Device address comes from a saved setting with a built-in default, and the port
                // is always 8080.
                socket_new(GlobalData.getSaveString(this, GlobalData.TAG_SAVE_DEVICE_AP_IP, "192.168.4.1"), 8080);
                sc.setListener(new OnSocketClientListener() {
                    @Override
                    public void onSend(String scmd, SocketClient client) {
                        MLog.d(this, "----------------------onSend:" + scmd);
                        // Only the send of AT+RST (step 5) triggers recording of the device and
                        // closing the screen.
                        if(step==5){
                            WifiInfo myWifiInfo = mManager.getConnectionInfo();
                            String devAS = GlobalData.getSaveString(WifiScanSetupNewActivity.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                            try {
                                // Removes the quotes around the joined SSID, for example
                                // "\"WiFiRemote_ab\"" becomes WiFiRemote_ab, which is the JSON
                                // key.
                                String now_ssid = myWifiInfo.getSSID().substring(1, myWifiInfo.getSSID().length()-1);
                                JSONObject devAJ = new JSONObject(devAS);
                                try {
                                    RingDevice rd;
                                    // Reuses the stored record for this SSID when one exists, so
                                    // earlier fields survive and only the MAC is updated.
                                    if (devAJ.isNull(now_ssid)) {
                                        rd = new RingDevice(now_ssid);
                                    } else {
                                        rd = RingDevice.toClass(devAJ.optString(now_ssid));
                                    }
                                    // Keeps the last three BSSID octets, for example
                                    // aa:bb:cc:dd:ee:ff gives ddeeff.
                                    String[] macA = myWifiInfo.getBSSID().split(":");
                                    String mac = macA[3]+macA[4]+macA[5];
                                    rd.setMac(mac.toLowerCase());

                                    devAJ.put(now_ssid, rd.toJsonString());
                                    GlobalData.setSaveString(WifiScanSetupNewActivity.this, "TAG_SAVE_SETUP_DEVICE", devAJ.toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // Runs whether or not the record was saved, so any parse failure still
                            // ends the screen.
                            finish();
                        }
                    }

                    @Override
                    public void onData(final String src, final SocketClient client) {
                        MLog.d(this, "-------------------onData:" + src);
                        // The 500 ms pause runs on the socket callback thread before the reply is
                        // handled on the UI thread.
                        try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
                        WifiScanSetupNewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each exact OK reply advances one step and sends the next
                                // command; any other reply leaves step unchanged and sends
                                // nothing.
                                if (src.equals("AT+WIFISET=OK")) {
                                    // The password is saved only once the device has accepted it.
                                    GlobalData.setSaveString(WifiScanSetupNewActivity.this, "TAG_SAVE_CMD_PWD", editText_pwd.getText().toString().trim());
                                    step = 2;
                                    step_cmd = cmd2;
                                    client.send_rn(cmd2);
                                } else if (src.equals("AT+CLOUD=OK")) {
                                    step = 3;
                                    step_cmd = cmd3;
                                    client.send_rn(cmd3);
                                } else if (src.equals("AT+LINK2=OK")) {
                                    step = 4;
                                    step_cmd = cmd4;
                                    client.send_rn(cmd4);
                                } else if (src.equals("AT+BUZZ=OK")) {
                                    step = 5;
                                    step_cmd = "AT+RST";
                                    client.send_rn("AT+RST");
                                } else {
                                    if(step==5){

                                    }else{
                                        if(step == 0){

                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnected(SocketClient client) {
                        MLog.d(this, "----------onConnected:");
                        // The first command goes out as soon as the connection opens.
                        step = 1;
                        step_cmd = cmd1;
                        client.send_rn(cmd1);
                    }

                    @Override
                    public void onClosed(SocketClient client) {
                        MLog.d(this, "----------onClosed:" + isStartCmd);
                    }

                    @Override
                    public void onError(String msg, SocketClient arg1) {
                        MLog.d(this, "----------onError:" + msg);
                        // Resets the sequence and closes the client, but sc keeps the closed
                        // object until socket_new or a cancel path replaces it.
                        step = 0;
                        if (sc != null) {
                            sc.close();
                        }
                    }
                });
                // The final local copy keeps the init thread bound to this client even if sc is
                // later replaced; init runs off the UI thread.
                final SocketClient client = sc;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        client.init();
                    }
                }).start();
            }
        }
    }

    /**
     * Finds a hidden WifiManager method by name whose first parameter is an int and invokes it
     * with netId. The method is returned only when it was found and the call did not throw;
     * otherwise it returns null and connect falls back to enableNetwork.
     */
    private Method connectWifiByReflectMethod(int netId) {
        Method connectMethod = null;
        Method[] methods = mManager.getClass()
                .getDeclaredMethods();
        //Android版本在4.2或以上的使用这种方法连接wifi
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // If several connect overloads take an int first, the last one in getDeclaredMethods
            // order is used.
            for (Method methodSub : methods) {
                if ("connect".equalsIgnoreCase(methodSub.getName())) {
                    Class<?>[] types = methodSub.getParameterTypes();
                    if (null != types && types.length > 0) {
                        if ("int".equalsIgnoreCase(types[0].getName())) {
                            connectMethod = methodSub;
                        }
                    }
                }
            }
            if (null != connectMethod) {
                try {
                    // The second argument, a listener in the matched overload, is passed as null.
                    connectMethod.invoke(mManager, netId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed invoke returns null, so connect falls back to enableNetwork.
                    return null;
                }
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // Android 4.1: no reflective connect method is used
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //Android版本在4.0的使用这种方法连接wifi
            for (Method methodSub : methods) {
                // The 4.0 branch looks for connectNetwork with an int first parameter and calls it
                // with netId alone.
                if ("connectNetwork".equalsIgnoreCase(methodSub.getName())) {
                    Class<?>[] types = methodSub.getParameterTypes();
                    if (null != types && types.length > 0) {
                        if ("int".equalsIgnoreCase(types[0].getName())) {
                            connectMethod = methodSub;
                        }
                    }
                }
            }
            if (null != connectMethod) {
                try {
                    connectMethod.invoke(mManager, netId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        // Null on 4.1, below 4.0, or when no matching method exists.
        return connectMethod;
    }

    /**
     * Triggers a scan, shows the loading image and restarts the animation thread, interrupting any
     * earlier one.
     */
    private void startRotat() {
        mManager.startScan();
        animB = false;
        if(animT!=null){
            animT.interrupt();
        }
        imageViewLoad.setVisibility(View.VISIBLE);
        animT = new Thread(new Runnable() {
            @Override
            public void run() {
                int cnt = 0;
                animB = true;
                // Cycles three frames every 700 ms: cnt 0 shows tu1, 1 shows tu2, 2 shows tu3,
                // then wraps to 0. An interrupt only cuts the current sleep short; the loop ends
                // only when animB is false.
                while (animB) {
                    try {
                        if (cnt == 0) {
                            WifiScanSetupNewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageViewLoad.setImageResource(R.drawable.tu1);
                                }
                            });
                        }
                        if (cnt == 1) {
                            WifiScanSetupNewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageViewLoad.setImageResource(R.drawable.tu2);
                                }
                            });
                        }
                        if (cnt == 2) {
                            WifiScanSetupNewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageViewLoad.setImageResource(R.drawable.tu3);
                                }
                            });
                        }

                        if (cnt >= 2) {
                            cnt = 0;
                        } else {
                            cnt++;
                        }
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        animT.start();
    }

    /**
     * Animation thread; startRotat replaces it and stopRotat interrupts it.
     */
    Thread animT;

    /**
     * Hides the image and clears animB; the interrupt wakes the sleep so the loop sees the flag
     * promptly.
     */
    private void stopRotat() {
        imageViewLoad.setVisibility(View.GONE);
        animB = false;
        if(animT!=null){
            animT.interrupt();
        }
    }

    /**
     * Tries the reflective connect first and uses enableNetwork with disableOthers set only when
     * that returns null.
     */
    private void connect(int NETWORKID) {
        Method mMethodConnect = connectWifiByReflectMethod(NETWORKID);
        if (null == mMethodConnect) {
            mManager.enableNetwork(NETWORKID, true);// 連接配置好的指定ID的網路
        }
    }

    private void disconnect() {
        mManager.disconnect();
    }

    /**
     * Closes any previous client before replacing sc, which the listener callbacks and cancel
     * paths share.
     */
    private void socket_new(String ip, int port) {
        if (sc != null) {
            sc.close();
        }
        sc = new SocketClient(WifiScanSetupNewActivity.this, ip, port);
    }

    /**
     * Splits an int into bytes, lowest byte first: 0x04030201 gives {1, 2, 3, 4}.
     */
    private static byte[] convert2Bytes(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};
        return addressBytes;
    }

    /**
     * Same toggle as the setup button, so pressing it while armed cancels rather than restarts.
     */
    public void btnReconnect(View view) {
        this.btn_setup_all(view);
    }

    /**
     * Stops the animation and socket before finish; onDestroy then repeats these checks and
     * rejoins the home network.
     */
    public void btnFinish(View view) {
        if (isStartCmd) {
            isStartCmd = false;
            stopRotat();
        }
        if (sc != null) {
            sc.close();
            sc = null;
        }
        connect_ssid_targe = "";

        finish();
    }

    /**
     * Opens NavigationActivity on top of this screen without finishing it, so the scan thread
     * keeps running until onPause.
     */
    public void btnGoNav(View view) {
        Intent it = new Intent(this, NavigationActivity.class);
        startActivity(it);
    }
}
