package com.weltelio.wenshingring;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.snatik.storage.Storage;
import com.weltelio.wenshingring.lib.device.RingDevice;
import com.weltelio.wenshingring.lib.event.EventOnDecodeAdpcm;
import com.weltelio.wenshingring.lib.event.Event_AT_WiFi;
import com.xyz.vfhhu.lib.android.MLog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends Activity {
	private static final String TAG = "IndexActivity";

	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	public static final int TAG_RET_SCAN = 99;

	GridView grid_device;

	AlertDialog alg;

	private Storage storage;

	public static final int TAG_LIST_MOD_VIEW = 0;
	public static final int TAG_LIST_MOD_DEL = 1;

	private int ListMod = TAG_LIST_MOD_VIEW;
	private JSONObject deviceJA;

	private ArrayList<String> sound_list_ar = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);

		GlobalData.SaveWifi(this);

		try {
			((TextView) findViewById(R.id.textView)).setText(R.string.title_setup);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String path_data = getExternalFilesDir(null).toString();
		String path_root = Environment.getExternalStorageDirectory().toString();
		if (path_data.startsWith(path_root)) {
		} else {
			path_data = "Android/data/" + getApplicationContext().getPackageName() + "/files";
		}
		if (storage == null) {
			storage = new Storage(getApplicationContext());
		}
	}

	public void stop() {
		ServerSocketService.getService().stop();
	}

	private void playing(String file_path) {
		ServerSocketService.getService().playing(file_path);
	}

	@Override
	protected void onStart() {
		super.onStart();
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
		try {
			if (ServerSocketService.getService() != null) {
				ServerSocketService.getService().cancelNotificationManager();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ServerSocketService.stopSound();

		Intent it = new Intent(IndexActivity.this, ServerSocketService.class);
		startService(it);

		refreshList();
	}

	@Override
	public void onBackPressed() {
		btnFinish(null);
	}

	public void refreshList() {
		grid_device = (GridView) findViewById(R.id.grid_device);
		items = new ArrayList<Map<String, Object>>();

		String path_data = getExternalFilesDir(null).toString();
		String path_root = Environment.getExternalStorageDirectory().toString();
		if (path_data.startsWith(path_root)) {
		} else {
			path_data = "Android/data/" + getApplicationContext().getPackageName() + "/files";
		}
		if (storage == null) {
			storage = new Storage(getApplicationContext());
		}

		String deviceAS = GlobalData.getSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE", "{}");

		try {
			List<File> flistWifi = storage.getFiles(path_data + File.separator + "Wifi");
			List<File> flistWave = storage.getFiles(path_data + File.separator + "Wave");

			deviceJA = new JSONObject(deviceAS);
			Iterator<String> it_key = deviceJA.keys();
			while (it_key.hasNext()) {
				String key = it_key.next();
				String value = deviceJA.optString(key);
				int read_cnt = 0;

				RingDevice rd = RingDevice.toClass(value);

				for (int i = 0; i < flistWifi.size(); i++) {
					File f = flistWifi.get(i);
					if (f.isDirectory()) {
						String base_name = f.getAbsolutePath().substring(1 + f.getAbsolutePath().lastIndexOf("/"));
						if (base_name.equals(rd.getMac())) {
							for (File s : f.listFiles()) {
								if (s.lastModified() > rd.getRead_time()) {
									read_cnt++;
								}
							}
							break;
						}
					}
				}

				for (int i = 0; i < flistWave.size(); i++) {
					File f = flistWave.get(i);
					if (f.isDirectory()) {
						String base_name = f.getAbsolutePath().substring(1 + f.getAbsolutePath().lastIndexOf("/"));
						if (base_name.equals(rd.getMac())) {
							for (File s : f.listFiles()) {
								if (s.getAbsolutePath().endsWith("wav")) {
									if (s.lastModified() > rd.getRead_time()) {
										read_cnt++;
									}
								}
							}
							break;
						}
					}
				}

				Map<String, Object> item = new HashMap<String, Object>();
				item.put("image", R.drawable.main_bbt_type_a);
				item.put("text", rd.getName());
				item.put("ip", rd.getIp());
				item.put("device", rd);
				item.put("read_cnt_n", read_cnt);
				item.put("select", false);
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (ListMod == TAG_LIST_MOD_VIEW) {
			SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.grid_item,
					new String[] { "image", "text" }, new int[] { R.id.image, R.id.text });

			Map<String, Object> item = new HashMap<String, Object>();
			item.put("image", R.drawable.main_bbt_type_b);
			item.put("text", getResources().getString(R.string.add_ring_device));
			items.add(item);

			Map<String, Object> itemscan = new HashMap<String, Object>();
			itemscan.put("image", R.drawable.main_bbt_type_scan);
			itemscan.put("text", getResources().getString(R.string.add_ring_device_scan));
			items.add(itemscan);

			grid_device.setNumColumns(3);
			grid_device.setAdapter(adapter);

			grid_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, Object> item = items.get(position);
					if (item.containsKey("device")) {
						RingDevice rd = (RingDevice) item.get("device");
						Intent it = new Intent(IndexActivity.this, SetupListDeviceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("TAG_SSID", rd.getSsid());
						it.putExtra("TAG_BUNDLE", bundle);
						startActivity(it);
					} else {
						String s = (String) item.get("text");
						if (s.equals(getString(R.string.add_ring_device))) {
							btnAdd(null);
						} else if (s.equals(getString(R.string.add_ring_device_scan))) {
							btnScan(null);
						}
					}
				}
			});
		} else if (ListMod == TAG_LIST_MOD_DEL) {
			SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.grid_item_del,
					new String[] { "image", "text" }, new int[] { R.id.image, R.id.text }) {
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = View.inflate(IndexActivity.this, R.layout.grid_item_del, null);
					}
					CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.delCheck);

					Map<String, Object> item = (Map<String, Object>) getItem(position);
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

			grid_device.setNumColumns(3);
			grid_device.setAdapter(adapter);
		}
	}

	public void btnAdd(View v) {
		Intent it = new Intent(IndexActivity.this, WifiScanSetupNewActivity.class);
		startActivity(it);
	}

	public void ConnectSetup(View v) {
	}

	public void btnDel(View v) {
		if (ListMod == TAG_LIST_MOD_VIEW) {
			ListMod = TAG_LIST_MOD_DEL;
		} else if (ListMod == TAG_LIST_MOD_DEL) {
			ListMod = TAG_LIST_MOD_VIEW;

			String path_data = getExternalFilesDir(null).toString();
			String path_root = Environment.getExternalStorageDirectory().toString();
			if (path_data.startsWith(path_root)) {
			} else {
				path_data = "Android/data/" + getApplicationContext().getPackageName() + "/files";
			}
			if (storage == null) {
				storage = new Storage(getApplicationContext());
			}

			List<String> del_mac_list = new ArrayList<String>();

			for (Map<String, Object> object : items) {
				boolean isCheckedItem = (boolean) object.get("select");
				if (isCheckedItem) {
					RingDevice rd = (RingDevice) object.get("device");
					del_mac_list.add(rd.getMac());
					MLog.d(this, "--------------------" + rd.getName());

					File wifiBase = storage.getFile(path_data + File.separator + "Wifi");
					File f1 = storage.getFile(path_data + File.separator + "Wifi/" + rd.getMac());
					if (f1 != null && f1.exists() && isInsideFolder(wifiBase, f1)) {
						MLog.d(this, "--------------------" + Arrays.toString(f1.listFiles()));
						for (File s : f1.listFiles()) {
							s.delete();
						}
						f1.delete();
					}

					File waveBase = storage.getFile(path_data + File.separator + "Wave");
					File f2 = storage.getFile(path_data + File.separator + "Wave/" + rd.getMac());
					if (f2 != null && f2.exists() && isInsideFolder(waveBase, f2)) {
						MLog.d(this, "--------------------" + Arrays.toString(f2.listFiles()));
						for (File s : f2.listFiles()) {
							s.delete();
						}
						f2.delete();
					}
				}
			}
			JSONObject newDeviceJA = new JSONObject();
			Iterator<String> it_key = deviceJA.keys();
			while (it_key.hasNext()) {
				String key = it_key.next();
				String value = deviceJA.optString(key);

				RingDevice rd = RingDevice.toClass(value);
				if (!del_mac_list.contains(rd.getMac())) {
					try {
						newDeviceJA.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			GlobalData.setSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE", newDeviceJA.toString());
		}
		refreshList();
	}

	private static boolean isInsideFolder(File base, File f) {
		if (base == null || f == null) {
			return false;
		}
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public void btnShare(View v) {
		if (ListMod == TAG_LIST_MOD_VIEW) {
			ListMod = TAG_LIST_MOD_DEL;
			refreshList();
		} else if (ListMod == TAG_LIST_MOD_DEL) {
			ListMod = TAG_LIST_MOD_VIEW;

			String dataStr = "";
			JSONArray ja = new JSONArray();
			for (Map<String, Object> object : items) {
				boolean isCheckedItem = (boolean) object.get("select");
				if (isCheckedItem) {
					RingDevice rd = (RingDevice) object.get("device");

					JSONObject jo = new JSONObject();
					try {
						jo.put("ssid", rd.getSsid());
						jo.put("mac", rd.getMac());
						jo.put("name", rd.getName());
						ja.put(jo.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String type = "0";
					if (rd.getSsid().startsWith("WiFiRemote_")) {
						type = "1";
					}
					if (rd.getSsid().startsWith("WiFiGateway_")) {
						type = "2";
					}
					dataStr += type + "," + rd.getMac() + "," + rd.getName() + "@";
				}
			}

			refreshList();

			Intent it = new Intent(IndexActivity.this, ShareActivity.class);
			Bundle bund = new Bundle();
			bund.putString("TAG_DATA", ja.toString());
			bund.putString("TAG_DATA_STR", dataStr);
			it.putExtra("TAG_BUNDLE", bund);
			startActivity(it);
		}
	}

	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	public static String dateFormat(Date d) {
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		return sdFormat.format(d);
	}

	public void btnFinish(View v) {
		if (deviceJA.length() > 0) {
			finish();
		} else {
			exitApp();
		}
	}

	private void exitApp() {
		if (alg == null || alg.isShowing() != true) {
			alg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.warning)
					.setMessage(R.string.is_exit).setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alg.dismiss();

							Intent it = new Intent(IndexActivity.this, ServerSocketService.class);
							stopService(it);

							moveTaskToBack(true);
						}
					}).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alg.dismiss();
						}
					}).show();
		}
	}

	public void btnScan(View v) {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setCaptureActivity(ScanActivity.class);
		integrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			if (result.getContents() != null) {
				String scan_data = result.getContents();
				MLog.d(this, "TAG_RET_SCAN OK " + scan_data);
				try {

					String deviceAS = GlobalData.getSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE",
							"{}");
					JSONObject deviceJAN = new JSONObject(deviceAS);

					if (scan_data.startsWith("http")) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(scan_data));
						startActivity(i);
					} else {
						int addCnt = 0;
						// scanned data: "type,mac,name@type,mac,name@..."
						if (scan_data.indexOf("@") > 0) {
							String[] dataA = scan_data.split("@");
							for (String devS : dataA) {
								try {
									if (devS.length() > 0 && devS.indexOf(",") > 0) {
										String[] devA = devS.split(",");
										String type = devA[0];
										String mac = devA[1];
										String name = devA[2];
										String ssid = mac;
										if (type.equals("1")) {
											ssid = "WiFiRemote_" + mac;
										}
										if (type.equals("2")) {
											ssid = "WiFiGateway_" + mac;
										}

										RingDevice rdRet = new RingDevice(ssid);
										rdRet.setMac(mac);
										rdRet.setName(name);
										if (!deviceJAN.has(rdRet.getSsid())) {
											deviceJAN.put(rdRet.getSsid(), rdRet.toJsonString());
											addCnt++;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						if (addCnt > 0) {
							GlobalData.setSaveString(IndexActivity.this, "TAG_SAVE_SETUP_DEVICE",
									deviceJAN.toString());
							refreshList();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Event_AT_WiFi event) {
		Toast.makeText(this, event.getMsg(), Toast.LENGTH_SHORT).show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventOnDecodeAdpcm event) {
		refreshList();
	}

	public void btnGoNav(View v) {
		Intent it = new Intent(IndexActivity.this, NavigationActivity.class);
		startActivity(it);
	}
}
