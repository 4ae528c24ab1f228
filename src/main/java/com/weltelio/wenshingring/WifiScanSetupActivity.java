/*
 * Declares an Activity whose onCreate only inflates activity_wifi_scan_setup; the IP, SSID, target
 * SSID and network id fields start empty or 0 and are not filled from the Intent here.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zentevan.lib.connect.SocketClient;

public class WifiScanSetupActivity extends Activity {
    private static final String TAG="WifiScanSetupActivity";
    /**
     * Public keys for passing a bundle, IP, SSID, target SSID and network id in Intent extras;
     * each value equals its constant name.
     */
    public static final String TAG_BUNDLE ="TAG_BUNDLE";
    public static final String TAG_IP ="TAG_IP";
    public static final String TAG_SSID ="TAG_SSID";
    public static final String TAG_SSID_TARGET ="TAG_SSID_TARGET";
    public static final String TAG_NETWORK_ID ="TAG_NETWORK_ID";

    TextView textView;

    TextView textConnectStatus;

    WifiManager mManager;
    String IP="";
    String SSID="";
    int NETWORK_ID=0;
    String SSID_TARGET="";

    private SocketClient sc;

    private String connect_ssid_targe="";
    private String connect_ssid_now="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_scan_setup);
    }


}
