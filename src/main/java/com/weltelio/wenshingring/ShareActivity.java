/*
 * Shows the shared devices' "type,mac,name@..." text (TAG_BUNDLE/TAG_DATA_STR) as a QR code that
 * IndexActivity's scan on another phone reads back.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        try {
            String dataStr = getIntent().getBundleExtra("TAG_BUNDLE").getString("TAG_DATA_STR", "");
            ImageView image_qr = (ImageView) findViewById(R.id.image_qr);
            image_qr.setImageBitmap(new BarcodeEncoder().encodeBitmap(dataStr, BarcodeFormat.QR_CODE, 400, 400));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    public void btnFinish(View v) {
        finish();
    }
}
