/*
 * Shows a newest-first list of saved ring and voice-message files from the Wifi and Wave folders,
 * tied to known ring devices, and lets the user play or delete them. Each onResume reloads the
 * saved device map into macDevMap and rebuilds the list through refreshList, which scans the
 * folders and fills a TreeMap keyed by the timestamp in each file name. It then turns every entry
 * into a row map in items, which both the adapters and the click handlers share. ListMod picks the
 * view adapter or the checkbox delete adapter, and EventBus events refresh the list or clear the
 * playing highlight.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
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
import com.weltelio.wenshingring.lib.event.EventMediaPlayCompltion;
import com.weltelio.wenshingring.lib.event.Event_AT_Sound;
import com.weltelio.wenshingring.lib.event.Event_AT_WiFi;
import com.xyz.vfhhu.lib.android.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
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

public class IndexNewsActivity extends Activity {

    private static final String TAG = "IndexNewsActivity";
    /**
     * Adapter position of the row currently playing, or -1 when nothing plays or the list has been
     * rebuilt since.
     */
    private int playing_index = -1;
    /**
     * Known devices keyed by MAC address; files whose name prefix is not a key here are left out
     * of the list.
     */
    private TreeMap<String, RingDevice> macDevMap;
    /**
     * Raw saved device JSON; a null or empty value in onResume opens setup.
     */
    private JSONObject deviceJA;
    /**
     * Row maps shared by the adapter, the click handlers and the delete actions, so their
     * positions match the adapter's.
     */
    private List<Map<String, Object>> items = new ArrayList<>();
    private SimpleAdapter adapter;
    /**
     * TAG_LIST_MOD_VIEW or TAG_LIST_MOD_DEL.
     */
    private int ListMod = TAG_LIST_MOD_VIEW;
    /**
     * File-name timestamp in milliseconds mapped to file, rebuilt by every refreshList.
     */
    private TreeMap<Long, File> FileMap;

    private Storage storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_news);

        GlobalData.SaveWifi(this);

        // If the app's files folder sits under the external storage root, its absolute path is
        // used. Otherwise a path relative to that root is built. refreshList derives the folder
        // the same way, so both must agree.
        String path_data = getExternalFilesDir(null).toString();
        String path_root = android.os.Environment.getExternalStorageDirectory().toString();
        String newDir = path_data;
        if (!path_data.startsWith(path_root)) {
            newDir = "Android/data/" + getApplicationContext().getPackageName() + "/files";
        }
        if (storage == null) {
            storage = new Storage(getApplicationContext());
        }
        // Voice files are read from Wave subfolders and ring files from Wifi subfolders by
        // refreshList.
        storage.createDirectory(newDir + File.separator + "Wave");
        storage.createDirectory(newDir + File.separator + "Wifi");

        try {
            TextView v = (TextView) findViewById(R.id.textViewVer);
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            v.setText("v" + packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so list refreshes and playback events reach
        // the activity only while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (ServerSocketService.getService() != null) {
                ServerSocketService.getService().cancelNotificationManager();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stops any sound and (re)starts the socket service before reloading devices and files, so
        // the list reflects the current saved state each time the screen returns.
        ServerSocketService.stopSound();
        Intent it = new Intent(this, ServerSocketService.class);
        startService(it);
        initData();
        refreshList();

        // Opens setup on the very first launch, or whenever no device is saved, including when
        // initData could not parse the saved JSON on the first run.
        if (GlobalData.getSaveBoolean(this, "TAG_IS_FIRST_USE", true) || (deviceJA == null || deviceJA.length() <= 0)) {
            GlobalData.setSaveBoolean(this, "TAG_IS_FIRST_USE", false);
            btnSetup(null);
        }
    }


    @Override
    public void onBackPressed() {
        // In delete mode, back only returns to view mode instead of offering to exit.
        if (ListMod == TAG_LIST_MOD_DEL) {
            btnDelModExit(null);
        } else {
            exitApp();
        }
    }

    AlertDialog alg;

    private void exitApp() {
        // Only one exit dialog is shown at a time; the stored reference also lets the buttons
        // dismiss it.
        if (alg == null || !alg.isShowing()) {
            alg = new AlertDialog.Builder(this)
                    .setTitle(R.string.warning) // 設定視窗標題
                    .setMessage(R.string.is_exit)   //訊息視窗內容
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alg.dismiss();
                            // Confirming exit stops the background service before finishing;
                            // declining only closes the dialog.
                            Intent it = new Intent(IndexNewsActivity.this, ServerSocketService.class);
                            stopService(it);
                            finish();
                        }
                    })
                    .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alg.dismiss();
                        }
                    }).show();                       //顯示訊息視窗
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the playing marker before stopping playback through the service.
        playing_index = -1;
        ServerSocketService.getService().stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_WiFi event) {
        Toast.makeText(this, event.getMsg(), Toast.LENGTH_SHORT).show();
        refreshList();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_Sound event) {
        refreshList();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMediaPlayCompltion event) {
        // Clears the finished item's playing flag. Only a row that is on screen has its background
        // reset directly; an off-screen row picks up the plain background from the flag when
        // getView binds it again.
        if (playing_index > -1) {
            Map<String, Object> item = (Map<String, Object>) adapter.getItem(playing_index);
            item.put("playing", false);
            ListView listView = (ListView) findViewById(R.id.sound_list);
            if (playing_index >= listView.getFirstVisiblePosition() && playing_index <= listView.getLastVisiblePosition()) {
                View convertView = listView.getChildAt(playing_index - listView.getFirstVisiblePosition());
                convertView.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_b);
                playing_index = -1;
            } else {
                playing_index = -1;
            }
        }
    }

    private void initData() {
        // Saved devices form a JSON object whose values are device strings; the default "{}"
        // yields an empty map.
        String deviceAS = GlobalData.getSaveString(this, "TAG_SAVE_SETUP_DEVICE", "{}");
        MLog.d(this, "-------deviceAS:" + deviceAS);
        try {
            // The map is recreated before parsing, so malformed JSON leaves it empty while
            // deviceJA keeps its earlier value.
            macDevMap = new TreeMap<>();
            deviceJA = new JSONObject(deviceAS);
            for (Iterator<String> it_key = deviceJA.keys(); it_key.hasNext(); ) {
                String key = it_key.next();
                RingDevice tmpRd = RingDevice.toClass(deviceJA.optString(key));
                // Devices are re-keyed by MAC so refreshList can match the prefix of each file
                // name.
                macDevMap.put(tmpRd.getMac(), tmpRd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void refreshList() {
        ListView sound_list = (ListView) findViewById(R.id.sound_list);
        String path_data = getExternalFilesDir(null).toString();
        String path_root = android.os.Environment.getExternalStorageDirectory().toString();
        String newDir = path_data;
        if (!path_data.startsWith(path_root)) {
            newDir = "Android/data/" + getApplicationContext().getPackageName() + "/files";
        }
        if (storage == null) {
            storage = new Storage(getApplicationContext());
        }

        if (storage == null) {
            Toast.makeText(this,"資料錯誤 storage is null",Toast.LENGTH_LONG).show();
            return;
        }

        try {
            List<File> flistWifi = storage.getFiles(newDir + File.separator + "Wifi");
            List<File> flistWave = storage.getFiles(newDir + File.separator + "Wave");

            // Reverse ordering puts the newest file first.
            FileMap = new TreeMap<Long, File>(Collections.reverseOrder());

            for (int i = 0; i < flistWifi.size(); i++) {
                File f = flistWifi.get(i);
                if (f.isDirectory()) {
                    for (File s : f.listFiles()) {
                        // Names that do not parse get key 0 and so sort last.
                        long fnameTime = filename2time(s);
                        int loopcnt = 0;
                        // Equal timestamps are bumped by one millisecond until a free key is
                        // found, so a later file does not replace an earlier one. Example: a
                        // second file at 1000 ms is stored at 1001. The probing is capped at just
                        // over a thousand steps.
                        while (FileMap.containsKey(fnameTime)) {
                            loopcnt++;
                            fnameTime = fileSameTime(fnameTime);
                            if(loopcnt>1000){
                                break;
                            }
                        }
                        FileMap.put(fnameTime, s);
                    }
                }
            }
            for (int i = 0; i < flistWave.size(); i++) {
                File f = flistWave.get(i);
                if (f.isDirectory()) {
                    for (File s : f.listFiles()) {
                        // Only .wav files are taken from the Wave folders, while every file in the
                        // Wifi folders is listed.
                        if (s.getAbsolutePath().endsWith("wav")) {
                            long fnameTime = filename2time(s);
                            int loopcnt = 0;
                            while (FileMap.containsKey(fnameTime)) {
                                loopcnt++;
                                fnameTime = fileSameTime(fnameTime);
                                if(loopcnt>1000){
                                    break;
                                }
                            }
                            FileMap.put(fnameTime, s);
                        }
                    }
                }
            }
            items = new ArrayList<Map<String, Object>>();
            // The new rows play nothing, so no old position is kept.
            playing_index = -1;
            long read_time = 0;

            for (Map.Entry<Long, File> entry : FileMap.entrySet()) {
                long key = entry.getKey();
                File f = entry.getValue();
                read_time = Math.max(read_time, key);

                // The extension is the text after the last dot, or the whole name without one.
                String[] base_name_ext = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1).split("\\.");
                String base_name_s = base_name_ext[0];
                String base_name_e = base_name_ext[base_name_ext.length - 1];
                // The MAC is the part of the name before the first underscore.
                String base_mac = base_name_s.split("_")[0];
                String dev_name;
                String dev_volt;
                try {
                    // An unknown MAC makes get return null, and the resulting exception skips the
                    // file.
                    dev_name = macDevMap.get(base_mac).getName();
                    dev_volt = macDevMap.get(base_mac).getVolt();
                } catch (Exception e) {
                    // skip files of unknown devices
                    continue;
                }
                String textV = "";
                if (f.getAbsolutePath().endsWith("wav")) {
                    // the voltage is stored after "@@@@@" in the last 50 bytes of the wave file
                    byte[] textVB = new byte[50];
                    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                        // The last 50 bytes are read. If the marker appears after position 0, the
                        // text after it, up to any further marker, replaces the device's stored
                        // voltage. Example: a tail ending in "@@@@@2.75" gives "2.75".
                        raf.seek(f.length() - textVB.length);
                        raf.read(textVB, 0, textVB.length);
                        textV = new String(textVB, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (textV.indexOf("@@@@@") > 0) {
                        try {
                            String[] voltParts = textV.split("@@@@@");
                            dev_volt = voltParts[1];
                        } catch (Exception e) {
                            MLog.d(this, f.getAbsolutePath());
                            e.printStackTrace();
                        }
                    }

                } else {
                    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            textV = textV + line + "\n";
                        }
                    } catch (IOException e) {
                    }
                    // For ring files, the whole text content is used as the voltage string.
                    dev_volt = textV;
                }
                Map<String, Object> item = new HashMap<String, Object>();
                String fname = f.getName();
                String[] fnameA = fname.split("_");
                // Name fields are MAC, year, month, day, hour, minute, then seconds. Files not
                // from today get a "MM-dd " prefix; today's files show only "HH:mm".
                String ftime = fnameA[4] + ":" + fnameA[5];
                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
                if (!(fnameA[1] + "-" + fnameA[2] + "-" + fnameA[3]).equals(dFormat.format(new Date()))) {
                    ftime = fnameA[2] + "-" + fnameA[3] + " " + ftime;
                }
                item.put("time", ftime);
                item.put("file", f);
                item.put("select", false);
                item.put("playing", false);
                item.put("name", dev_name);
                // d7 stays when the voltage is shorter than three characters, below "2.1", or does
                // not match any branch.
                item.put("volt", R.drawable.d7);
                try {
                    // Compares only the first three characters as text. Example: "2.75" becomes
                    // "2.7" and gets d2; "3.0" is at least "2.8" lexically and gets d1.
                    String dev_s = dev_volt.substring(0, 3);
                    if (dev_s.compareTo("2.8") >= 0) {
                        item.put("volt", R.drawable.d1);
                    } else if (dev_s.equals("2.6") || dev_s.equals("2.7")) {
                        item.put("volt", R.drawable.d2);
                    } else if (dev_s.equals("2.4") || dev_s.equals("2.5")) {
                        item.put("volt", R.drawable.d3);
                    } else if (dev_s.equals("2.3")) {
                        item.put("volt", R.drawable.d4);
                    } else if (dev_s.equals("2.2")) {
                        item.put("volt", R.drawable.d5);
                    } else if (dev_s.equals("2.1")) {
                        item.put("volt", R.drawable.d6);
                    }
                } catch (Exception e) {

                }
                if (f.getAbsolutePath().endsWith("wav")) {
                    item.put("image", R.drawable.list_voice);
                } else {
                    item.put("image", R.drawable.list_ring);
                }
                if (base_name_e.equals("wav")) {
                    int m = 0;
                    try {
                        FileInputStream voiceIS = new FileInputStream(f);
                        MyWave wave = new MyWave(voiceIS);
                        // Play time stays 0 if the wave cannot be read.
                        m = wave.getPlayTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    item.put("PlayTime", m + "\"  )))  ");
                    // Both kinds of row show the device name as their message.
                    item.put("msg", dev_name);
                } else {
                    item.put("PlayTime", "");
                    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                        String line;
                        String text = "";
                        while ((line = br.readLine()) != null) {
                            text = text + line + "\n";
                        }
                        item.put("msg", dev_name);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                items.add(item);
            }

            // View mode shows setup and hides the delete and select-all buttons; delete mode does
            // the reverse.
            if (ListMod == TAG_LIST_MOD_VIEW) {
                findViewById(R.id.btnDelete).setVisibility(View.GONE);
                findViewById(R.id.btnSetup).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSelectAll).setVisibility(View.GONE);
                findViewById(R.id.layout_delete_list).setVisibility(View.GONE);

                adapter = new SimpleAdapter(this, items,
                        R.layout.list_msg_item,
                        new String[]{"time", "msg", "image", "volt", "PlayTime"},
                        new int[]{R.id.textTime, R.id.textMsg, R.id.image_head, R.id.textvolt, R.id.textPlayTime}
                ) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // The row is inflated here so its background can be set before
                        // SimpleAdapter binds the values into the same reused view.
                        if (convertView == null) {
                            convertView = View.inflate(IndexNewsActivity.this, R.layout.list_msg_item, null);
                        }
                        View v = convertView.findViewById(R.id.item_layout);
                        Map<String, Object> item = (Map<String, Object>) getItem(position);
                        // The background follows the item's playing flag, so recycled rows never
                        // keep a stale highlight.
                        if ((boolean) item.get("playing")) {
                            v.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_g);
                        } else {
                            v.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_b);
                        }
                        return super.getView(position, convertView, parent);
                    }
                };
                sound_list.setAdapter(adapter);
                sound_list.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
                                // Reads the row from the shared items list, which holds the same
                                // maps as the adapter.
                                Map<String, Object> item = items.get(postion);
                                File f = (File) item.get("file");
                                // Uses the part of the path before any newline; only wave files
                                // react to a tap.
                                if (f.getAbsolutePath().split("\\n")[0].endsWith("wav")) {
                                    // The previously playing item is unmarked first, and its row
                                    // is repainted only if it is on screen.
                                    if (playing_index > -1) {
                                        item = (Map<String, Object>) adapter.getItem(playing_index);
                                        item.put("playing", false);
                                        ListView listView = (ListView) adapterView;
                                        if (playing_index >= listView.getFirstVisiblePosition() && playing_index <= listView.getLastVisiblePosition()) {
                                            View convertView = listView.getChildAt(playing_index - listView.getFirstVisiblePosition());
                                            convertView.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_b);
                                        }
                                    }
                                    // Tapping a different row starts it and highlights it; tapping
                                    // the playing row again stops playback and clears the index.
                                    if (playing_index != postion) {
                                        playing_index = postion;
                                        view.findViewById(R.id.item_layout).setBackgroundResource(R.drawable.msg_g);
                                        item = (Map<String, Object>) adapter.getItem(postion);
                                        item.put("playing", true);
                                        ServerSocketService.getService().playing(f.getAbsolutePath());
                                    } else {
                                        playing_index = -1;
                                        ServerSocketService.getService().stop();
                                    }
                                }
                            }
                        });

                sound_list.setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // A long press switches to delete mode and rebuilds the list with
                                // the checkbox layout.
                                ListMod = TAG_LIST_MOD_DEL;
                                refreshList();
                                return true;
                            }
                        }
                );

            } else if (ListMod == TAG_LIST_MOD_DEL) {
                findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSetup).setVisibility(View.GONE);
                findViewById(R.id.btnSelectAll).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_delete_list).setVisibility(View.VISIBLE);

                adapter = new SimpleAdapter(this, items,
                        R.layout.list_msg_item_del_mod,
                        new String[]{"time", "msg", "image", "volt", "PlayTime"},
                        new int[]{R.id.textTime, R.id.textMsg, R.id.image_head, R.id.textvolt, R.id.textPlayTime}
                ) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = View.inflate(IndexNewsActivity.this, R.layout.list_msg_item_del_mod, null);
                        }
                        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.delCheck);
                        final Map<String, Object> item = (Map<String, Object>) getItem(position);
                        // The checkbox is reset from the item on every bind, and the listener is
                        // replaced each time, so a reused row always writes to its current item.
                        checkBox.setChecked((boolean) item.get("select"));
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
        } catch (Exception e) {
            Toast.makeText(this,"資料錯誤 refresh exception",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public void btnDelModExit(View v) {
        ListMod = TAG_LIST_MOD_VIEW;
        refreshList();
    }

    public void btnDelModDel(View v) {
        // Selected files are collected first, then deleted in a separate loop.
        List<File> lf_del = new ArrayList<>();
        for (Map<String, Object> object : items) {
            boolean isCheckedItem = (boolean) object.get("select");
            if (isCheckedItem) {
                lf_del.add((File) object.get("file"));
            }
        }
        for (File f : lf_del) {
            if (f.getAbsolutePath().endsWith("wav")) {
                // A wave file's sibling with the same base name is removed too. Example: "x.wav"
                // also deletes "x.adpcm".
                String adpcm_name = f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - 4) + ".adpcm";
                File adpcmF = new File(adpcm_name);
                if (adpcmF.exists()) {
                    adpcmF.delete();
                }
            }
            f.delete();
        }
        // Leaves delete mode, which rescans the folders so deleted files drop out.
        btnDelModExit(null);
    }

    public void btnDelModSelectAll(View v) {
        // Acts as a toggle: if any item is unchecked all become checked; if all are already
        // checked, or the list is empty, all become unchecked.
        boolean isChecked = false;
        for (Map<String, Object> object : items) {
            boolean isCheckedItem = (boolean) object.get("select");
            if (!isCheckedItem) {
                isChecked = true;
                break;
            }
        }
        for (Map<String, Object> object : items) {
            object.put("select", isChecked);
        }
        // Only the existing adapter is redrawn; the folders are not rescanned.
        adapter.notifyDataSetChanged();
    }

    public static final String TAG_BUNDLE = "TAG_BUNDLE";
    public static final String TAG_SSID = "TAG_SSID";

    /**
     * 格式化byte
     *
     * @param size
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // The power-of-1024 group comes from the logarithm. Example: 1536 gives 1.06, truncated to
        // 1, so the result is 1.5 kB.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * 日期格式化
     *
     * @param d
     * @return
     */
    public static String dateFormat(Date d) {
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdFormat.format(d);
    }

    public static String dateFormatHM(Date d) {
        SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm");
        return sdFormat.format(d);
    }

    public void btnFinish(View v) {
        if (ListMod == TAG_LIST_MOD_DEL) {
            btnDelModExit(null);
        } else {
            exitApp();
        }
    }

    public void btnSetup(View v) {
        // Opens the device setup screen; onResume calls this with a null view.
        Intent it = new Intent(this, IndexActivity.class);
        startActivity(it);

    }

    public void btnGoNav(View v) {
        Intent it = new Intent(this, NavigationActivity.class );
        startActivity(it);
    }

    public static final int TAG_LIST_MOD_VIEW = 0;
    public static final int TAG_LIST_MOD_DEL = 1;


    /**
     * 檔名轉成時間
     *
     * @param v
     * @return
     */
    public long filename2time(File v) {
        String fname = v.getName();
        // Needs an underscore after the first character and at least seven fields. The seconds are
        // the first two characters of the seventh field, and parsing uses the default time zone.
        // Any other name, or a parse failure, returns 0.
        if (fname.indexOf("_") > 0) {
            String[] fa = fname.split("_");
            try {
                if (fa.length > 6) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = df.parse(fa[1] + "-" + fa[2] + "-" + fa[3] + " " + fa[4] + ":" + fa[5] + ":" + fa[6].substring(0, 2));
                    return date.getTime();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }
    /**
     * Moves a colliding timestamp one millisecond later so refreshList can try the next key.
     */
    private long fileSameTime(long t){
        t++;
        return t;
    }
}
