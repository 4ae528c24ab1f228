/*
 * Holds app-wide static state and helpers: the last Wi-Fi network the phone joined, typed read and
 * write wrappers over one private SharedPreferences file named by SP_KEY, and fixed server
 * constants. getSaveSsid and getSaveIp return empty strings until SaveWifi stores a network. When
 * the current network is skipped, they keep their old values. Every setter writes with commit, so
 * the value is on disk when the call returns.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

public class GlobalData {

	/**
	 * Each key's value equals its own name, so stored entries live under these exact strings.
	 * Changing a value leaves data already saved under the old key.
	 */
	public static  final String 
	TAG_UPDATE_VERSION_DATA="TAG_UPDATE_VERSION_DATA"
	,TAG_HTTP_FILE_LIST="TAG_HTTP_FILE_LIST"
	,TAG_MAXTIME_WIFI="TAG_MAXTIME_WIFI"
	,TAG_IS_FIRST_USE="TAG_IS_FIRST_USE"
	,TAG_MAXTIME_WAV="TAG_MAXTIME_WAV"
	,TAG_SAVE_CMD_CLOUD_IP="TAG_SAVE_CMD_CLOUD_IP"
	,TAG_SAVE_CMD_CLOUD_PORT="TAG_SAVE_CMD_CLOUD_PORT"
	,TAG_SAVE_CMD_BUZZ="TAG_SAVE_CMD_BUZZ"
	,TAG_SAVE_CMD_SHOTDOWN_SEC="TAG_SAVE_CMD_SHOTDOWN_SEC"
	,TAG_SAVE_CMD_PWD="TAG_SAVE_CMD_PWD"
	,TAG_SAVE_CMD_RING_SEC="TAG_SAVE_CMD_RING_SEC"
	,TAG_SAVE_SETUP_DEVICE="TAG_SAVE_SETUP_DEVICE"
	,TAG_SAVE_CMD_LINK_IP="TAG_SAVE_CMD_LINK_IP"
	,TAG_SAVE_CMD_LINK_PORT="TAG_SAVE_CMD_LINK_PORT"
	,TAG_SAVE_CMD_WIFI="TAG_SAVE_CMD_WIFI"
	,TAG_SAVE_DEVICE_AP_IP="TAG_SAVE_DEVICE_AP_IP"
	;
	public static boolean  isCanUpdate=false;
	
	public static String updateMac="";
	/**
	 * These start empty and change only in SaveWifi. Being static, they last only as long as the
	 * process.
	 */
	private static String SAVE_SSID="";
	private static String SAVE_IP="";
	public static void SaveWifi(Activity act){
		
	
		WifiManager mManager = (WifiManager) act.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
		try{
			 // getIpAddress puts the first octet in the lowest byte, so the format prints the
			 // bytes from low to high: 0x0101A8C0 becomes 192.168.1.1.
			 int IPADRRESS=mManager.getConnectionInfo().getIpAddress();
			 String IP=String.format("%d.%d.%d.%d",(IPADRRESS&0xff),(IPADRRESS>>8&0xff),(IPADRRESS>>16&0xff),(IPADRRESS>>24&0xff));

			String SSID=mManager.getConnectionInfo().getSSID();
			 
			 
			 // Off Wi-Fi, or without the location permission, the platform reports its unknown-network
			 // placeholder and address 0, which must not replace the last real network.
			 if(SSID!=null&&!SSID.equals("")&&!SSID.equals(WifiManager.UNKNOWN_SSID)&&IPADRRESS!=0){				 
				 // Android wraps a UTF-8 SSID in double quotes. This drops the first and last
				 // characters, so a quoted Home becomes Home.
				 if(SSID.startsWith("\"")){
					 SSID=SSID.substring(1,SSID.length()-1);
				 }
				 // Networks with these prefixes are not stored. The saved pair therefore keeps the
				 // last network that had neither prefix while the phone is joined to one of these.
				 if(!SSID.startsWith("WiFiRemote_")&&!SSID.startsWith("WiFiGateway_")){
					 SAVE_SSID=SSID;
					 SAVE_IP=IP;
				 }		 
			 }

		}catch(Exception e){
			e.printStackTrace();
		}			
		
	}
	
	public static String getSaveSsid(){
		return SAVE_SSID;
	}
	public static String getSaveIp(){
		return SAVE_IP;
	}	 
	
	public static void setSaveString(Context ct,String tag,String data){
		// Locks on the tag string itself, so callers passing the same interned constant, such as a
		// TAG_ field, serialise their writes. Equal strings built at run time are separate locks.
		synchronized (tag) {
			//"weltelio_ring"為Preferences File名稱
			SharedPreferences sharedPref = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(tag, data);
			editor.commit();		
		}
	}
	public static String getSaveString(Context ct,String tag,String defultV){
		//"weltelio_ring"為Preferences File名稱
		SharedPreferences sharedPref = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		return sharedPref.getString(tag, defultV);
	}
	
	
	

	public static void setSaveInt(Context ct,String tag,int data){
		//"weltelio_ring"為Preferences File名稱
		SharedPreferences sharedPref = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(tag, data);
		editor.commit();		
	}
	public static int getSaveInt(Context ct,String tag,int defultV){
		//"weltelio_ring"為Preferences File名稱
		SharedPreferences sharedPref = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		return sharedPref.getInt(tag, defultV);
	}	
	
	public static void setSaveLong(Context ct,String tag,long data){
		synchronized (tag) {
			//"weltelio_ring"為Preferences File名稱
			SharedPreferences sharedPref = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong(tag, data);
			editor.commit();		
		}
	}
	public static long getSaveLong(Context ct,String tag,long defultV){
		//"weltelio_ring"為Preferences File名稱
		SharedPreferences sharedPref = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		return sharedPref.getLong(tag, defultV);
	}
	

	public static void setSaveBoolean(Context ct,String tag,boolean data){
		synchronized (tag) {
			//"weltelio_ring"為Preferences File名稱
			SharedPreferences sharedPref = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(tag, data);
			editor.commit();		
		}
	}
	public static boolean getSaveBoolean(Context ct,String tag,boolean defultV){
		//"weltelio_ring"為Preferences File名稱
		SharedPreferences sharedPref = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(tag, defultV);
	}
	/**
	 * Removes every key in the SP_KEY file, the TAG_ entries included, and commits at once.
	 */
	public static void clear(Context ct) {
		SharedPreferences preferences = ct.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
	

	
	
	

	public static final String domain="ring-server.example";
	/**
	 * Concatenated from domain with an http scheme and a trailing slash when the class loads.
	 */
	public static final String url_index="http://"+domain+"/";
	public static final String SP_KEY = "weltelio_ring";
	
	

	public static final int SERVER_PORT = 5000;	
	public static final int MOBILE_PORT = 5002;	
	
	private static String deviceAS="{}";
}
