/*
 * Edits the saved settings of one ring device, chosen by the SSID passed in the intent bundle. The
 * saved data is a single JSON object that maps each SSID to a device string. initData parses the
 * matching entry into rd and fills the name, IP, toggle images and number fields from it. Toggle
 * taps and name edits change rd in memory, and btnSave copies the number fields and writes the
 * whole object back. btnUpdate fetches an update description in the background and shows a dialog.
 * Accepting it sets GlobalData's update flag and target MAC and shows a progress overlay, which
 * EventUpdate events fill in until 100%.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentevan.lib.connect.Http;
import com.weltelio.wenshingring.lib.device.RingDevice;
import com.weltelio.wenshingring.lib.event.EventUpdate;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupListDeviceActivity extends Activity {

    private static final String TAG ="SetupListDeviceActivity";
    public static final String TAG_BUNDLE="TAG_BUNDLE";
    public static final String TAG_SSID="TAG_SSID";
    /**
     * Selects which saved device this screen edits. It is "" when the bundle lacks the key.
     */
    private String SSID = "" ;
    /**
     * Holds every saved device as SSID mapped to a JSON string. btnSave puts the edited device
     * back into it before persisting.
     */
    private JSONObject deviceJA;
    /**
     * The parsed copy being edited. Toggles and the name watcher change it directly.
     */
    private RingDevice rd ;
    /**
     * Images for the on and off states of each setting toggle.
     */
    private int btnOn = R.drawable.switch_bbt_c;
    private int btnOff = R.drawable.switch_bbt_g;
    private EditText editTextName;
    private EditText editText_shotdown_sec;
    private EditText editText_ring_per_sec;
    private TextView editTextIP;
    private ImageView image_is_recever_ring;
    private ImageView image_is_auto_pop;
    private ImageView image_is_only_new;
    private ImageView image_is_auto_play_sound;
    private ImageView image_is_ring_keep;
    private AlertDialog alertUpdate;
    private Dialog alertUpdateD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_list_device);
        try {
            // A missing bundle makes b null, so getString throws and the catch closes the screen.
            Bundle b = getIntent().getBundleExtra(TAG_BUNDLE);
            SSID = b.getString(TAG_SSID, "");
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    protected void onResume() {
        super.onResume();
        final Intent it = new Intent(this,ServerSocketService.class);
        // Asked to start on every resume; while the service is already running this only delivers
        // another start command.
        startService(it);
        // Reloads from storage on each resume, replacing any unsaved edits made before leaving.
        initData();
        ImageView iv = findViewById(R.id.image_device);
        // The update icon marks a device whose update was accepted in the dialog and is still
        // pending.
        if(GlobalData.isCanUpdate) {
            iv.setImageResource(R.drawable.device_update);
        } else {
            iv.setImageResource(R.drawable.main_bbt_type_a);
        }

    }
    protected void onDestroy() {
        super.onDestroy();
        // The views are bound only once the screen has resumed; without the bundle it never did.
        if (editTextName != null) {
            editTextName.removeTextChangedListener(TextWatcherL);
            editTextIP.removeTextChangedListener(TextWatcherL_IP);
        }
        if (alertUpdateD != null && alertUpdateD.isShowing()) {
            alertUpdateD.dismiss();
        }
        // Leaving the screen clears the pending update flag read by onResume.
        GlobalData.isCanUpdate = false;
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventUpdate event) {
        TextView t = findViewById(R.id.textViewUpdateP);
        t.setText(event.getP()+"%");
        if(event.getP() >= 100) {
            btnCloseAlertLayout(null);
        }
    }
    private void initData() {
        // The saved value is one JSON object, "{}" when nothing is saved yet; in that case no key
        // matches.
        final String deviceAS = GlobalData.getSaveString(this,"TAG_SAVE_SETUP_DEVICE","{}");
        try {
            deviceJA = new JSONObject(deviceAS);
            Iterator<String> it_key = deviceJA.keys();
            while (it_key.hasNext()) {
                final String key = it_key.next();
                // rd is assigned only when a key equals SSID; otherwise it keeps whatever it held
                // before.
                if(key.equals(SSID)) {
                    final String value = deviceJA.optString(key);
                    rd = RingDevice.toClass(value);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editTextName = findViewById(R.id.editTextName);
        // On the first call the name is set before the watcher is added, so loading it does not
        // call setName.
        editTextName.setText(rd.getName());
        editTextName.addTextChangedListener(TextWatcherL);
        editTextIP = findViewById(R.id.editTextIP);
        editTextIP.setText(rd.getIp());
        editTextIP.addTextChangedListener(TextWatcherL_IP);
        image_is_recever_ring = findViewById(R.id.image_is_recever_ring);
        image_is_auto_pop = findViewById(R.id.image_is_auto_pop);
        image_is_only_new = findViewById(R.id.image_is_only_new);
        image_is_auto_play_sound = findViewById(R.id.image_is_auto_play_sound);
        image_is_ring_keep = findViewById(R.id.image_is_ring_keep);
        editText_shotdown_sec = findViewById(R.id.editText_shotdown_sec);
        editText_ring_per_sec = findViewById(R.id.editText_ring_per_sec);

        // Each toggle image mirrors the matching saved flag.
        if(rd.is_recever_ring()){
            image_is_recever_ring.setImageResource(btnOn);
        } else {
            image_is_recever_ring.setImageResource(btnOff);
        }
        if(rd.is_auto_pop()){
            image_is_auto_pop.setImageResource(btnOn);
        } else {
            image_is_auto_pop.setImageResource(btnOff);
        }
        if(rd.is_only_new()){
            image_is_only_new.setImageResource(btnOn);
        } else {
            image_is_only_new.setImageResource(btnOff);
        }
        if(rd.is_auto_play_sound()){
            image_is_auto_play_sound.setImageResource(btnOn);
        } else {
            image_is_auto_play_sound.setImageResource(btnOff);
        }
        if(rd.is_ring_keep()){
            image_is_ring_keep.setImageResource(btnOn);
        } else {
            image_is_ring_keep.setImageResource(btnOff);
        }
        // Numbers are shown as text and read back only in btnSave.
        editText_shotdown_sec.setText(""+rd.getShotdown_sec());
        editText_ring_per_sec.setText(""+rd.getRing_per_sec());
    }
    public void btnFinish(View v) {
        finish();
    }
    public void btnReset(View v) {
        // Rebuilds rd from the saved JSON, dropping toggle and name changes not yet saved.
        initData();
    }
    public void btnSave(View v) {
        try {
            // Flag and name changes already live in rd, so only the two number fields are copied
            // here.
            rd.setShotdown_sec(Integer.parseInt(editText_shotdown_sec.getText().toString().trim()));
            rd.setRing_per_sec(Integer.parseInt(editText_ring_per_sec.getText().toString().trim()));
            // Replaces only the entry under this device's SSID and persists the whole object, so
            // other devices' entries are kept.
            deviceJA.put(rd.getSsid(),rd.toJsonString());
            GlobalData.setSaveString(this,"TAG_SAVE_SETUP_DEVICE",deviceJA.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            // An empty or too long number field: nothing is saved and the screen stays open.
            e.printStackTrace();
            return;
        }
        // Closes even when the JSON write failed.
        finish();
    }
    public void btnUpdate(View v) {

        // The network fetch runs off the main thread, and the dialog is then built on the UI
        // thread through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response bytes are decoded as UTF-8 and shown as the update description.
                    final String ret = new String(Http.GetByte("http://ring-update.example/Ring/Version%20Description.txt"),"UTF-8");
                    GlobalData.getSaveString(SetupListDeviceActivity.this,"TAG_UPDATE_VERSION_DATA","");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The user has left the screen: there is no window to show it in.
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            // An earlier dialog that is still showing is closed first, so repeated
                            // taps do not stack dialogs.
                            if(alertUpdateD!=null) {
                                if(alertUpdateD.isShowing()) {
                                    alertUpdateD.dismiss();
                                }
                            }

                            alertUpdateD = new Dialog(SetupListDeviceActivity.this);
                            alertUpdateD.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            alertUpdateD.setContentView(R.layout.alertdialog_update);
                            TextView textview_update = alertUpdateD.findViewById(R.id.textview_update);
                            textview_update.setText(ret);
                            ImageView btn_esc = alertUpdateD.findViewById(R.id.btn_esc);
                            ImageView btn_update = alertUpdateD.findViewById(R.id.btn_update);
                            alertUpdateD.show();

                            btn_esc.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Cancel clears the pending update and its target MAC, and
                                    // restores the normal device icon.
                                    GlobalData.isCanUpdate = false;
                                    GlobalData.updateMac = "";
                                    ImageView iv = findViewById(R.id.image_device);
                                    iv.setImageResource(R.drawable.main_bbt_type_a);
                                    alertUpdateD.dismiss();
                                }
                            });
                            btn_update.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Accepting records this device's MAC as the update target,
                                    // sets the flag, stores the description text and opens the
                                    // progress overlay.
                                    GlobalData.updateMac = rd.getMac();
                                    GlobalData.isCanUpdate = true;
                                    ImageView iv = findViewById(R.id.image_device);
                                    iv.setImageResource(R.drawable.device_update);
                                    alertUpdateD.dismiss();
                                    GlobalData.setSaveString(SetupListDeviceActivity.this,"TAG_UPDATE_VERSION_DATA",ret);
                                    alertUpdatePercentage();
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    // Any failure in the fetch or decode is only printed, and no dialog appears.
                    e.printStackTrace();
                }
            }
        }).start();

    }
    public void btnGoNav(View v) {
        Intent it = new Intent(this,NavigationActivity.class);
        startActivity(it);
    }
    public void btnOnClick(View v) {
        final ImageView image = (ImageView) v;
        // Each case flips one flag in rd and shows the matching image. The change persists only
        // after btnSave.
        switch (image.getId()) {
        case R.id.image_is_recever_ring:
            rd.setIs_recever_ring(!rd.is_recever_ring());
            if(rd.is_recever_ring()) {
                image.setImageResource(btnOn);
            } else {
                image.setImageResource(btnOff);
            }
            break;
        case R.id.image_is_auto_pop:
            rd.setIs_auto_pop(!rd.is_auto_pop());
            if(rd.is_auto_pop()) {
                image.setImageResource(btnOn);
            } else {
                image.setImageResource(btnOff);
            }
            break;
        case R.id.image_is_only_new:
            rd.setIs_only_new(!rd.is_only_new());
            if(rd.is_only_new()) {
                image.setImageResource(btnOn);
            } else {
                image.setImageResource(btnOff);
            }
            break;
        case R.id.image_is_auto_play_sound:
            rd.setIs_auto_play_sound(!rd.is_auto_play_sound());
            if(rd.is_auto_play_sound()) {
                image.setImageResource(btnOn);
            } else {
                image.setImageResource(btnOff);
            }
            break;
        case R.id.image_is_ring_keep:
            rd.setIs_ring_keep(!rd.is_ring_keep());
            if(rd.is_ring_keep()) {
                image.setImageResource(btnOn);
            } else {
                image.setImageResource(btnOff);
            }
            break;
        default:break;
        }
    }
    private TextWatcher TextWatcherL = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void afterTextChanged(Editable editable) {
            Log.d(TAG,"afterTextChanged:"+editable.toString());
            rd.setName(editable.toString());
        }
    };

    private TextWatcher TextWatcherL_IP = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void afterTextChanged(Editable editable) {
            Log.d(TAG,"afterTextChanged:"+editable.toString());
            rd.setIp(editable.toString());
        }
    };
    private void alertUpdatePercentage() {
        // Overlay holding the percentage text; btnCloseAlertLayout hides it again.
        final View v = findViewById(R.id.alertLayout);
        v.setVisibility(View.VISIBLE);
    }

    public void btnCloseAlertLayout(View v) {
        // Also called from onMessageEvent with null, which works because v is not used.
        this.findViewById(R.id.alertLayout).setVisibility(View.GONE);
        GlobalData.isCanUpdate = false;
    }
}
