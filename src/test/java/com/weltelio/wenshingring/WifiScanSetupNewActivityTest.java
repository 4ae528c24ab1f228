package com.weltelio.wenshingring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiScanSetupNewActivityTest {

    @Test
    public void setupWalksTheDeviceAtTheSavedAddressAndSavesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GlobalData.setSaveString(app, GlobalData.TAG_SAVE_DEVICE_AP_IP, "127.0.0.1");
        Process device = StandInsTest.java("stubs/Device.java", "aabbccddeeff", "3.0", "setup");
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        out.readLine(); // listening on 8080
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.SSID = "WiFiRemote_ddeeff";
        Shadows.shadowOf(wifi).setScanResults(Collections.singletonList(ap));

        // no home network seen yet: the add screen closes, and closes cleanly
        ReflectionHelpers.setStaticField(GlobalData.class, "SAVE_SSID", "");
        ReflectionHelpers.setStaticField(GlobalData.class, "SAVE_IP", "");
        ActivityController<WifiScanSetupNewActivity> c = Robolectric.buildActivity(WifiScanSetupNewActivity.class, add()).create();
        assertTrue(c.get().isFinishing());
        c.destroy();

        // the phone is on its home network when the grid opens, and off Wi-Fi when it opens again
        WifiInfo home = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(home).setSSID("homenet");
        Shadows.shadowOf(home).setInetAddress(InetAddress.getByName("10.0.0.5"));
        Shadows.shadowOf(wifi).setConnectionInfo(home);
        Robolectric.buildActivity(IndexActivity.class).setup();
        Shadows.shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        c = Robolectric.buildActivity(WifiScanSetupNewActivity.class, add()).setup();
        WifiScanSetupNewActivity a = c.get();
        ((EditText) a.findViewById(R.id.editText_pwd)).setText("secret");
        // Polls up to 5 s for SSID_TARGET to be set from the scan results; the expected value is
        // the scanned SSID in double quotes.
        for (int i = 0; i < 50 && WifiScanSetupNewActivity.SSID_TARGET.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("\"WiFiRemote_ddeeff\"", WifiScanSetupNewActivity.SSID_TARGET);
        a.btn_setup_all(null);

        // the phone joins the device's access point
        Shadows.shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("WiFiRemote_ddeeff".getBytes()).setBssid("aa:bb:cc:dd:ee:ff").build());
        // The connected Wi-Fi NetworkInfo is both registered with the shadow ConnectivityManager
        // and sent in a CONNECTIVITY_ACTION broadcast. Code that queries the manager and code that
        // reads the extra therefore see the same join.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));

        StringBuilder printed = new StringBuilder();
        // Idling the main looper runs what the app posted to it. This repeats for up to 300 rounds
        // of 50 ms (15 s) until the screen finishes.
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String line;
        // readLine returns null only once the device process closes its output, so this blocks
        // until it is done.
        while ((line = out.readLine()) != null) {
            printed.append(line).append('\n');
        }
        // The device must have received the home SSID with the password, the phone's address with
        // port 5002, and a line containing AT+BUZZ=1.
        assertTrue(printed.toString(), printed.indexOf("Wi-Fi: homenet;secret") >= 0);
        assertTrue(printed.toString(), printed.indexOf("phone: TCP;10.0.0.5;5002") >= 0);
        assertTrue(printed.toString(), printed.indexOf("< AT+BUZZ=1") >= 0);
        assertEquals("ddeeff", SetupListDeviceActivityTest.saved().getMac());
        c.pause().destroy();
    }

    /** The device grid's add tile, as the app opens the add screen. */
    static Intent add() {
        IndexActivity grid = Robolectric.buildActivity(IndexActivity.class).setup().get();
        grid.btnAdd(null);
        return Shadows.shadowOf(grid).getNextStartedActivity();
    }
}
