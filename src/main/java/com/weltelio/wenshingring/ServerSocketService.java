/*
 * Runs as a sticky foreground service that holds a partial wake lock, hosts a local NIO socket
 * server for ring devices and keeps a SocketClient link to a remote server. Devices log on, report
 * Wi-Fi ring events, stream IMA ADPCM audio that is stored, decoded to WAV and uploaded, and can
 * be sent firmware in 512-byte blocks. A polling thread asks the remote server for history newer
 * than a saved time, keeps a saved list of files still to fetch, and downloads them into
 * per-device Wifi and Wave folders. Every received or downloaded event becomes a RingAction in the
 * shared RingQueue map, keyed by a millisecond time. A second thread takes these actions in time
 * order to open ring or voice dialogs, play the ring sound or post a notification, and trims old
 * files for devices that keep only new ones.
 */
package com.weltelio.wenshingring;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.snatik.storage.Storage;
import com.zentevan.lib.SoundManager;
import com.zentevan.lib.connect.Http;
import com.zentevan.lib.connect.OnSocketClientListener;
import com.zentevan.lib.connect.OnSocketServerListener;
import com.zentevan.lib.connect.SocketClient;
import com.zentevan.lib.connect.SocketServerNio;
import com.zentevan.lib.imaadpcm.ImaAdpcm;
import com.zentevan.lib.imaadpcm.MyAdpcm;
import com.zentevan.lib.imaadpcm.MyWave;
import com.weltelio.wenshingring.lib.ScreenStatus;
import com.weltelio.wenshingring.lib.device.RingDevice;
import com.weltelio.wenshingring.lib.event.EventMediaPlayCompltion;
import com.weltelio.wenshingring.lib.event.EventOnDecodeAdpcm;
import com.weltelio.wenshingring.lib.event.EventUpdate;
import com.weltelio.wenshingring.lib.event.Event_AT_Sound;
import com.weltelio.wenshingring.lib.event.Event_AT_WiFi;
import com.weltelio.wenshingring.lib.ring_task.RingAction;
import com.weltelio.wenshingring.lib.ring_task.RingQueue;
import com.xyz.vfhhu.lib.android.MLog;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSocketService extends Service {

    private static final String TAG = ServerSocketService.class.getSimpleName();
    /**
     * Static handle to the most recently constructed instance, set in the constructor so static
     * helpers such as stopSound can reach the running service without binding; it is null until
     * the system has created the service.
     */
    private static ServerSocketService service;

    /**
     * Returns that static instance; callers must allow for null before the service exists.
     */
    public static ServerSocketService getService() {
        return service;
    }

    /** Service binder implementation */
    public class ServiceBinder extends Binder {
        /**
         * Returns the outer instance so a bound client can call the service's public methods
         * directly.
         */
        ServerSocketService getService() {
            return ServerSocketService.this;
        }
    }

    /**
     * Stores itself in the static field as soon as the system instantiates the service, before
     * onCreate has run.
     */
    public ServerSocketService(){

        service = this;
    }

    /**
     * 1000 is the foreground status notification, which refreshNotification replaces on each call;
     * 1001 is the separate new-ring notification that the action thread posts and that
     * cancelNotificationManager and onDestroy remove.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1000;
    private static final int ONGOING_NOTIFICATION_ID_RING = 1001;
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Partial wake lock held from onCreate until onDestroy, so the socket threads keep running
     * while the screen is off.
     */
    PowerManager.WakeLock mWakeLock;
    private Handler handler = new Handler();
    /**
     * Local NIO server on GlobalData.MOBILE_PORT that ring devices connect to; its callbacks
     * arrive in serverListener.
     */
    private SocketServerNio server;
    /**
     * Per device connection: the name of the .adpcm file currently being recorded, set by the
     * first audio packet and read by each later packet.
     */
    private ConcurrentHashMap<SocketChannel, String> dataMapper;
    /**
     * Per connection: the mac taken from the Logon line. Later audio and RecodeEnd messages use it
     * to find the device, so they rely on a Logon having come first on the same channel.
     */
    private ConcurrentHashMap<SocketChannel, String> loginMapper;
    /**
     * Per connection: the voltage text from the Logon line, written into Wi-Fi log files and
     * appended after the @@@@@ marker of recordings.
     */
    private ConcurrentHashMap<SocketChannel, String> voltMapper;
    /**
     * Per connection: bytes of audio still expected for the current recording; reaching zero or
     * below ends the recording.
     */
    private ConcurrentHashMap<SocketChannel, Integer> LengthMapper;
    /**
     * Per connection: firmware transfer state, with key data holding the whole image as bytes and
     * key index holding the number of the last 512-byte block sent.
     */
    private ConcurrentHashMap<SocketChannel, Map<String, Object>> firmwareMapper;
    /**
     * File names whose download returned 404 or an empty body; the next getHistory reply drops
     * those entries from the saved list and clears the mark.
     */
    private ConcurrentHashMap<String, String> http404Mapper;
    /**
     * File name to modification time for each Wave download in progress; getHttpFile adds the
     * entry and both of its result callbacks remove it.
     */
    private ConcurrentHashMap<String, String> tmpDownloadMapper;
    private Storage storage;
    private NotificationManager notificationManager;
    SocketClient sc ;
    /**
     * Voltage from the latest accepted Logon, shown in the foreground notification; while empty,
     * the notification shows only the running label.
     */
    private String volt = "";
    /**
     * Audio format of the last decoded file, written by decodeAdpcm.
     */
    int sampleRate = 0;
    int numChannels  = 0;
    private SoundManager soundM;
    private MediaPlayer mediaPlayer;
    /**
     * Polling thread started in init that requests history and downloads files; isHttpGetB keeps
     * it looping, and onDestroy or a new init clears the flag and interrupts the thread.
     */
    Thread httpGetT ;
    boolean isHttpGetB = false;
    /**
     * Time of the last getHistory request that was sent; zero lets the next loop pass send at
     * once, and every getHistory reply resets it to zero.
     */
    long getHistoryTime = 0 ;
    /**
     * Thread that takes queued RingActions and shows them; isActionB controls its loop in the same
     * way as the polling flag.
     */
    Thread ActionT ;
    boolean isActionB = false ;
    /**
     * Newest event time known so far, sent as the time field of getHistory and raised to any
     * larger max_time the server returns; it is saved under TAG_MAXTIME_WIFI.
     */
    long maxtimeWifi = 0 ;
    long maxtimeWave = 0 ;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("服務", "*****onBind");

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("服務", "*****onUnbind");
        // 所有的clients都已經與此service解除bound關係時呼叫
        return true; // 回傳true代表要呼叫onRebind
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("服務", "*****onRebind");
        // 若有新的client時，先呼叫onUnbind（回傳為true時）才會使用此方法
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed, which
        // runs onCreate and therefore init again.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i("服務", "*****onCreate");

        super.onCreate();
        // Order matters: refreshNotification also fetches notificationManager, which the action
        // thread started by init uses, so init comes last.
        acquireWakeLock();
        refreshNotification();
        init();
    }

    /**
     * Builds the ongoing notification and calls startForeground with the same id each time, so
     * each call replaces the text instead of adding a notification; each accepted Logon calls it
     * again to show the new voltage.
     */
    private void refreshNotification(){
        Intent notificationIntent = new Intent(this, IndexNewsActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);

        String txt = getResources().getString(R.string.app_runing);
        // With a known voltage the text becomes the running label, the electricity label, a colon
        // and the voltage.
        if(!volt.equals("")){
            txt = getResources().getString(R.string.app_runing)+" "+ getResources().getString(R.string.electricity) +":"+volt;
        }
        // Built with the platform Notification.Builder; tapping it opens IndexNewsActivity through
        // the pending intent above.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(txt)
                .setContentIntent(contentIntent)
                .build();
        startForeground(ONGOING_NOTIFICATION_ID, notification);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        try {
            // The new-ring notification is removed as well; a failure there is printed and
            // shutdown continues.
            notificationManager.cancel(ONGOING_NOTIFICATION_ID_RING);

        }catch (Exception e){
            e.printStackTrace();
        }

        // The listener is removed before stopping, so no device callback runs while the server
        // shuts down.
        server.setListener(null);
        server.stop();
        // The flags end both loops, and interrupt wakes a thread that is sleeping so it leaves its
        // loop at once.
        if(httpGetT != null){
            isHttpGetB = false;
            httpGetT.interrupt();
        }
        if(ActionT != null){
            isActionB = false;
            ActionT.interrupt();
        }
        sc.close();
        releaseWakeLock();
    }

    public void cancelNotificationManager(){
        try {
            notificationManager.cancel(ONGOING_NOTIFICATION_ID_RING);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate. Creates the per-connection maps and the Wave and Wifi folders, starts
     * the device server, creates the remote SocketClient and attaches its listener before sc.init
     * connects it, then starts the polling and action threads, stopping any thread already there
     * first.
     */
    public void init() {
        soundM = new SoundManager(this);
        dataMapper = new ConcurrentHashMap<SocketChannel, String>();
        loginMapper = new ConcurrentHashMap<SocketChannel, String>();
        voltMapper = new ConcurrentHashMap<SocketChannel, String>();
        LengthMapper = new ConcurrentHashMap<SocketChannel, Integer>();
        firmwareMapper = new ConcurrentHashMap<SocketChannel, Map<String, Object>>();
        http404Mapper = new ConcurrentHashMap<String, String>();
        tmpDownloadMapper = new ConcurrentHashMap<String, String>();

        // When the app's external files folder is not under the external storage root, the path
        // handed to Storage is rebuilt as Android/data/<package>/files. The same computation is
        // repeated in several methods, and all copies must agree for files to be found again.
        String path_data = getExternalFilesDir(null).toString();
        String path_root = Environment.getExternalStorageDirectory().toString();
        String newDir = path_data;
        if(!path_data.startsWith(path_root)){
            newDir = "Android/data/"+getApplicationContext().getPackageName()+"/files";
        }

        // Storage is created lazily here and again in each thread or callback that needs it.
        if(storage == null){
            storage = new Storage(getApplicationContext());
        }
        // Create the Wave and Wifi directories
        storage.createDirectory(newDir + File.separator + "Wave");
        storage.createDirectory(newDir + File.separator + "Wifi");

        // Starts the listening server; text and packets from devices reach serverListener.onData.
        server = new SocketServerNio(this, GlobalData.MOBILE_PORT);
        server.setListener(serverListener);
        server.start();

        newSocket(GlobalData.domain, GlobalData.SERVER_PORT);

        sc.setListener(new OnSocketClientListener() {
            @Override
            public void onSend(String src, SocketClient client) {
                MLog.d(this, "-------------------------onSend:" + src);
            }

            @Override
            public void onData(String src, SocketClient client) {
                // Replies are trimmed, and only those that parse as a JSON object are handled;
                // anything else is ignored.
                String s = src.trim();
                MLog.d(this, "-------------------------onData:" + s);
                if(isJSONObject(s)){
                    try {
                        final JSONObject jo = new JSONObject(s);
                        String cmd = jo.optString("cmd");
                        // A getHistory reply rebuilds the saved download list from the
                        // still-wanted old entries plus the new entries in data, and raises the
                        // saved max time.
                        if(cmd.equals("getHistory")) {
                            String path_data = getExternalFilesDir(null).toString();
                            String path_root = Environment.getExternalStorageDirectory().toString();
                            String newDir = path_data;
                            if(!path_data.startsWith(path_root)){
                                newDir = "Android/data/"+getApplicationContext().getPackageName()+"/files";
                            }

                            if(storage == null){
                                storage = new Storage(getApplicationContext());
                            }

                            // Saved device settings are a JSON object whose values are device JSON
                            // strings; bad JSON leaves it empty, so no entry matches and every old
                            // entry is dropped.
                            JSONObject devJA = new JSONObject();
                            try {
                                String devArrayStr = GlobalData.getSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                                devJA = new JSONObject(devArrayStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            String url_path = "http://ring-server.example/files/";
                            // data holds a JSON array in string form; if it is missing or invalid
                            // the constructor throws and the outer catch skips the whole reply.
                            JSONArray ja = new JSONArray(jo.optString("data"));

                            // Math.max keeps the time from going backwards; a missing max_time
                            // reads as 0 and leaves the value unchanged.
                            long max_time =  jo.optLong("max_time");
                            maxtimeWifi = Math.max(maxtimeWifi, max_time);
                            GlobalData.setSaveLong(ServerSocketService.this, "TAG_MAXTIME_WIFI", maxtimeWifi);

                            String HTTP_FILE_LIST_STR = GlobalData.getSaveString(ServerSocketService.this,
                                    "TAG_HTTP_FILE_LIST","[]");
                            // A corrupt saved list is treated as empty.
                            JSONArray HTTP_FILE_LIST_JA =  new JSONArray();
                            try {
                                HTTP_FILE_LIST_JA =  new JSONArray(HTTP_FILE_LIST_STR);
                            }catch (Exception e){
                                e.printStackTrace();
                                HTTP_FILE_LIST_JA =  new JSONArray();
                            }

                            JSONArray HTTP_FILE_LIST_JA2 =  new JSONArray();

                            // An old entry survives only if its name is plain, it is not marked
                            // 404, a registered device with its mac was created no later than the
                            // file time and receives rings, and the file is not yet on disk; every
                            // other old entry is dropped.
                            for(int i=0; i<HTTP_FILE_LIST_JA.length(); i++){
                                JSONObject jData = HTTP_FILE_LIST_JA.optJSONObject(i);

                                if(!isPlainFileName(jData.optString("name"))){
                                    continue;
                                }

                                // A 404 mark removes the entry and clears the mark, so the file is
                                // tried again only if the server lists it again.
                                if(http404Mapper.containsKey(jData.optString("name"))){
                                    http404Mapper.remove(jData.optString("name"));
                                    continue;
                                }

                                String url = url_path + jData.optString("path") + "/" + jData.optString("name");
                                long mod_time = fileName2Time(jData.optString("name"));


                                // The mac is the last six characters of the part before the first
                                // underscore; for a name starting a1b2c3d4e5f6_ it is d4e5f6. A
                                // first part shorter than six characters throws and aborts the
                                // whole reply.
                                String[] fnameArr = jData.optString("name").split("_");
                                String mac = fnameArr[0].substring(fnameArr[0].length() - 6, fnameArr[0].length());
                                // Wave entries are checked against the Wave/<mac> folder and all
                                // other paths against Wifi/<mac>.
                                if(jData.optString("path").equals("Wave")){
                                    String path = newDir+File.separator+"Wave/"+mac;
                                    Iterator<String> kA = devJA.keys();
                                    while (kA.hasNext()) {
                                        String key = kA.next();
                                        RingDevice tmprd = RingDevice.toClass(devJA.optString(key)) ;
                                        // Only the first device with this mac is considered; break
                                        // ends the search even when that device does not receive
                                        // rings, and then the entry is dropped.
                                        if(tmprd.getMac().equals(mac) && tmprd.getCreat_time() <= mod_time){
                                            if(tmprd.is_recever_ring()){
                                                storage.createDirectory(path);
                                                File f = storage.getFile(path+"/"+jData.optString("name"));
                                                // Files already on disk are not kept in the list.
                                                if(!f.exists()){
                                                    HTTP_FILE_LIST_JA2.put(jData);
                                                }
                                            }
                                            break;
                                        }
                                    }

                                }else{
                                    String path = newDir+File.separator+"Wifi/"+mac;

                                    Iterator<String> kA = devJA.keys();
                                    while (kA.hasNext()) {
                                        String key = kA.next();
                                        RingDevice tmprd = RingDevice.toClass(devJA.optString(key)) ;
                                        if(tmprd.getMac().equals(mac) && tmprd.getCreat_time() <= mod_time){
                                            if(tmprd.is_recever_ring()){
                                                storage.createDirectory(path);
                                                File f = storage.getFile(path+"/"+jData.optString("name"));
                                                if(!f.exists()){
                                                    HTTP_FILE_LIST_JA2.put(jData);
                                                }
                                            }
                                            break;
                                        }
                                    }

                                }

                            }


                            // New entries are appended without the checks above; the download loop
                            // and the next reply apply them later.
                            for(int i=0; i<ja.length(); i++){
                                JSONObject jData = ja.optJSONObject(i);
                                HTTP_FILE_LIST_JA2.put(jData);
                            }

                            MLog.d(this, "-------------HTTP_FILE_LIST_JA2.length:"+HTTP_FILE_LIST_JA2.length());
                            GlobalData.setSaveString(ServerSocketService.this, "TAG_HTTP_FILE_LIST", HTTP_FILE_LIST_JA2.toString());

                            // Resetting the request time lets the polling thread send the next
                            // getHistory on its next pass instead of after five minutes.
                            getHistoryTime =0 ;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onConnected(SocketClient client) {
                Log.d(TAG, "+++++++++++++++onConnected:");

            }

            @Override
            public void onClosed(SocketClient client) {
                Log.d(TAG, "+++++++++++++++onClosed:");
            }

            @Override
            public void onError(String err, SocketClient client) {
                Log.d(TAG, "+++++++++++++++onError:"+err);
            }
        });

        // Connects the client; the polling thread re-inits it whenever it reports closed.
        sc.init();

        if(httpGetT != null){
            isHttpGetB = false;
            httpGetT.interrupt();
        }
        // Polling loop: while the flag holds, it keeps the remote link alive, sends getHistory at
        // most every five minutes, then works through the saved download list, sleeping five
        // seconds only after passes that started no Wave download.
        httpGetT = new Thread(new Runnable() {
            @Override
            public void run() {

                isHttpGetB = true ;

                String path_data = getExternalFilesDir(null).toString();
                String path_root = Environment.getExternalStorageDirectory().toString();
                String newDir = path_data;
                if(!path_data.startsWith(path_root)){
                    newDir = "Android/data/"+getApplicationContext().getPackageName()+"/files";
                }

                if(storage == null){
                    storage = new Storage(getApplicationContext());
                }

                while (isHttpGetB){
                    // The request uses only an open client; a null client is recreated and a
                    // closed one re-inited, and the download part below runs in every case.
                    if(sc != null &&  !sc.isClose()) {

                        StringBuilder sb = new StringBuilder() ;
                        // Settings are reread on every pass, so devices added elsewhere take part
                        // in the next request.
                        JSONObject devJA = new JSONObject();
                        try {
                            String devArrayStr = GlobalData.getSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                            devJA = new JSONObject(devArrayStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Joins every saved mac with a trailing comma, for two devices
                        // a1b2c3,d4e5f6, sent as the dev field.
                        Iterator<String> kATmp = devJA.keys();
                        while (kATmp.hasNext()) {
                            String key = kATmp.next();
                            RingDevice tmprd = RingDevice.toClass(devJA.optString(key)) ;

                            sb.append(tmprd.getMac()) ;
                            sb.append(",") ;
                        }
                        String macStr = sb.toString();



                        // The start time falls back from memory to the saved value; with neither,
                        // it starts at the beginning of today and is raised to the newest time
                        // found in any Wifi or Wave file name.
                        if(maxtimeWifi ==0){
                            maxtimeWifi = GlobalData.getSaveLong(ServerSocketService.this, "TAG_MAXTIME_WIFI", 0);
                        }

                        if(maxtimeWifi ==0){
                            // Hour, minute and second are set to zero. fileName2Time gives 0 for
                            // names without a dot, so such files never raise the value.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            maxtimeWifi = calendar.getTimeInMillis();

                            // Only files inside the per-device subfolders are read; files lying
                            // directly in Wifi or Wave fail the isDirectory test and are skipped.
                            List<File> flistWifi = storage.getFiles(newDir + File.separator + "Wifi");
                            for(int i=0; i<flistWifi.size(); i++) {

                                File f = flistWifi.get(i);
                                if(f.isDirectory()){

                                    File[] fArr = f.listFiles();

                                    for(File s: fArr){
                                        maxtimeWifi = Math.max(maxtimeWifi, fileName2Time(s));
                                    }
                                }
                            }

                            List<File> flistWave = storage.getFiles(newDir + File.separator + "Wave");
                            for(int i=0; i<flistWave.size(); i++){
                                File f = flistWave.get(i);
                                if(f.isDirectory()){

                                    File[] fArr = f.listFiles();
                                    for(File s: fArr){
                                        maxtimeWifi = Math.max(maxtimeWifi, fileName2Time(s));
                                    }
                                }
                            }
                        }


                        JSONObject paraWifiJ = new JSONObject();
                        try {
                            paraWifiJ.put("cmd","getHistory");
                            paraWifiJ.put("time", maxtimeWifi);
                            paraWifiJ.put("dev", macStr);
                            // dateTime repeats the same time as local yyyy-MM-dd HH:mm:ss text.
                            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            paraWifiJ.put("dateTime", sdFormat.format(new Date(maxtimeWifi)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // 300*1000 ms is five minutes; getHistoryTime moves only when send reports
                        // success, so a failed send is tried again on the next pass.
                        if(System.currentTimeMillis() - getHistoryTime > 300*1000) {
                            if(sc.send(paraWifiJ.toString())){
                                getHistoryTime = System.currentTimeMillis();
                            }
                        }

                    }else if(sc == null){
                        MLog.d(this, "-----------isHttpGetB sc null");
                        newSocket(GlobalData.domain, GlobalData.SERVER_PORT);
                    }else if(sc.isClose()){
                        MLog.d(this, "-----------isHttpGetB sc init");
                        sc.init();
                    }else{
                        MLog.d(this, "-----------isHttpGetB sc else");
                    }

                        // Set when a Wave download starts; it skips the sleep so the next pass
                        // follows at once.
                        boolean isGetHttp = false ;
                        try {
                            JSONObject devJA = new JSONObject();
                            try {
                                String devArrayStr = GlobalData.getSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                                devJA = new JSONObject(devArrayStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Counts, per mac, Wave entries already on disk; the count only feeds
                            // the log line below.
                            TreeMap<String, Integer> TmpRepeat = new TreeMap<>();
                            String url_path = "http://ring-server.example/files/";
                            // The list is reread from saved settings on each pass, so entries
                            // written by a getHistory reply are picked up on the next pass.
                            String HTTP_FILE_LIST_STR = GlobalData.getSaveString(ServerSocketService.this,
                                    "TAG_HTTP_FILE_LIST", "[]");
                            JSONArray HTTP_FILE_LIST_JA = new JSONArray();
                            try {
                                HTTP_FILE_LIST_JA = new JSONArray(HTTP_FILE_LIST_STR);
                            } catch (Exception e) {
                                e.printStackTrace();
                                HTTP_FILE_LIST_JA = new JSONArray();
                            }

                            // Same matching as in the getHistory reply: the first registered
                            // device with the mac, created no later than the file time and
                            // receiving rings, decides, and files already present are skipped.
                            for (int i = 0; i < HTTP_FILE_LIST_JA.length(); i++) {
                                JSONObject jData = HTTP_FILE_LIST_JA.optJSONObject(i);

                                if (!isPlainFileName(jData.optString("name"))) {
                                    continue;
                                }

                                String url = url_path + jData.optString("path") + "/" + jData.optString("name");
                                // The time in the file name is both the bound checked against the
                                // device creation time and the modification time given to the
                                // downloaded file.
                                long mod_time = fileName2Time(jData.optString("name"));

                                String[] fnameArr = jData.optString("name").split("_");
                                String mac = fnameArr[0].substring(fnameArr[0].length() - 6, fnameArr[0].length());
                                if (TmpRepeat.containsKey(mac)) {
                                    if (TmpRepeat.get(mac) > 2) {
                                        MLog.d(this, "-------------------------------must break:");
                                    }
                                }

                                // Wave files are fetched with getHttpFile, whose synchronous
                                // client blocks this thread until the file is written and queued.
                                if (jData.optString("path").equals("Wave")) {
                                    String path = newDir + File.separator + "Wave/" + mac;
                                    Iterator<String> kA = devJA.keys();
                                    while (kA.hasNext()) {
                                        String key = kA.next();
                                        RingDevice tmprd = RingDevice.toClass(devJA.optString(key));
                                        if (tmprd.getMac().equals(mac) && tmprd.getCreat_time() <= mod_time) {
                                            if (tmprd.is_recever_ring()) {
                                                storage.createDirectory(path);
                                                File f = storage.getFile(path + "/" + jData.optString("name"));
                                                if (!f.exists()) {
                                                    isGetHttp = true;

                                                    getHttpFile(tmprd, url, f, mod_time);
                                                } else {
                                                    // The first present file for a mac stores 0 and each
                                                    // further one adds 1, so three present files give 2.
                                                    if (TmpRepeat.containsKey(mac)) {
                                                        TmpRepeat.put(mac, TmpRepeat.get(mac) + 1);
                                                    } else {
                                                        TmpRepeat.put(mac, 0);
                                                    }

                                                }
                                            }
                                            break;
                                        }
                                    }

                                } else {
                                    // Wifi entries are fetched as text with getHttpData; a
                                    // non-empty body becomes the device's voltage and the settings
                                    // are saved at once.
                                    String path = newDir + File.separator + "Wifi/" + mac;

                                    Iterator<String> kA = devJA.keys();
                                    while (kA.hasNext()) {
                                        String key = kA.next();
                                        RingDevice tmprd = RingDevice.toClass(devJA.optString(key));
                                        if (tmprd.getMac().equals(mac) && tmprd.getCreat_time() <= mod_time) {
                                            if (tmprd.is_recever_ring()) {
                                                storage.createDirectory(path);
                                                File f = storage.getFile(path + "/" + jData.optString("name"));
                                                if (!f.exists()) {
                                                    String msg = getHttpData(tmprd, url, f, mod_time);
                                                    if (!msg.equals("")) {
                                                        tmprd.setVolt(msg);
                                                        devJA.put(key, tmprd.toJsonString());
                                                        GlobalData.setSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", devJA.toString());
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }

                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A pass that started a Wave download skips the sleep; interrupting the
                        // sleep ends the thread.
                        if (!isGetHttp) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                }
            }
        });

        httpGetT.start();


        if(ActionT != null){
            isActionB = false;
            ActionT.interrupt();
        }
        // Action loop: when RingQueue is not busy, it copies the action map into a TreeMap so
        // entries are read oldest first, picks one action, shows it, waits, then removes the other
        // actions it gathered; every pass also trims files and sleeps one second.
        ActionT = new Thread(new Runnable() {
            @Override
            public void run() {
                isActionB = true ;
                // Busy is cleared when the thread starts; while it is set later, no action is
                // picked.
                RingQueue.setIsBusy(false);
                while (isActionB){


                    int type = 0 ;
                    RingAction ra = null ;
                    // Keys of actions this pass takes out of the queue; the chosen action's own
                    // key is skipped when removing.
                    List<Long> remove_ketA = new ArrayList<>();
                    if(!RingQueue.isBusy()) {
                        ConcurrentHashMap<Long, RingAction> actionMapper = RingQueue.getActionMapper();

                        // The copy gives ascending key order and a fixed view while other threads
                        // keep adding to the shared map.
                        TreeMap<Long, RingAction> tempMap = new TreeMap<Long, RingAction>(actionMapper);
                        for (Map.Entry<Long, RingAction> entry : tempMap.entrySet()) {
                            Long key = entry.getKey();
                            RingAction r = entry.getValue();
                            // The oldest action fixes the type for this pass. A RING is chosen and
                            // starts a run that also gathers every later RING; a VOICE is taken
                            // alone, and when its device auto-plays sound the scan stops.
                            if(type == 0) {
                                type = r.getType() ;
                                if(r.getType() == RingAction.TAG_TYPE_RING) {
                                    remove_ketA.add(key);
                                    ra = r ;
                                    if(r.getRd().is_ring_keep()) {
                                        type = r.getType();
                                    }
                                }else if(r.getType() == RingAction.TAG_TYPE_VOICE) {
                                    remove_ketA.add(key);
                                    ra = r ;
                                    if(r.getRd().is_auto_play_sound()) {
                                        break ;
                                    }
                                }

                            }else{
                                // Every later RING is gathered for removal, and the newest one
                                // whose device keeps ringing replaces the choice; actions of other
                                // types wait for a later pass.
                                if(type == RingAction.TAG_TYPE_RING) {
                                    if (type == r.getType()) {
                                        remove_ketA.add(key);
                                        if (r.getRd().is_ring_keep()) {
                                            ra = r;
                                        }
                                    }
                                }
                            }
                        }



                        if(ra != null){
                            // Pause after showing: one second by default, five seconds for voice
                            // dialogs.
                            long sleepTime =1000 ;
                            MLog.d(this, "RingType--------------"+ra.getType()+","+ra.getRd().is_auto_pop());
                            // A ring from a device set to keep ringing opens the ring dialog and
                            // starts the ring sound.
                            if(ra.getType() == RingAction.TAG_TYPE_RING && ra.getRd().is_ring_keep()) {

                                    Intent notificationIntent = new Intent(ServerSocketService.this, RingDialogActivity.class);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK
                                    );
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);


                                    Bundle bundle = new Bundle();
                                    // The dialog receives the screen status and the chosen
                                    // action's key.
                                    bundle.putBoolean("TAG_SCREEN_STATUS", ScreenStatus.getStatus(ServerSocketService.this));
                                    bundle.putLong("TAG_RING_ACTION_ID", ra.getKey());

                                    notificationIntent.putExtras(bundle);
                                    startActivity(notificationIntent);

                                    // A ring time of zero or less calls play(-1) with no duration;
                                    // otherwise the per-device seconds are passed along with this
                                    // service.
                                    if (ra.getRd().getRing_per_sec() <= 0) {
                                        soundM.play(-1);

                                    } else {
                                        soundM.play(-1, ra.getRd().getRing_per_sec(), ServerSocketService.this);
                                    }
                            }else if(ra.getType() == RingAction.TAG_TYPE_VOICE && ra.getRd().is_auto_play_sound()) {
                                    sleepTime =5000 ;
                                    Intent notificationIntent = new Intent(ServerSocketService.this, VoiceDialogActivity.class);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK
                                    );
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("TAG_SCREEN_STATUS", ScreenStatus.getStatus(ServerSocketService.this));
                                    bundle.putLong("TAG_RING_ACTION_ID", ra.getKey());
                                    // Voice actions carry the decoded WAV, or the downloaded file
                                    // itself, as their file.
                                    bundle.putString("TAG_RING_FILE_NAME", ra.getF().getAbsolutePath());
                                    bundle.putString("TAG_RING_RD_NAME", ra.getRd().getName());
                                    bundle.putInt("TAG_RING_RA_TYPE", ra.getType());
                                    bundle.putBoolean("TAG_RING_IS_AUTOPLAY", ra.getRd().is_auto_play_sound());

                                    notificationIntent.putExtras(bundle);
                                    startActivity(notificationIntent);
                            }else if(ra.getRd().is_auto_pop()){
                                if(ra.getType() == RingAction.TAG_TYPE_RING){
                                    Intent notificationIntent = new Intent(ServerSocketService.this, RingDialogActivity.class);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK
                                    );
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);


                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("TAG_SCREEN_STATUS", ScreenStatus.getStatus(ServerSocketService.this));
                                    bundle.putLong("TAG_RING_ACTION_ID", ra.getKey());

                                    notificationIntent.putExtras(bundle);
                                    startActivity(notificationIntent);

                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    Uri alarmSound =
                                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                    NotificationCompat.Builder builder =
                                            new NotificationCompat.Builder(ServerSocketService.this);
                                    builder.setSound(alarmSound)
                                            .setSmallIcon(R.mipmap.ic_launcher);

                                    builder.setContentText(ra.getRd().getName() + getResources().getString(R.string.get_new_ring));
                                    builder.setContentTitle(getResources().getString(R.string.app_name));
                                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);

                                    // Uses id 1001, so a newer ring replaces the previous new-ring
                                    // notification.
                                    notificationManager.notify(ONGOING_NOTIFICATION_ID_RING, builder.build());
                                }else if(ra.getType() == RingAction.TAG_TYPE_VOICE){
                                    sleepTime =5000 ;
                                    Intent notificationIntent = new Intent(ServerSocketService.this, VoiceDialogActivity.class);
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK
                                    );
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("TAG_SCREEN_STATUS", ScreenStatus.getStatus(ServerSocketService.this));
                                    bundle.putLong("TAG_RING_ACTION_ID", ra.getKey());
                                    bundle.putString("TAG_RING_FILE_NAME", ra.getF().getAbsolutePath());
                                    bundle.putString("TAG_RING_RD_NAME", ra.getRd().getName());
                                    bundle.putInt("TAG_RING_RA_TYPE", ra.getType());
                                    bundle.putBoolean("TAG_RING_IS_AUTOPLAY", ra.getRd().is_auto_play_sound());

                                    notificationIntent.putExtras(bundle);
                                    startActivity(notificationIntent);
                                }
                            }

                            try {
                                // Interrupting this pause ends the thread.
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }

                            // Every gathered key except the chosen action's key is removed after
                            // the pause, including keys of actions whose branch showed nothing.
                            if(remove_ketA.size() > 0){
                                for(int i=0; i<remove_ketA.size(); i++) {
                                    if(ra.getKey() != remove_ketA.get(i)) {
                                        actionMapper.remove(remove_ketA.get(i));
                                    }
                                }
                            }

                        }
                    }

                    // Trimming runs on every pass, also while RingQueue is busy.
                    deleteRa20();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                }
            }
        });
        ActionT.start();
    }

    /**
     * For each device with is_only_new set, gathers the files in its Wifi/<mac> folder and the
     * .wav files in its Wave/<mac> folder, newest first by modification time, and deletes
     * everything past the first 20 counted; 25 such files leave the 20 newest. Bad saved settings
     * skip the cleanup.
     */
    private void deleteRa20(){
        JSONObject devJA = new JSONObject();
        try {

            String path_data = getExternalFilesDir(null).toString();
            String path_root = Environment.getExternalStorageDirectory().toString();
            String newDir = path_data;
            if(!path_data.startsWith(path_root)){
                newDir = "Android/data/"+getApplicationContext().getPackageName()+"/files";
            }

            if(storage == null){
                storage = new Storage(getApplicationContext());
            }
            // Both folder lists are read once and reused for every device.
            List<File> flistWifi = storage.getFiles(newDir + File.separator + "Wifi");
            List<File> flistWave = storage.getFiles(newDir + File.separator + "Wave");
            String devArrayStr = GlobalData.getSaveString(this, "TAG_SAVE_SETUP_DEVICE", "{}");
            devJA = new JSONObject(devArrayStr);
            Iterator<String> kA = devJA.keys();
            while (kA.hasNext()) {
                String key = kA.next();
                RingDevice rd = RingDevice.toClass(devJA.optString(key)) ;
                if(rd.is_only_new()){
                    // Reverse order puts the newest times first; an equal time is moved up by a
                    // millisecond so no file replaces another in the map.
                    TreeMap<Long, File> FileMap = new TreeMap<>(Collections.reverseOrder());
                    int i = 0 ;
                    for(i=0; i<flistWifi.size(); i++) {

                        File f = flistWifi.get(i);
                        if (f.isDirectory()) {

                            String base_name = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/")+1);
                            // The folder name must equal the device's mac exactly, including case.
                            if(base_name.equals(rd.getMac())) {
                                File[] fArr = f.listFiles();

                                for (File s : fArr) {
                                    long t = s.lastModified();
                                    while (FileMap.containsKey(t)) t++;
                                    FileMap.put(t,s);
                                }
                            }
                        }
                    }
                    for(i=0; i<flistWave.size(); i++) {

                        File f = flistWave.get(i);
                        if (f.isDirectory()) {

                            String base_name = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/")+1);
                            if(base_name.equals(rd.getMac())) {
                                File[] fArr = f.listFiles();

                                for (File s : fArr) {
                                    // Only names ending in wav are gathered from Wave, so the
                                    // stored .adpcm originals are not deleted here.
                                    if(s.getAbsolutePath().endsWith("wav")) {
                                        long t = s.lastModified();
                                        while (FileMap.containsKey(t)) t++;
                                        FileMap.put(t, s);
                                    }
                                }
                            }
                        }
                    }

                    if(FileMap.size() > 20){
                        i = 0 ;
                        for (Map.Entry<Long, File> entry : FileMap.entrySet()) {
                            File f = entry.getValue();
                            String fName = f.getAbsolutePath();
                            // Names ending in adpcm do not advance the counter, so such files
                            // never take one of the 20 places.
                            if(i >= 20){
                                f.delete();
                            }
                            if(!fName.endsWith("adpcm")) {
                                i++;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first saved device whose mac equals the argument, or null when none matches or
     * the saved JSON cannot be parsed.
     */
    private RingDevice getDeviceByMac(String mac){
        JSONObject devJA = new JSONObject();
        try {
            String devArrayStr = GlobalData.getSaveString(this, "TAG_SAVE_SETUP_DEVICE", "{}");
            devJA = new JSONObject(devArrayStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Iterator<String> kA = devJA.keys();
        RingDevice device = null;
        while (kA.hasNext()) {
            String key = kA.next();
            device = RingDevice.toClass(devJA.optString(key)) ;
            if(device.getMac().equals(mac)){
                return device;
            }
        }

        return null;
    }

    /**
     * Static entry that silences the ring sound; it does nothing while the service or its
     * SoundManager is not there.
     */
    public static void stopSound(){

        if(getService() != null) {
            if(getService().soundM != null) {
                getService().soundM.stop();
            }
        }
    }

    /**
     * Fetches a Wifi log as text. An empty result is marked in http404Mapper; otherwise the body
     * is written to f, f gets the file-name time, and a RING action is queued. Returns the body,
     * or empty on failure.
     */
    private String getHttpData(RingDevice tmprd, String url, File f, long mod_time){
        String msg = Http.Get(url);
        if(msg.equals("")){
            http404Mapper.put(f.getName(),f.getName());
        }else{
            createFile(f, msg.getBytes());
            f.setLastModified(mod_time);

            RingAction ra = new RingAction(RingAction.TAG_TYPE_RING, tmprd, f);
            // The key is the file time; when taken it moves up by 1 ms at most 100 times, after
            // which the last key is used even if occupied, replacing that action.
            long key = f.lastModified();
            for(int i=0; i<100 && RingQueue.getActionMapper().containsKey(key); i++){
                key++;
            }

            RingQueue.getActionMapper().put(key, ra);
        }
        return msg;
    }

    /**
     * Downloads a Wave file into f with loopj's SyncHttpClient, which runs the request and its
     * callbacks on the calling thread, so this returns only after the file has been handled.
     */
    private void getHttpFile(RingDevice tmprd, String url, File f, long mod_time){
        tmpDownloadMapper.put(f.getName(), ""+mod_time);
        SyncHttpClient client = new SyncHttpClient();

        client.get(url, new FileAsyncHttpResponseHandler(f) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                MLog.d(this,"+-------------------onFailure:"+statusCode);
                // Only a 404 marks the name; other failures leave the entry in the saved list to
                // be tried again.
                if(statusCode == 404 ){
                    http404Mapper.put(f.getName(),f.getName());
                }

                tmpDownloadMapper.remove(f.getName());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                MLog.d(this,"+-------------------onSuccess:"+statusCode + ","+response.exists()+","+response.getAbsolutePath());
                // The file gets its name time before being queued, because getHttpFileComplete
                // keys the action by lastModified.
                if(statusCode == 200) {
                    if(response.exists()){
                        response.setLastModified(mod_time);
                        getHttpFileComplete(tmprd, response);
                    }
                }
                tmpDownloadMapper.remove(f.getName());
            }
        });
    }

    /**
     * Turns a downloaded Wave file into a VOICE action. An .adpcm file has its voltage read from
     * the text after @@@@@ in its last 50 bytes, is decoded to .wav, and the WAV gets the same
     * marker and voltage appended; any other file is queued as it is.
     */
    private void getHttpFileComplete(RingDevice tmprd, File f){
        String dev_volt = "";
        if(f.getName().endsWith("adpcm")){

            String textV = "";

            byte textVB[] = new byte[50];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                // For a file shorter than 50 bytes the seek offset is negative; the exception is
                // caught and no voltage is found.
                raf.seek(f.length()-textVB.length);
                raf.read(textVB, 0, textVB.length);

                textV = new String(textVB, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // indexOf > 0 needs at least one byte before the marker; the voltage is the text after
            // the first marker up to any second one, including any further bytes of the 50-byte
            // window.
            if(textV.indexOf("@@@@@") > 0){
                dev_volt = textV.split("@@@@@")[1];
            }

            File o = decodeAdpcm(f);

            if(o != null) {
                appendFile(o, ("@@@@@"+dev_volt).getBytes());

                RingAction ra = new RingAction(RingAction.TAG_TYPE_VOICE, tmprd, o);
                // The key comes from the .adpcm file's time set in onSuccess, moved up on
                // collisions as in getHttpData.
                long key = f.lastModified();
                for(int i=0; i<100 && RingQueue.getActionMapper().containsKey(key); i++){
                    key++;
                }

                RingQueue.getActionMapper().put(key, ra);
            }
        }else {

            if (f.exists()) {
                RingAction ra = new RingAction(RingAction.TAG_TYPE_VOICE, tmprd, f);
                long key = f.lastModified();
                for(int i=0; i<100 && RingQueue.getActionMapper().containsKey(key); i++){
                    key++;
                }

                RingQueue.getActionMapper().put(key, ra);
            }
        }
    }

    /**
     * Decodes an IMA ADPCM file into a 16-bit PCM WAV beside it with the same base name. Output
     * goes to a .tmp file that is renamed to .wav only after header and data are written, so the
     * .wav name appears only for a complete file. Posts EventOnDecodeAdpcm and returns the WAV, or
     * null on any exception.
     */
    public File decodeAdpcm(File f){

        Log.d(TAG,"decodeAdpcm:"+f.getAbsolutePath());

        File inputFile = f;
        File outputFile = null ;
        try {
            // The base name is the text before the first dot of the file name, so x.y.adpcm gives
            // x.
            String base_name_s = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/")+1).split("\\.")[0] ;

            File outputFileTmp = new File(f.getAbsolutePath().substring(0,f.getAbsolutePath().lastIndexOf("/")) + "/" + base_name_s+".tmp");
            outputFile = new File(f.getAbsolutePath().substring(0,f.getAbsolutePath().lastIndexOf("/")) + "/" + base_name_s+".wav");

            Log.d(TAG, "outputFile:" + outputFile.getAbsolutePath());
            FileInputStream inputStream = new FileInputStream(inputFile);
            FileOutputStream outputStream = new FileOutputStream(outputFileTmp);


            MyAdpcm myap = new MyAdpcm(inputStream);

            // The channel count comes from a 2-byte little-endian header field and the rate from a
            // 4-byte one; the rate is then set to 16000 whatever the header holds.
            numChannels = byteToInt2(myap.getCHANNEL()) ;
            sampleRate = byteToInt(myap.getSAMPLE_RATE());
            sampleRate = 16000;

            // The header reader's stream is closed and the file reopened, so decoding reads from
            // the start again.
            inputStream.close();

            // Skip the 48-byte ADPCM header before decoding
            FileInputStream inputStream1 = new FileInputStream(inputFile);
            inputStream1.read(new byte[MyAdpcm.HEADER_SIZE]);
            // Only the bytes after the header are handed to the converter.
            byte[] wav_data = ImaAdpcm.convertAdpcmToWav(inputStream1, (int) inputFile.length() - MyAdpcm.HEADER_SIZE);
            inputStream1.close();

            // Bytes per second for 16-bit samples: one channel at 16000 Hz gives 1*16000*16/8 =
            // 32000.
            int byteRate = numChannels * sampleRate * 16 / 8;
            byte[] wav_head = MyWave.get_write_header(wav_data.length, sampleRate, numChannels, byteRate);

            outputStream.write(wav_head);
            outputStream.write(wav_data);

            outputStream.close();

            outputFileTmp.renameTo(outputFile);
            // Listeners hear of the new WAV only after the rename.
            EventBus.getDefault().post(new EventOnDecodeAdpcm(inputFile, outputFile));

        } catch (Exception e) {
            e.printStackTrace();
            outputFile = null;
        }

        return outputFile;
    }

    /**
     * Turns hex text into bytes after trimming and removing spaces; each pair of digits becomes
     * one signed byte and an odd last digit is ignored. Example: 0A FF gives {10, -1}.
     */
    public static byte[] hexToBytes(String hexString) {
        char[] hexChars=null;
        hexChars = hexString.trim().replace(" ", "").toCharArray();
        //去除空白後的長度對2取整，作為bytes的長度
        int len = hexChars.length/2;
        byte[] bytes = new byte[len];
        //將每對16進位位數字轉換成一個位元組
        for(int i=0;i<len;i++){
            int p =2*i;
            int i1 = Character.digit(hexChars[p], 16);
            int i2 = Character.digit(hexChars[p + 1], 16);
            int tat = (i1 << 4 | i2);
            // Values above 127 are moved into the signed byte range; the cast alone gives the same
            // byte.
            if(tat > 127){
                tat = tat - 256;
            }
            bytes[i] = (byte) tat;
        }
        return bytes;
    }

    /** 位元組陣列轉16進位制字串 */
    public String byteToHexString(final byte[] data) {
        // Formats each byte as two uppercase hex digits joined by spaces, {10, -1} giving 0A FF;
        // used by the hex logs.
        String str = "";
        for(int i = 0; i < data.length; i++){
            str += String.format("%02X", data[i]) + " ";
        }
        return str.trim();
    }

    /**
     * Reads the first four bytes as a little-endian int: {0x10, 0x27, 0, 0} gives 10000. The array
     * needs at least four bytes.
     */
    public int byteToInt(byte[] b){
        final int MASK = 0xff;
        int result =  (b[0]&MASK) + ((b[1]&MASK)<<8) + ((b[2]&MASK)<<16) + ((b[3]&MASK)<<24);

        return result;
    }

    /**
     * Reads the first two bytes as a little-endian value from 0 to 65535: {2, 1} gives 258.
     */
    public int byteToInt2(byte[] b){
        final int MASK = 0xff;
        int result =  (b[0]&MASK) + ((b[1]&MASK)<<8);

        return result;
    }



    /**
     * Handles text lines and binary packets from ring devices. The command is picked by its text
     * prefix; anything else is treated as an audio packet or echoed back.
     */
    private OnSocketServerListener serverListener = new OnSocketServerListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        // Send callbacks only log; the byte form logs the data as hex.
        @Override
        public void onSend(final String src, final SocketChannel client) {
            Log.d(TAG, "onSend: " + src);
        }
        @Override
        public void onSend(final byte[] src, final SocketChannel client) {
            Log.d(TAG, "onSendbyte : " + byteToHexString(src));
        }

        @Override
        public void onData(final String src, final SocketChannel client, final byte[] data) {
            Log.d(TAG, "onData: " + src);


            // Logon: the part after the first colon is split on dashes; field 1 from its seventh
            // character on, lowercased, is the mac (AABBCC112233 gives 112233), and field 3 is the
            // voltage.
            if(src.startsWith("Logon:")) {
                String[] dataA = src.split(":");

                String[] dataA_tmp = dataA[1].split("-");

                String mac = dataA_tmp[1].substring(6).toLowerCase();
                try {
                    JSONObject devJA = new JSONObject();
                    try {
                        String devArrayStr = GlobalData.getSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                        devJA = new JSONObject(devArrayStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    boolean isRecever = false ;
                    Iterator<String> kA = devJA.keys();
                    while (kA.hasNext()) {
                        String key = kA.next();
                        RingDevice rd = RingDevice.toClass(devJA.optString(key))  ;
                        if(rd.getMac().equals(mac)){
                            isRecever = true;

                            break;
                        }
                    }

                    // Connections whose mac is not in the saved settings get no reply, and nothing
                    // is stored for them.
                    if(!isRecever){
                        return ;
                    }

                    // While an update is pending for this mac, the device is told to enter its
                    // bootloader instead of receiving AT+OK.
                    if(GlobalData.isCanUpdate && GlobalData.updateMac.equals(mac)) {
                        server.send(client, "AT+0001-EnterBootloader1\r\n");
                    }else {
                        server.send(client, "AT+OK\r\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }



                // The voltage and mac are kept even if the reply failed to send.
                volt = dataA_tmp[3] ;

                loginMapper.put(client, mac);
                voltMapper.put(client, volt);

                refreshNotification();
            }else if(src.startsWith("AT+0002+FIRMWARESTARTOK")){
                try {
                    Map<String, Object> map = firmwareMapper.get(client);
                    // Throws if no transfer was started on this channel; the catch then ignores
                    // the line.
                    int index = (int) map.get("index");
                    index++;

                    byte[] dataB = (byte[]) map.get("data");
                    byte[] send_enter = "\r\n".getBytes();
                    String send_head = "AT+0002+FIRMWAREDATA:";
                    String send_block = index+"-";

                    // Block numbers are padded to four digits: 7 gives 0007- and 42 gives 0042-;
                    // from 1000 on no padding is added.
                    if(index < 10){
                        send_block = "000"+index+"-";
                    }else if(index < 100){
                        send_block = "00"+index+"-";
                    }else if(index < 1000){
                        send_block = "0"+index+"-";
                    }

                    // Firmware is sent in 512-byte blocks
                    int length_start = (index -1)*512;
                    int length_end = index*512;
                    // Progress is the percentage already sent: for a 2048-byte image and block 3,
                    // start 1024 gives 50.
                    EventBus.getDefault().post(new EventUpdate(length_start*100 / dataB.length));
                    // When the block start reaches the image length, every block has been sent.
                    if(dataB.length <= length_start) {

                        // The checksum sums all bytes as unsigned values, keeps the low 16 bits
                        // and is written as lowercase hex without padding: bytes 0xFF and 0x02
                        // give 101.
                        int checkSum = 0;
                        for(byte b : dataB){
                            checkSum += (b & 0xff) ;
                        }
                        checkSum = checkSum & 0xFFFF ;

                        String crc = Integer.toHexString(checkSum) ;
                        server.send(client, "AT+0001+FIRMWAREEND-"+crc+"\r\n");

                        // Clears the transfer and the pending update, so the next Logon from this
                        // device gets AT+OK again.
                        firmwareMapper.remove(client);
                        GlobalData.isCanUpdate = false ;
                        GlobalData.updateMac = "";

                        EventBus.getDefault().post(new EventUpdate(100));

                    }else{

                        // The last block is cut at the image end: a 1300-byte image gives blocks
                        // of 512, 512 and 276 bytes.
                        if(dataB.length < length_end){
                            length_end = dataB.length;
                        }

                        int length = length_end - length_start;
                        // The length is uppercase hex padded to three digits: 512 gives 200, 276
                        // gives 114 and 5 gives 005.
                        String leng_hex = Integer.toHexString(length) ;
                        leng_hex = leng_hex.toUpperCase();
                        if(leng_hex.length() == 1){
                            leng_hex = "00"+leng_hex;
                        }
                        if(leng_hex.length() == 2){
                            leng_hex = "0"+leng_hex;
                        }

                        // Frame layout: the ASCII head, block number and length, then the raw
                        // block bytes, then CR LF.
                        byte[] sendHeadB = (send_head+send_block+leng_hex).getBytes();
                        byte[] sendB = new byte[sendHeadB.length + length + send_enter.length];
                        System.arraycopy(sendHeadB, 0, sendB, 0, sendHeadB.length);
                        System.arraycopy(dataB, length_start, sendB, sendHeadB.length, length);
                        System.arraycopy(send_enter, 0, sendB, sendHeadB.length + length, send_enter.length);

                        server.send(client, sendB);

                        // The index is stored only after the block was sent, so the next OK moves
                        // on to the following block.
                        map.put("index", index);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(src.startsWith("AT+0002+FIRMWARESTART")){
                try {
                    // If the download throws, nothing is stored or echoed.
                    byte[] dataB = Http.GetByte("http://ring-server.example/files/android_get_bin.php");

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("data", dataB);
                    map.put("index", 0);
                    firmwareMapper.put(client, map);

                    server.send(client, "AT+0002+FIRMWARESTART\r\n");

                    EventBus.getDefault().post(new EventUpdate(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(src.startsWith("AT+WiFi_")){
                try {
                    server.send(client, "AT+End\r\n");

                    // The mac is the first six characters after the first underscore, lowercased.
                    String ssid = src.split("_")[1] ;
                    String mac = ssid.substring(0,6).toLowerCase();

                    try {
                        String path_data = getExternalFilesDir(null).toString();
                        String path_root = Environment.getExternalStorageDirectory().toString();
                        String newDir = path_data;
                        if(!path_data.startsWith(path_root)){
                            newDir = "Android/data/"+getApplicationContext().getPackageName()+"/files";
                        }

                        if(storage == null){
                            storage = new Storage(getApplicationContext());
                        }



                        JSONObject devJA = new JSONObject();
                        try {
                            String devArrayStr = GlobalData.getSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                            devJA = new JSONObject(devArrayStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Iterator<String> kA = devJA.keys();
                        while (kA.hasNext()) {
                            String key = kA.next();
                            RingDevice rd = RingDevice.toClass(devJA.optString(key)) ;
                            if(rd.getMac().equals(mac)){
                                if(rd.is_recever_ring()) {
                                    String path = newDir+File.separator+"Wifi/"+mac;
                                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                                    Date current = new Date();
                                    // Log files are named <mac>_yyyy_MM_dd_HH_mm_ss.log, the form
                                    // that fileName2Time reads back.
                                    String fname = mac+"_"+ sdFormat.format(current)+".log";

                                    String ip = "";
                                    // SocketChannel.getRemoteAddress needs API 24; older versions
                                    // read the socket's address. The leading slash of the printed
                                    // address is removed below.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        ip = client.getRemoteAddress().toString();
                                    }else{
                                        ip = client.socket().getInetAddress().toString() ;
                                    }

                                    String msg = "" ;

                                    // The log body is only the voltage from this connection's
                                    // Logon, or empty when there was none.
                                    if(voltMapper.containsKey(client)) {
                                        msg += voltMapper.get(client);
                                    }

                                    storage.createDirectory(path);
                                    File f = storage.getFile(path+"/"+fname);
                                    createFile(f, msg.getBytes());

                                    ip = ip.replace("/","");
                                    rd.setIp(ip);
                                    rd.setVolt(msg);
                                    devJA.put(key, rd.toJsonString());
                                    EventBus.getDefault().post(new Event_AT_WiFi(msg));

                                    RingAction ra = new RingAction(RingAction.TAG_TYPE_RING, rd, f);
                                    // Keyed by the log's modification time directly, without the
                                    // collision step used in getHttpData.
                                    RingQueue.getActionMapper().put(f.lastModified(), ra);

                                    uploadFile(f, mac, "log");

                                }

                                break;
                            }

                        }

                        // Settings are saved after the loop, also when no device matched.
                        GlobalData.setSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", devJA.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(src.startsWith("AT+RecodeEnd")){
                try {
                    String mac = "";
                    RingDevice rd = null;
                    if(loginMapper.containsKey(client)) {
                        mac = loginMapper.get(client);
                    }

                    try {
                        JSONObject devJA = new JSONObject();
                        try {
                            String devArrayStr = GlobalData.getSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                            devJA = new JSONObject(devArrayStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Iterator<String> kA = devJA.keys();
                        while (kA.hasNext()) {
                            String key = kA.next();
                            RingDevice tmprd = RingDevice.toClass(devJA.optString(key));
                            if(tmprd.getMac().equals(mac)){
                                rd = tmprd;

                                break;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int sec = rd == null ? 0 : rd.getShotdown_sec();
                    if(sec <= 0) {
                        server.send(client, "AT+End\r\n");
                    }else{
                        // Seconds are padded to four digits and capped at 9999: 30 gives
                        // AT+Delay:0030,8.
                        String secS = "";
                        if(sec < 10) {
                            secS = "000"+sec;
                        }else if(sec < 100){
                            secS = "00"+sec;
                        }else if(sec < 1000){
                            secS = "0"+sec;
                        }else if(sec < 10000){
                            secS = ""+sec;
                        }else{
                            secS = "9999";
                        }

                        server.send(client, "AT+Delay:"+secS+",8"+"\r\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {

                try {
                    // Audio packet: two sequence bytes followed by ':'
                    if (data[2] == ':') {

                        // Each audio packet is acknowledged with its two sequence bytes followed
                        // by CR LF.
                        byte[] send = new byte[4];
                        send[0] = data[0];
                        send[1] = data[1];
                        send[2] = '\r';
                        send[3] = '\n';

                        try {
                            server.send(client, send);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        String path_data = getExternalFilesDir(null).toString();
                        String path_root = Environment.getExternalStorageDirectory().toString();
                        String newDir = path_data;
                        if (!path_data.startsWith(path_root)) {
                            newDir = "Android/data/" + getApplicationContext().getPackageName() + "/files";
                        }

                        if (storage == null) {
                            storage = new Storage(getApplicationContext());
                        }

                        String mac = "";
                        RingDevice rd = null;
                        if (loginMapper.containsKey(client)) {
                            mac = loginMapper.get(client);
                        }

                        // Recordings go to Wave/<mac> using the mac from the Logon; without a
                        // Logon the mac is empty.
                        String path = newDir + File.separator + "Wave/" + mac;
                        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

                        try {
                            JSONObject devJA = new JSONObject();
                            try {
                                String devArrayStr = GlobalData.getSaveString(ServerSocketService.this, "TAG_SAVE_SETUP_DEVICE", "{}");
                                devJA = new JSONObject(devArrayStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Iterator<String> kA = devJA.keys();
                            while (kA.hasNext()) {
                                String key = kA.next();
                                RingDevice tmprd = RingDevice.toClass(devJA.optString(key));
                                if (tmprd.getMac().equals(mac)) {
                                    rd = tmprd;

                                    if (rd.is_recever_ring()) {

                                        // Sequence 0,0 starts a recording: bytes 7 to 10 hold the
                                        // stated length as a little-endian int, and everything
                                        // from byte 3 starts a new .adpcm file named with the mac
                                        // and the current time.
                                        if (data[0] == 0 && data[1] == 0) {
                                            storage.createDirectory(path);

                                            byte[] lengthB = new byte[4];
                                            System.arraycopy(data, 7, lengthB, 0, 4);
                                            int length = byteToInt(lengthB);
                                            Log.d(TAG, "start length:" + length);

                                            byte[] dateB = new byte[data.length - 3];
                                            System.arraycopy(data, 3, dateB, 0, dateB.length);

                                            // The remaining count starts at the stated length
                                            // minus 40 and is not reduced by this first packet.
                                            // Example: a stated 10040 expects 10000 bytes in later
                                            // packets, so packets of 4000, 4000 and 2000 end the
                                            // recording.
                                            int count_length = length - 40;

                                            Date current = new Date();
                                            String body = "_" + sdFormat.format(current);
                                            String fname = mac + body + ".adpcm";
                                            // Name and count are stored per channel so later
                                            // packets on this connection find them.
                                            dataMapper.put(client, fname);
                                            LengthMapper.put(client, count_length);

                                            createFile(storage.getFile(path + "/" + fname), dateB);
                                        } else {
                                            byte[] dataB = new byte[data.length - 3];
                                            System.arraycopy(data, 3, dataB, 0, dataB.length);

                                            Date current = new Date();
                                            // Without a start packet no file name is stored and
                                            // nothing is appended.
                                            String fname = "_" + sdFormat.format(current) + ".adcmp";
                                            if (dataMapper.containsKey(client)) {
                                                fname = dataMapper.get(client);
                                                appendFile(storage.getFile(path + "/" + fname), dataB);
                                            }

                                            if (LengthMapper.containsKey(client)) {
                                                int count_length = LengthMapper.get(client);
                                                count_length -= dataB.length;
                                                LengthMapper.put(client, count_length);
                                                if (count_length <= 0) {
                                                    File f = storage.getFile(path + "/" + fname);

                                                    // The finished file is renamed to a name carrying
                                                    // the time of this last packet, then decoded.
                                                    String bodyN = "_" + sdFormat.format(current);
                                                    String fnameN = mac + bodyN + ".adpcm";
                                                    File fN = storage.getFile(path + "/" + fnameN);

                                                    f.renameTo(fN);
                                                    File o = decodeAdpcm(fN);
                                                    EventBus.getDefault().post(new Event_AT_Sound());

                                                    String volt = voltMapper.get(client);

                                                    // The voltage marker is appended to the .adpcm after
                                                    // decoding, so it is not part of the decoded audio;
                                                    // the WAV gets the same marker.
                                                    appendFile(fN, ("@@@@@" + volt).getBytes());
                                                    if (o != null) {
                                                        appendFile(o, ("@@@@@" + volt).getBytes());
                                                        RingAction ra = new RingAction(RingAction.TAG_TYPE_VOICE, rd, o);
                                                        // Keyed by the renamed file's time, without the
                                                        // collision step either.
                                                        RingQueue.getActionMapper().put(fN.lastModified(), ra);
                                                    }
                                                    // The .adpcm original is uploaded, not the WAV.
                                                    uploadFile(fN,mac,"wav");
                                                }
                                                Log.d(TAG, "count_length:" + count_length);
                                            }

                                        }

                                    }
                                    break;
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Any other packet is echoed back to the device unchanged.
                        server.send(client, data);
                    }
                }catch (Exception e){
                    // A packet shorter than three bytes throws at data[2] and ends up here.
                    e.printStackTrace();
                }

                // Every packet that is not one of the text commands is logged as hex, audio
                // included.
                String hexS = byteToHexString(data);
                Log.d(TAG, "onData Hex: " + hexS);
            }
        }

        @Override
        public void onConnected(SocketChannel client) {
        }

        @Override
        public void onClosed(SocketChannel client) {
        }

        @Override
        public void onError(String err, final SocketChannel client) {
        }
    };

    /**
     * Takes the partial wake lock only once; later calls see the held lock and do nothing.
     */
    private void acquireWakeLock() {
		Log.e("MyGPS", "正在申請電源鎖");
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            if (mWakeLock != null) {
                mWakeLock.acquire();
				Log.e("MyGPS", "電源鎖申請成功");
            }
        }
    }

    /**
     * Releases and forgets the lock, so a later acquireWakeLock would take a new one.
     */
    private void releaseWakeLock() {
		Log.e("MyGPS", "正在釋放電源鎖");
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
			Log.e("MyGPS", "電源鎖釋放成功");
        }

    }

    /**
     * Stops and frees the player, so playing can create a fresh one.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Plays a file through a new MediaPlayer, stopping the current one first. Completion, errors,
     * every info callback and any exception all post EventMediaPlayCompltion, so the same event
     * marks each way playback ends or reports something.
     */
    public void playing(final String file_path) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                stop();
            }

            mediaPlayer = MediaPlayer.create(this, Uri.parse(file_path));

            if(mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        EventBus.getDefault().post(new EventMediaPlayCompltion());
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        MLog.d(this,"onError : "+mediaPlayer.toString());
                        EventBus.getDefault().post(new EventMediaPlayCompltion());
                        return true;
                    }
                });
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                        MLog.d(this,"onInfo : "+mediaPlayer.toString());
                        EventBus.getDefault().post(new EventMediaPlayCompltion());
                        return false;
                    }
                });
            }
            // If create returned null this throws, and the catch posts the completion event.
            mediaPlayer.start();
        }catch (Exception e){
            stop();
            EventBus.getDefault().post(new EventMediaPlayCompltion());
            e.printStackTrace();
        }




    }

    public void createFile(String dir, String name, byte[] data) {

        File f = getFile(dir, name);
        createFile(f, data);
    }

    /**
     * Writes data to f, replacing earlier content because the stream is opened without append;
     * errors are only printed.
     */
    public void createFile(File f, byte[] data) {
        FileOutputStream fos ;
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            fos = new FileOutputStream(f);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void appendFile(String dir, String name, byte[] data) {

        File f = getFile(dir, name);
        appendFile(f, data);

    }

    /**
     * Adds data to the end of f, creating it if needed; used for later audio packets and voltage
     * markers.
     */
    public void appendFile(File f, byte[] data) {
        FileOutputStream fos ;
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            fos = new FileOutputStream(f, true);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins folder and name with a slash without checking either.
     */
    public File getFile(String dir, String name) {
        return new File(dir + "/" + name);
    }

    /**
     * Accepts only a non-empty name without slash or backslash that is not . or .., so names from
     * the server list stay inside the per-device folder when joined to its path.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Uploads a file with mac, type, file name and modification time in whole seconds as form
     * fields; the reply is only logged and failures are printed.
     */
    public void uploadFile(File f, String mac, String type){
        String fname = f.getName();

        // Integer division already drops the milliseconds: 1234567 ms gives 1234.
        long time = (long) Math.floor(f.lastModified()/1000) ;

        Map<String, String> parmas = new TreeMap<>();
        parmas.put("mac", mac);
        parmas.put("type", type);
        parmas.put("fname", fname);
        parmas.put("time", ""+time);

        try {
            MLog.d(this,"http://ring-server.example/files/android_upload.php");
            String ret = Http.uploadFile("http://ring-server.example/files/android_upload.php", f.getAbsolutePath(), parmas);
            MLog.d(this, "android_upload ret:" + ret);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public long fileName2Time(File f){
        String fname = f.getName();

        return fileName2Time(fname);
    }

    /**
     * Parses such a name into a local-time millisecond value; names without a dot, or with the dot
     * first, give 0, and fewer than seven underscore fields or non-numeric fields throw.
     */
    public long fileName2Time(String fname){

        String[] fnameA ;
        String s,Y,M,D,H,I,S ;
        long time = 0 ;

        // File names look like mac_yyyy_MM_dd_HH_mm_ss.ext
        if(fname.indexOf(".") > 0) {
            fnameA = fname.split("\\.")[0].split("_");

            s = fnameA[0]; Y = fnameA[1] ;M = fnameA[2] ;D = fnameA[3] ;H = fnameA[4] ;I = fnameA[5] ;S = fnameA[6] ;

            // Fields not set here, such as milliseconds, keep the values of the current instant.
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, Integer.parseInt(Y));
            // Calendar months start at 0, so the month is lowered by one.
            date.set(Calendar.MONTH, Integer.parseInt(M)-1);
            date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(D));
            date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(H));
            date.set(Calendar.MINUTE, Integer.parseInt(I));
            date.set(Calendar.SECOND, Integer.parseInt(S));
            time = date.getTime().getTime();
        }

        return time;
    }

    /**
     * Closes the old client before replacing it; the new one connects only when init is called on
     * it.
     */
    private void newSocket(String ip, int port){
        if(sc != null) {
            sc.close();
        }
        sc = new SocketClient(this, ip, port);
    }

    /**
     * True when the text parses as a JSON object; the parsed result is discarded and the caller
     * parses again.
     */
    public boolean isJSONObject(String test){
        boolean result = false;
        try {
            JSONObject jo = new JSONObject(test);
            result = true;
        } catch (JSONException e) {
        }
        return result;
    }

    public SoundManager getSoundM() {
        return soundM;
    }
}
