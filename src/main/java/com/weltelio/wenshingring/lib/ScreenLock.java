/*
 * Wakes a dark screen for a ring or voice dialog and shows it over the keyguard; releaseUnlock
 * gives back what getUnlock took.
 */
package com.weltelio.wenshingring.lib;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

public class ScreenLock {
    private static PowerManager.WakeLock wakeLock;

    public static void getUnlock(Activity act) {
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releaseUnlock();
        PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ring:unlock");
        wakeLock.acquire(60 * 1000L);
    }

    public static void releaseUnlock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
