/*
 * Lists the newest wav recordings kept in subfolders of the app's Wave folder, showing each as a
 * time and a ")))" row. Matching files are ordered by last-modified time, newest first, capped in
 * count and bound to the list through a SimpleAdapter. The list is rebuilt on resume and on each
 * Event_AT_Sound received while the activity is started. Tapping a row hands the file path to
 * ServerSocketService for playback.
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

public class SoundListActivity extends Activity {
    private static final String TAG = "SoundListActivity";

    private Storage storage;
    /**
     * Keyed by lastModified in descending order. A file whose time is taken gets the next free
     * key.
     */
    private TreeMap<Long, File> FileMap;
    /**
     * Replaced on each refresh. The click listener reads the "file" entry by position from it.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_list);
        // Falls back to a relative app data path when the external files folder lies outside the
        // external storage root. refreshList makes the same choice.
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
        // Events are received only between onStart and onStop.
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
        // Shows the event's message as a short toast.
        Toast.makeText(this,event.getMsg(),Toast.LENGTH_SHORT).show();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_AT_Sound event) {
        // Delivered on the main thread, so the list is rebuilt in place.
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
        // Only subfolders of Wave are scanned, one level deep.
        List<File> flistWave = storage.getFiles(path_data+File.separator+"Wave");

        FileMap = new TreeMap(Collections.reverseOrder());
        for(int i = 0; i< flistWave.size(); i++) {
            File f = flistWave.get(i);
            if(f.isDirectory()) {
                File[] fArr = f.listFiles();
                for (File s: fArr) {
                    // The path only has to end in "wav"; the loop below reads the text after the
                    // last dot as the extension.
                    if(s.getAbsolutePath().endsWith("wav") ) {
                        long t = s.lastModified();
                        while (FileMap.containsKey(t)) t++;
                        FileMap.put(t,s);
                    }

                }
            }
        }

        items = new ArrayList<Map<String, Object>>();
        for(Map.Entry<Long,File> entry : FileMap.entrySet()) {
            File f = entry.getValue();
            //取得副檔名
            String[] base_name_ext = f.getAbsolutePath().substring((f.getAbsolutePath().lastIndexOf("/") + 1)).split("\\.");
            String base_name_e = base_name_ext[base_name_ext.length - 1];

            Map<String, Object> item = new HashMap<String, Object>();
            item.put("time", dateFormat(new Date(f.lastModified())));
            item.put("file",f);
            // Files whose extension is wav show a fixed marker instead of content.
            if(base_name_e.equals("wav")) {
                item.put("msg", ")))");
            } else {
                try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                    String text = "";
                    for(String line = br.readLine();line != null; line = br.readLine()) {
                        // Each line keeps a trailing newline, including the last one.
                        text+=line+"\n";
                    }

                    item.put("msg",text);

                } catch (IOException e) {
                    // On a read failure the row is still added, without a msg entry.
                    e.printStackTrace();
                }
            }

            items.add(item);
            // Checked after adding, so at most 21 rows are shown.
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
                // The position indexes the list given to the adapter, so the tapped row's File is
                // found directly.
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
        // Example: 2097152 bytes gives a log ratio of 2.1, so index 2, and prints "2 MB". A size
        // of zero or less returns "0".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + ss[digitGroups];
    }
    public static String dateFormat(Date d){
        // Uses the default locale and time zone, with two spaces between the date part and the
        // time part.
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return sdFormat.format(d);
    }
}
