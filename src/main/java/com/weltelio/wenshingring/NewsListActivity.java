/*
 * Lists recent ring and voice-message files for one device, identified by an SSID passed in the
 * starting intent. initData finds the device record in a saved JSON string. refreshList gathers
 * that device's files from the Wifi and Wave folders, newest first, builds list rows, writes the
 * newest timestamp back into the saved record, and binds the list in view or delete mode. EventBus
 * events received while the activity is started trigger a refresh. The delete-mode buttons act on
 * the "select" flag kept in each row map.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.snatik.storage.Storage;
import com.zentevan.lib.imaadpcm.MyWave;
import com.weltelio.wenshingring.lib.device.RingDevice;
import com.weltelio.wenshingring.lib.event.Event_AT_Sound;
import com.weltelio.wenshingring.lib.event.Event_AT_WiFi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends Activity {
    private static final String TAG = "NewsListActivity";

    public static final String TAG_BUNDLE = "TAG_BUNDLE";
    public static final String TAG_SSID = "TAG_SSID";
    /**
     * Key into the saved device JSON; empty until onCreate reads it from the intent.
     */
    private String SSID = "";

    /**
     * The whole saved device map, kept so refreshList can write the updated record back under the
     * same key.
     */
    private JSONObject deviceJA;
    private RingDevice rd;
    private Storage storage;
    /**
     * Keyed by lastModified in descending order; a file whose time is taken gets the next free key.
     */
    private TreeMap<Long, File> FileMap;

    /**
     * Each row map holds "time", "msg" and "image" for display, plus "file" for playback and
     * deletion and "select" for the delete checkboxes.
     */
    private List<Map<String, Object>> items = new ArrayList<>();
    private SimpleAdapter adapter;

    public static final int TAG_LIST_MOD_VIEW = 0;
    public static final int TAG_LIST_MOD_DEL = 1;
    /**
     * Decides which adapter refreshList builds; a long press switches to delete mode and
     * btnDelModExit switches back.
     */
    private int ListMod = TAG_LIST_MOD_VIEW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        try {
            // A missing bundle makes getBundleExtra return null and the chained call throw; the
            // activity then finishes before any setup, since everything below depends on the SSID.
            SSID = this.getIntent().getBundleExtra(TAG_BUNDLE).getString(TAG_SSID, "");
        }catch (Exception e){
            e.printStackTrace();
            finish();
            return;
        }

        String path_data = getExternalFilesDir(null).toString();
        String path_root = Environment.getExternalStorageDirectory().toString();
        // If the app's external files directory does not lie under the external storage root, a
        // relative path built from the package name is used instead; refreshList applies the same
        // rule so both agree on folder locations.
        if(!path_data.startsWith(path_root)){
            path_data = "Android/data/" + this.getApplicationContext().getPackageName()
                    + "/files";
        }
        if(storage==null){
            storage = new Storage(getApplicationContext());
        }
        // refreshList later reads the per-device subfolders of these two folders.
        storage.createDirectory(path_data + File.separator + "Wave");
        storage.createDirectory(path_data + File.separator + "Wifi");
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Subscribers below receive events only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, for example after the setup
        // screen, so the device record and the list are reloaded.
        ServerSocketService.stopSound();
        initData();
        refreshList();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_WiFi event){
        Toast.makeText(this,event.getMsg(),Toast.LENGTH_SHORT).show();
        refreshList();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_Sound event){
        refreshList();
    }
    private void initData(){
        // The saved value is a JSON object mapping each SSID to a serialized device; "{}" when
        // nothing has been saved.
        String deviceAS = GlobalData.getSaveString(this, "TAG_SAVE_SETUP_DEVICE", "{}");
        try {
            deviceJA = new JSONObject(deviceAS);
            Iterator<String> it_key = deviceJA.keys();
            while (it_key.hasNext()) {
                String key = it_key.next();
                // Only the entry whose key equals SSID is decoded; if none matches, rd keeps
                // whatever it held before.
                if (key.equals(SSID)) {
                    String value = deviceJA.optString(key);
                    rd = RingDevice.toClass(value);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No saved device under this SSID: there is nothing to list.
        if (rd == null) {
            finish();
            return;
        }
        TextView textView_dev_name = (TextView) findViewById(R.id.textView_dev_name);
        textView_dev_name.setText(rd.getName());
    }
    public void btnFinish(View v){
        finish();
    }
    public void btnSetup(View v){
        // Passes the SSID in the same bundle layout this activity reads in onCreate.
        final Intent it = new Intent(this, SetupListDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(TAG_SSID,SSID);
        it.putExtra(TAG_BUNDLE,bundle);
        startActivity(it);
    }
    public void btnGoNav(View v){
        final Intent it = new Intent(this,NavigationActivity.class);
        startActivity(it);
    }




    public void refreshList() {
        if (rd == null) {
            return;
        }





        final ListView sound_list = (ListView) findViewById(R.id.sound_list);

        String path_data = getExternalFilesDir(null).toString();
        String path_root = Environment.getExternalStorageDirectory().toString();
        if(!path_data.startsWith(path_root)){
            path_data = "Android/data/" + this.getApplicationContext().getPackageName()
                    + "/files";
        }


        if(storage==null){
            storage = new Storage(getApplicationContext());
        }
        List<File> flist_wifi = storage.getFiles(path_data + File.separator + "Wifi");
        List<File> flist_wave = storage.getFiles(path_data + File.separator + "Wave");




        // Reverse order makes the entry loop below run from newest to oldest.
        FileMap = new TreeMap<>(Collections.<Long>reverseOrder());
        for (int i = 0; i < flist_wifi.size(); i++) {
            File f = flist_wifi.get(i);
            if (f.isDirectory()) {
                String base_name = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1);
                // Only the subfolder named after this device's MAC contributes; every file in it
                // is taken, whatever its extension.
                if(base_name.equals(rd.getMac())){
                    File[] list = f.listFiles();
                    for (File s : list) {
                        long t = s.lastModified();
                        while (FileMap.containsKey(t)) t++;
                        FileMap.put(t,s);
                    }
                }

            }

        }
        for (int i = 0; i < flist_wave.size(); i++) {
            File f = flist_wave.get(i);
            if (f.isDirectory()) {
                String base_name = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1);
                if(base_name.equals(rd.getMac())){
                    File[] list = f.listFiles();
                    for (File s : list) {
                        // In the Wave folder only files whose path ends in "wav" are taken.
                        if(s.getAbsolutePath().endsWith("wav")){
                            long t = s.lastModified();
                            while (FileMap.containsKey(t)) t++;
                            FileMap.put(t,s);
                        }
                    }
                }
            }

        }
        items = new ArrayList<>();
        long read_time = 0;
        for (Map.Entry<Long, File> entry :FileMap.entrySet()){
            long key =entry.getKey();
            File f = entry.getValue();
            // Ends as the largest timestamp seen; with descending keys that is the first entry,
            // and it stays 0 when there are no files.
            read_time = Math.max(read_time, key);
            // The file name is split on dots: "abc.wav" gives base "abc" and extension "wav"; a name
            // without a dot is its own extension.
            String[] base_name_ext = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1).split("\\.");
            String base_name_e = base_name_ext[base_name_ext.length - 1];

            Map<String, Object> item = new HashMap<>();
            item.put("time", dateFormat(new Date(f.lastModified())));
            item.put("file", f);
            item.put("select", false);

            // The icon is chosen by the end of the full path, while the message below is chosen by
            // the text after the last dot.
            if(f.getAbsolutePath().endsWith("wav")){
                item.put("image", R.drawable.list_voice);
            }else{
                item.put("image", R.drawable.list_ring);
            }
            if (base_name_e.equals("wav")) {
                int m = 0;
                try {
                    // MyWave reads the play time from the file; m stays 0 if the file cannot be
                    // opened, and the row shows that number followed by the literal decoration.
                    MyWave mw = new MyWave(new FileInputStream(f));
                    m = mw.getPlayTime();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                item.put("msg", m + "\"       )))  " );

            } else {
                try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                    String readString = "";
                    while (true) {
                        String read = br.readLine();
                        if (read == null)
                            break;
                        readString += (read + "\n");
                    }
                    // Non-wav rows show the device name followed by a call label.
                    item.put("msg", rd.getName() + "呼叫 " );

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            items.add(item);
            // The check comes after the add, so the list holds at most 21 rows.
            if(items.size() > 20){
                break;
            }
        }
        // Stores the newest file time in the device and saves the whole map back under the same
        // preference key.
        rd.setRead_time(read_time);
        try {
            deviceJA.put(rd.getSsid(), rd.toJsonString());
            GlobalData.setSaveString(this, "TAG_SAVE_SETUP_DEVICE", deviceJA.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The delete toolbar is hidden by default; only delete mode shows it again.
        findViewById(R.id.layout_delete_list).setVisibility(View.GONE);
        if(ListMod == TAG_LIST_MOD_VIEW){
            adapter = new SimpleAdapter(this,
                    items,
                    R.layout.list_msg_item,
                    new String[]{"time", "msg", "image"},
                    new int[]{R.id.textTime, R.id.textMsg, R.id.image_head});
            sound_list.setAdapter(adapter);
            sound_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
                    // Splitting on a newline keeps the whole path for ordinary names; only paths
                    // ending in "wav" are handed to the service for playback.
                    String msg = ((File) items.get(postion).get("file")).getAbsolutePath().split("\\n")[0];
                    if (msg.endsWith("wav")) {
                        ServerSocketService.getService().playing(((File) items.get(postion).get("file")).getAbsolutePath());
                    }
                }
            });
            sound_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Switches to delete mode and rebuilds the list with the checkbox layout.
                    ListMod = TAG_LIST_MOD_DEL;
                    refreshList();
                    return false;
                }
            });
        }else if (ListMod == TAG_LIST_MOD_DEL){
            findViewById(R.id.layout_delete_list).setVisibility(View.VISIBLE);
            adapter = new SimpleAdapter(this,
                    items,
                    R.layout.list_msg_item_del_mod,
                    new String[]{"time", "msg", "image"},
                    new int[]{R.id.textTime, R.id.textMsg, R.id.image_head}){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if(convertView == null){
                        convertView = View.inflate(NewsListActivity.this, R.layout.list_msg_item_del_mod, null);
                    }
                    CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.delCheck);
                    final Map<String, Object> item = (Map<String, Object>) getItem(position);
                    checkBox.setChecked((Boolean) item.get("select"));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.put("select", ((CheckBox) v).isChecked());
                        }
                    });
                    return super.getView(position, convertView, parent);
                }
            };
            sound_list.setAdapter(adapter);
        }




    }

    public void btnDelModExit(View v){
        ListMod = TAG_LIST_MOD_VIEW;
        refreshList();
    }
    public void btnDelModDel(View v){
        // Collects the files first and deletes them afterwards, then leaves delete mode, which
        // rebuilds the list from disk so the deleted files drop out.
        List<File> lf_del = new ArrayList<>();
        for (Map<String, Object> object : items) {
            boolean isCheckedItem = (boolean) object.get("select");
            if(isCheckedItem){
                lf_del.add((File) object.get("file"));
            }
        }
        for (File f :lf_del){
            Log.d(TAG,"delete:"+f.getAbsolutePath());
            f.delete();
        }
        btnDelModExit(null);
    }
    /**
     * Works as a toggle: if any row is unselected, all rows become selected; if all are already
     * selected, all are cleared. An empty list leaves nothing to change.
     */
    public void btnDelModSelectAll(View v) {
        boolean isChecked = false;
        for (Map<String, Object> map : items) {
            boolean isCheckedItem = (boolean) map.get("select");
            if (!isCheckedItem) {
                isChecked = true;
                break;
            }
        }
        for (Map<String, Object> object : items) {
            object.put("select", isChecked);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Picks the unit from the base-1024 logarithm: 1536 gives log10(1536)/log10(1024) ≈ 1.06,
     * group 1, then 1536/1024 = "1.5 kB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0){
            return "0";
        }
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    public static String dateFormat(Date d){
        // Uses the default locale and time zone, with two spaces between the date and the time.
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

        return sdFormat.format(d);
    }

}
