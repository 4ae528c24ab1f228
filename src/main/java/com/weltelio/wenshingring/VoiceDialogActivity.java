/*
 * Shows a full-screen notice for one queued ring action. It reads the file path, name, type and
 * flags from the launching Intent and drops the action from RingQueue's mapper. It then either
 * finishes at once or shows a call or voice-message text. Playback goes through
 * ServerSocketService. RingQueue's busy flag is set while a voice plays and is cleared when it
 * stops, completes, or an auto-played dialog is destroyed.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentevan.lib.SoundManager;
import com.weltelio.wenshingring.lib.ScreenLock;
import com.weltelio.wenshingring.lib.event.EventMediaPlayCompltion;
import com.weltelio.wenshingring.lib.ring_task.RingAction;
import com.weltelio.wenshingring.lib.ring_task.RingQueue;
import com.xyz.vfhhu.lib.android.MLog;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceDialogActivity extends Activity {
    private File f;
    private String fname="";
    private String rd_name="";
    private int ra_type=0;
    private boolean isAutoPlay=false;
    /**
     * True when the launcher passed TAG_SCREEN_STATUS as false; it selects the black background
     * and the screen unlock.
     */
    boolean isblack;

    /**
     * Intent extra keys: the TAG_RING_FILE_NAME and TAG_RING_RD_NAME values must be non-empty and
     * TAG_RING_RA_TYPE non-zero, or onCreate finishes at once.
     */
    public static final String TAG_RING_FILE_NAME="TAG_RING_FILE_NAME";
    public static final String TAG_RING_RD_NAME="TAG_RING_RD_NAME";
    public static final String TAG_RING_IS_AUTOPLAY="TAG_RING_IS_AUTOPLAY";
    public static final String TAG_RING_RA_TYPE="TAG_RING_RA_TYPE";
    public static final String TAG_SCREEN_STATUS="TAG_SCREEN_STATUS";
    public static final String TAG_RING_ACTION_ID="TAG_RING_ACTION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_voice_dialog);

        // Registered before any early finish(); onDestroy still runs and unregisters, keeping the
        // pair balanced.
        EventBus.getDefault().register(this);

        MLog.d(this,"VoiceDialogActivity onCreate");
        try {
            // A missing TAG_SCREEN_STATUS defaults to true, so isblack is false. With no extras,
            // getExtras() returns null and the catch swallows the exception. fname then stays
            // empty, so the check below finishes the Activity.
            isblack=!getIntent().getExtras().getBoolean(TAG_SCREEN_STATUS,true);
            long raid=getIntent().getExtras().getLong(TAG_RING_ACTION_ID);
            fname=getIntent().getExtras().getString(TAG_RING_FILE_NAME,"");
            rd_name=getIntent().getExtras().getString(TAG_RING_RD_NAME,"");
            ra_type=getIntent().getExtras().getInt(TAG_RING_RA_TYPE,0);
            isAutoPlay=getIntent().getExtras().getBoolean(TAG_RING_IS_AUTOPLAY,false);
            MLog.d(this,"VoiceDialogActivity raid:"+raid);
            // The action id leaves RingQueue's mapper as soon as the dialog opens, whatever the
            // later checks decide.
            if(RingQueue.getActionMapper().containsKey(raid))
            RingQueue.getActionMapper().remove(raid);

            if (isblack) {
                findViewById(R.id.voice_dialog_top_layout).setBackgroundColor(Color.BLACK);
            } else {
                findViewById(R.id.voice_dialog_top_layout).setBackgroundColor(Color.argb(0, 0, 0, 0));
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        if(fname.equals("")||rd_name.equals("")){
            MLog.d(this,"VoiceDialogActivity fname rd_name null");
            finish();
        }else{
            f=new File(fname);

            if(ra_type==0){
                MLog.d(this,"VoiceDialogActivity ra_type 0");
                finish();
            }else{
                if(isblack){
                    ScreenLock.getUnlock(this);
                }
                try {
                    String message=rd_name+" "+getResources().getString(R.string.call);
                    // Type 1 shows the call text, and any other non-zero type counts as a voice
                    // message. For example, type 2 without auto-play sounds SoundManager and sets
                    // the idle icon pair (play_no, stop), the same pair that stopVoice and
                    // onMessageEvent restore.
                    if(ra_type==RingAction.TAG_TYPE_RING){
                        message=rd_name+" "+getResources().getString(R.string.call);
                    }else{
                        message=rd_name+" "+getResources().getString(R.string.has_one_voice);
                        if(isAutoPlay){
                            playVoice(null);
                        }else{
                            SoundManager soundM= new SoundManager(this);
                            soundM.play();

                            ImageView imageview_play=(ImageView)findViewById(R.id.imageview_play);
                            ImageView imageview_stop=(ImageView)findViewById(R.id.imageview_stop);
                            imageview_play.setImageResource(R.drawable.play_no);
                            imageview_stop.setImageResource(R.drawable.stop);
                        }
                    }
                    TextView tv=(TextView)findViewById(R.id.textViewMsg);
                    tv.setText(message);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServerSocketService.stopSound();
        ScreenLock.releaseUnlock();
        // Only the auto-played dialog clears the busy flag here; with manual play, stopVoice or
        // onMessageEvent clears it.
        if(isAutoPlay) RingQueue.setIsBusy(false);
        EventBus.getDefault().unregister(this);
    }


    public void btnClose(View v){
        ServerSocketService.getService().stop();
        finish();
    }

    /**
     * Called with null for auto-play. It sets the busy flag before starting playback of f, which
     * is assigned only when fname was non-empty, then shows the playing pair (play, stop_no).
     */
    public void playVoice(View v){
        RingQueue.setIsBusy(true);
        ServerSocketService.getService().playing(f.getAbsolutePath());

        ImageView imageview_play=(ImageView)findViewById(R.id.imageview_play);
        ImageView imageview_stop=(ImageView)findViewById(R.id.imageview_stop);
        imageview_play.setImageResource(R.drawable.play);
        imageview_stop.setImageResource(R.drawable.stop_no);

    }

    /**
     * Reverses playVoice: it clears the busy flag, stops the service and restores the idle icons.
     */
    public void stopVoice(View v){

        RingQueue.setIsBusy(false);
        ServerSocketService.getService().stop();

        ImageView imageview_play=(ImageView)findViewById(R.id.imageview_play);
        ImageView imageview_stop=(ImageView)findViewById(R.id.imageview_stop);
        imageview_play.setImageResource(R.drawable.play_no);
        imageview_stop.setImageResource(R.drawable.stop);
    }

    /**
     * Runs on the main thread because it touches views. It acts like stopVoice but leaves the
     * service alone, since playback has already finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMediaPlayCompltion event) {
        ImageView imageview_play=(ImageView)findViewById(R.id.imageview_play);
        ImageView imageview_stop=(ImageView)findViewById(R.id.imageview_stop);
        imageview_play.setImageResource(R.drawable.play_no);
        imageview_stop.setImageResource(R.drawable.stop);

        RingQueue.setIsBusy(false);
    }
}
