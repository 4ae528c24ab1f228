/*
 * The QR capture screen that IndexActivity.btnScan hands to IntentIntegrator.
 */
package com.weltelio.wenshingring;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanActivity extends CaptureActivity {
}
