/*
 * Reports whether the screen is usable: the result is true only when the screen is on and the
 * keyguard is not restricting input. On API 20 and later it reads the default display's state;
 * below that it falls back to PowerManager.isScreenOn.
 */
package com.weltelio.wenshingring.lib;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

public class ScreenStatus {
    private static final String TAG = "ScreenStatus";

    public static boolean getStatus(Context context)  {
        boolean on = true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(context.KEYGUARD_SERVICE);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH) {
            WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
            // Any display state other than STATE_ON, such as off or doze, makes the result false.
            if(windowManager.getDefaultDisplay().getState()==Display.STATE_ON) {
                if(keyguardManager.inKeyguardRestrictedInputMode())on=false;
            }
            else
                on =false;
        }
        else
        {
            //API <20時,沒有 Display.STATE_ON 判斷螢幕是否開啟等解同步
            on = powerManager.isScreenOn() ;
            // A screen that is on but behind the keyguard still counts as off, the same as on the
            // newer path.
            if(on) {
                on = !keyguardManager.inKeyguardRestrictedInputMode();
            }
        }

        return on;
    }
}
