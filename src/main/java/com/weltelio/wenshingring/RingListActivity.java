/*
 * Shows the newest files kept in subfolders of the app's Wifi folder as a tappable list of time
 * and message rows. Files from each subfolder of Wifi are ordered by last-modified time, newest
 * first, and turned into adapter rows. A wav file shows as ")))" and any other file shows its
 * text. The list is rebuilt in onResume and on each Event_AT_Sound received while the activity is
 * started, while Event_AT_WiFi only shows a toast. Tapping a wav row passes its path to
 * ServerSocketService.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.snatik.storage.Storage;
import com.weltelio.wenshingring.lib.event.Event_AT_Sound;
import com.weltelio.wenshingring.lib.event.Event_AT_WiFi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RingListActivity extends Activity {
    private static final String TAG = "RingListActivity" ;
    private Storage storage;
    /**
     * Keyed by lastModified in descending order and rebuilt on each refresh. A file whose time is
     * taken gets the next free key.
     */
    private TreeMap<Long, File> FileMap;
    /**
     * Rows backing the adapter. The click listener looks up the "file" entry by position, so it
     * relies on this being the same list handed to the adapter.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_list);

        // If the app's external files folder is not under the external storage root, a relative
        // app data path is used instead. refreshList repeats the same choice so both methods point
        // at the same folders.
        String path_data =  getExternalFilesDir(null).toString();
        String path_root = Environment.getExternalStorageDirectory().toString();
        if (!path_data.startsWith(path_root)) {
            path_data = "Android/data/" + getApplicationContext().getPackageName() + "/files";

        }
        if (storage == null) {
            storage = new Storage(getApplicationContext());
        }
        // Creates the Wave and Wifi folders under the chosen path.
        storage.createDirectory(path_data+File.separator+"Wave");
        storage.createDirectory(path_data+File.separator+"Wifi");
    }
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the screen is stopped
        // are not delivered here.
        EventBus.getDefault().register(this);
    }
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    protected void onResume() { //當此活動畫面恢復
        super.onResume();
        refreshList();

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_WiFi event) {
        // Shows the event's message as a short toast on the main thread.
        Toast.makeText(this,event.getMsg(),Toast.LENGTH_SHORT).show();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_Sound event) {
        // Delivered on the main thread, so the views can be rebuilt directly.
        refreshList();
    }
    public void btnFinish(View v) {
        finish();
    }
    public void refreshList() {
        ListView sound_list = findViewById(R.id.sound_list);
        String path_data =  getExternalFilesDir(null).toString();
        String path_root = Environment.getExternalStorageDirectory().toString();
        if (!path_data.startsWith(path_root)) {
            path_data = "Android/data/" + getApplicationContext().getPackageName() + "/files";

        }
        if (storage == null) {
            storage = new Storage(getApplicationContext());
        }
        // Only subfolders of Wifi are read, one level deep; plain files lying directly in Wifi are
        // skipped.
        List<File> flistWifi = storage.getFiles(path_data+File.separator+"Wifi");

        FileMap = new TreeMap(Collections.reverseOrder());
        for(int i = 0; i< flistWifi.size(); i++) {
            File f = flistWifi.get(i);
            if(f.isDirectory()) {
                File[] fArr = f.listFiles();
                for (File s: fArr) {
                    long t = s.lastModified();
                    while (FileMap.containsKey(t)) t++;
                    FileMap.put(t,s);
                }
            }
        }

        items = new ArrayList<Map<String, Object>>();
        for(Map.Entry<Long,File> entry : FileMap.entrySet()) {
            File f = entry.getValue();
            //取得副檔名
            String[] base_name_ext = f.getAbsolutePath().substring((f.getAbsolutePath().lastIndexOf("/") + 1)).split("\\.");
            // Example: a file named msg.txt gives base name msg and extension txt; a name without a
            // dot is its own extension.
            String base_name_e = base_name_ext[base_name_ext.length - 1];

            Map<String, Object> item = new HashMap<String, Object>();
            item.put("time", dateFormat(new Date(f.lastModified())));
            item.put("file",f);
            // Sound files get a fixed marker instead of content; every other file is read as text.
            if(base_name_e.equals("wav")) {
                item.put("msg", ")))");
            } else {
                try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                    String text = "";
                    for(String line = br.readLine();line != null; line = br.readLine()) {
                        text+=line+"\n";
                    }
                    // Drops the newline added after the last line, so a file with lines a and b
                    // shows "a\nb". An empty file stays "".
                    if(!text.equals("")) {
                        text = text.substring(0,text.length()-1);
                    }

                    item.put("msg",text);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            items.add(item);
            // The check runs after adding, so at most 21 rows are listed, newest first.
            if(items.size() > 20) break;

        }
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                items,
                R.layout.list_msg_item,
                new String[]{"time", "msg"},
                new int[]{R.id.textTime, R.id.textMsg});
        sound_list.setAdapter(adapter);
        sound_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
                // The position indexes the same items list given to the adapter, so the tapped
                // row's File is found directly.
                String path = ((File)items.get(postion).get("file")).getAbsolutePath().split("\\n")[0];
                if(path.endsWith("wav")) {
                    ServerSocketService.getService().playing(((File)items.get(postion).get("file")).getAbsolutePath());
                }

            }
        });

    }
    public static String readableFileSize(long size) {
        final String[] ss = new String[] { "B", "kB", "MB", "GB", "TB" };
        if(size <= 0) return "0";
        // digitGroups is the power of 1024 not above size. For 1536, the log ratio is about 1.06,
        // giving 1 and "1.5 kB". For 500 it gives 0 and "500 B". Zero or negative input returns
        // "0".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + ss[digitGroups];
    }
    public static String dateFormat(Date d){
        // Uses the default locale and time zone, with two spaces between the date part and the
        // 24-hour time part.
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return sdFormat.format(d);
    }
}
