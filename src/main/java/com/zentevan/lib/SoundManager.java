/*
 * Plays the default notification ringtone on a background thread, repeating it a set number of
 * times or until stopped. Both constructors resolve the default notification ringtone and load a
 * raw sound into a SoundPool. The Activity constructor also reads the ringtone file's play time
 * into TYPE_NOTIFICATION_TIME, which play(int,int,Context) adds to the requested time and
 * multiplies by 1000 to get a sleep in milliseconds. play and stop share PlayT and the isPlayB
 * flag: a new play or a stop clears the flag and interrupts the old thread, so its sleep throws
 * and its loop ends.
 */
package com.zentevan.lib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;

import com.zentevan.lib.imaadpcm.MyWave;
import com.weltelio.wenshingring.R;
import com.xyz.vfhhu.lib.android.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class SoundManager {
	
	Context ctx;
	SoundPool soundPool;
	int sound01;
	Ringtone ringTone ; 
	int TYPE_NOTIFICATION_TIME=0;
	private int  streamID=-1;
	public SoundManager(Context ct){
		ctx=ct;
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ringTone = RingtoneManager.getRingtone(ctx.getApplicationContext(),notification);
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);// 建構一個 SounPool
		sound01 = soundPool.load(ctx, R.raw.sound, 0);
		
	}
	public SoundManager(Activity act){
		ctx=act;
		try {
			// The ringtone URI's path is opened as a plain file. Only FileNotFoundException is
			// caught, and when it is thrown TYPE_NOTIFICATION_TIME stays 0.
			InputStream ins=new FileInputStream(new File(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).getPath()));
			MyWave mw=new MyWave(ins);
			TYPE_NOTIFICATION_TIME=mw.getPlayTime();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ringTone = RingtoneManager.getRingtone(act.getApplicationContext(),notification);
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);// 建構一個 SounPool
		sound01 = soundPool.load(act, R.raw.sound, 0);
		
	}
	
	

	
	Thread PlayT;
	boolean isPlayB=false;
	//建構一個 SounPool,所需的參數

//streamType, 聲音的種類 這邊選擇 AudioManager.STREAM_MUSIC

//maxStreams, 同時能夠串流的最大檔案數量

//srcQuality, 目前沒有作用, 直接填 0 即可
	 
//建構一個 SounPool,所需的參數

//streamType, 聲音的種類 這邊選擇AudioManager.STREAM_MUSIC

//maxStreams, 同時能夠串流的最大檔案數量

//srcQuality, 目前沒有作用, 直接填 0 即可
	
	public void play(final int loop,int time,final Context ctx) {
		if(time>0){
			int playTime=time+TYPE_NOTIFICATION_TIME;
			if(playTime==0)playTime=1000;
			
			final long sleepTime=playTime*1000;
			if(PlayT!=null){
				isPlayB=false;
				PlayT.interrupt();				
			}
			stopSound();
			
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			ringTone = RingtoneManager.getRingtone(ctx.getApplicationContext(),notification);
			
			PlayT=new Thread(new Runnable() {
				
				@Override
				public void run() {
					isPlayB=true;
					int cnt=1;
					while(isPlayB){
						try{
							MLog.d(this, "*******ringTone.play()");
							try{
							ringTone.play();
							}catch(Exception e){
								e.printStackTrace();
							}
							MLog.d(this, "*******ringTone.play() end");
							
							// A loop above 1 plays loop+1 times: with loop 3, cnt 1, 2 and 3 pass
							// the check and sleep, and the fourth play sees cnt 4 and stops. A
							// loop of 0 or 1 plays once, and -1 or below repeats until stop.
							if(loop>1){
								if((cnt++)<=loop){
									// Through play(int) with TYPE_NOTIFICATION_TIME 0, time is 1
									// and the plays are one second apart.
									Thread.sleep(sleepTime);
								}else{
									isPlayB=false;
								}
							}else if(loop<=-1){
								if(sleepTime>1000)Thread.sleep(sleepTime);
								else Thread.sleep(1000);
							}else{
								isPlayB=false;
							}
							
						}catch(InterruptedException e){
							e.printStackTrace();
							break;
						}
					}
				}
			});
			PlayT.start();			
		}else{
			play(loop);
		}
	}
	public void play(final int loop) {
		play(loop,1,ctx);
	}

	
	public void play() {
		play(1);
	}
	public void stop() {
		try{
			if(PlayT!=null){
				isPlayB=false;
				PlayT.interrupt();				
			}
			stopSound();
					
		}catch(Exception e){
			e.printStackTrace();
			
		}		
	}
	private void stopSound(){
		try{
			ringTone.stop();			
		}catch(Exception e){
			e.printStackTrace();
			
		}
	}
}
