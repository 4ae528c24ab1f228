/*
 * Shows a full-screen alert for one queued ring action, looked up by id in RingQueue's action map.
 * onCreate takes the action out of the map, unlocks the screen when the intent's screen status is
 * false, and shows a ring or voice-message text. onDestroy stops the sound and releases the
 * unlock, and stopRing only finishes, which leads to that cleanup.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.weltelio.wenshingring.lib.ScreenLock;
import com.weltelio.wenshingring.lib.ring_task.RingAction;
import com.weltelio.wenshingring.lib.ring_task.RingQueue;

public class RingDialogActivity extends Activity {
    public static final String TAG_RING_ACTION_ID = "TAG_RING_ACTION_ID";
    public static final String TAG_SCREEN_STATUS = "TAG_SCREEN_STATUS";
    boolean isblack;
    RingAction ra = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ring_dialog);

        try{
            // A missing status defaults to true, so isblack is false and the background is set
            // transparent.
            isblack = !getIntent().getExtras().getBoolean(TAG_SCREEN_STATUS, true);
            // An absent id reads as 0; an id not in the map leaves ra null, and the activity
            // finishes below.
            long raid= getIntent().getExtras().getLong(TAG_RING_ACTION_ID);
            if (RingQueue.getActionMapper().containsKey(raid)) {
                ra = RingQueue.getActionMapper().get(raid);
            }
            if(isblack){
                findViewById(R.id.ring_dialog_top_layout).setBackgroundColor(Color.BLACK);
            }else{
                findViewById(R.id.ring_dialog_top_layout).setBackgroundColor(Color.argb(0,0,0,0));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if (ra == null) {
            finish();
            return;
        }

        String rd_name = ra.getRd().getName();
        // After removal, a second launch with the same id finds no action and finishes at once.
        RingQueue.getActionMapper().remove(Long.valueOf(ra.getKey()));
        if(isblack) {
            ScreenLock.getUnlock(this);
        }
        try {
            String text = "";
            // type 1: ring, otherwise voice message
            if (ra.getType() == RingAction.TAG_TYPE_RING) {
                text = (rd_name + getResources().getString(R.string.get_new_ring));
            } else {
                text = (rd_name + " " + getResources().getString(R.string.has_one_voice));
            }
            TextView tv = (TextView) findViewById(R.id.textViewMsg);
            tv.setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs however the activity ends, including the stopRing button, so sound and the screen
        // unlock are always released here.
        ServerSocketService.stopSound();
        ScreenLock.releaseUnlock();
    }

    public void stopRing(View v) {
        finish();
    }
}
