/*
 * Declares an Activity with fields for a device list, its adapter, a Wi-Fi manager, a socket
 * client, a setup dialog and IP and SSID strings, but onCreate only calls the superclass, setting
 * no content view and reading no extras.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.app.Dialog;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentevan.lib.connect.SocketClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class WifiScanActivity extends Activity {
    ListView list_device;

    private static final String TAG = "WifiScanActivity";

    TextView textView;

    WifiManager mManager;

    ListAdapter adapter;

    private Dialog setupDiloag;
    private SocketClient sc;
    private JSONObject deviceJA;


    String IP="";
    String SSID="";

    ArrayList<String> al = new ArrayList<>();
    private String connect_ssid_targe="";
    private String connect_ssid_now="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
