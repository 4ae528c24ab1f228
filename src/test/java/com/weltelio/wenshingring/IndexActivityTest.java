package com.weltelio.wenshingring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;
import com.weltelio.wenshingring.lib.device.RingDevice;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    static void saveDevices(String... macs) throws Exception {
        JSONObject devices = new JSONObject();
        for (String mac : macs) {
            RingDevice rd = new RingDevice("WiFiRemote_" + mac);
            rd.setMac(mac);
            rd.setName("door " + mac);
            devices.put(rd.getSsid(), rd.toJsonString());
        }
        GlobalData.setSaveString(RuntimeEnvironment.getApplication(), GlobalData.TAG_SAVE_SETUP_DEVICE, devices.toString());
    }

    static String saved() {
        return GlobalData.getSaveString(RuntimeEnvironment.getApplication(), GlobalData.TAG_SAVE_SETUP_DEVICE, "{}");
    }

    @SuppressWarnings("unchecked")
    static void check(GridView grid, int position) {
        ((Map<String, Object>) grid.getAdapter().getItem(position)).put("select", true);
    }

    @Test
    public void gridShowsDevicesAndTilesAndDeletesChecked() throws Exception {
        saveDevices("aa1111", "bb2222");
        File wave = StandInsTest.filesDir("Wave/aa1111");
        wave.mkdirs();
        IndexActivity a = Robolectric.buildActivity(IndexActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.grid_device);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(a.getString(R.string.add_ring_device), ((Map<?, ?>) grid.getAdapter().getItem(2)).get("text"));
        assertEquals(a.getString(R.string.add_ring_device_scan), ((Map<?, ?>) grid.getAdapter().getItem(3)).get("text"));

        a.btnDel(null);
        int aa = "door aa1111".equals(((Map<?, ?>) grid.getAdapter().getItem(0)).get("text")) ? 0 : 1;
        check(grid, aa);
        a.btnDel(null);
        JSONObject left = new JSONObject(saved());
        assertEquals(1, left.length());
        assertTrue(left.has("WiFiRemote_bb2222"));
        assertFalse(wave.exists());
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void sharedQrScannedBackAddsOnlyNewDevices() throws Exception {
        saveDevices("aa1111", "bb2222");
        IndexActivity a = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // one scanner opens, under the request code whose result the grid reads
        a.btnScan(null);
        assertEquals(IntentIntegrator.REQUEST_CODE, Shadows.shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertNull(Shadows.shadowOf(a).getNextStartedActivityForResult());

        GridView grid = a.findViewById(R.id.grid_device);
        a.btnShare(null);
        check(grid, 0);
        check(grid, 1);
        a.btnShare(null);
        Intent share = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) s.findViewById(R.id.image_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();

        // the other phone knows one of the two devices
        saveDevices("bb2222");
        IndexActivity other = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Intent scanned = new Intent().putExtra("SCAN_RESULT", text);
        other.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned);
        JSONObject devices = new JSONObject(saved());
        assertEquals(2, devices.length());
        assertTrue(devices.getString("WiFiRemote_aa1111").contains("door aa1111"));
        other.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scanned);
        assertEquals(devices.toString(), saved());
    }
}
