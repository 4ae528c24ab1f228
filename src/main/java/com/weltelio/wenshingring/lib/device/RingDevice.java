/*
 * Holds one ring device's identity and settings as plain fields and converts them to and from JSON
 * with Gson. The ssid constructor derives a display name and stamps the creation time.
 * toJsonString and toClass form a round trip that uses the field names as JSON keys, so renaming a
 * field changes the stored format.
 */
package com.weltelio.wenshingring.lib.device;

import com.google.gson.Gson;

public class RingDevice {
    private String ssid = "";
    private String name = "";
    private String mac = "";
    private String ip = "";
    private String volt = "";
    private boolean is_recever_ring = true;
    private boolean is_auto_pop = true;
    private boolean is_only_new = false;
    private boolean is_auto_play_sound = true;
    private boolean is_ring_keep = false;

    private long read_time = 0;
    /**
     * Set to the current epoch milliseconds only by the ssid constructor; with no setter, it
     * otherwise changes only through Gson deserialization.
     */
    private long creat_time = 0;
    private int ring_per_sec=0;
    private int shotdown_sec=0;

    /**
     * Used as the fallback in toClass, with creation time left at 0. Gson also calls this
     * no-argument constructor, so JSON that lacks ssid or name keeps "no ssid".
     */
    public RingDevice() {
        ssid = "no ssid";
        name = ssid;

    }

    public RingDevice(String ssid) {
        this.ssid = ssid;
        name = ssid;
        // ssid must not be null. The underscore must come after the first character: "Home_Door"
        // gives name "Door", "a_b_c" gives "b", and for "_abc" indexOf is 0, so the name stays
        // "_abc".
        if(ssid.indexOf("_")>0){
            String[] arr =ssid.split("_");
            if(arr.length >1)
                name = arr[1];
        }

        creat_time = System.currentTimeMillis();
    }

    public String toJsonString() {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(this);
        return jsonStr;
    }

    /**
     * Malformed JSON is caught and replaced by a default device. Gson returns null instead of
     * throwing for null or empty input, so callers can still receive null.
     */
    public static RingDevice toClass(String msg) {
        RingDevice rd
                ;

        try
        {
            Gson g = new Gson();
            rd = g.fromJson(msg, RingDevice.class);

        } catch (Exception ex) {
            ex.printStackTrace();
            rd = new RingDevice();
        }

        return rd;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean is_recever_ring() {
        return is_recever_ring;
    }

    public void setIs_recever_ring(boolean is_recever_ring) {
        this.is_recever_ring = is_recever_ring;
    }

    public boolean is_auto_pop() {
        return is_auto_pop;
    }

    public void setIs_auto_pop(boolean is_auto_pop) {
        this.is_auto_pop = is_auto_pop;
    }

    public boolean is_auto_play_sound() {
        return is_auto_play_sound;
    }

    public void setIs_auto_play_sound(boolean is_auto_play_sound) {
        this.is_auto_play_sound = is_auto_play_sound;
    }

    public boolean is_ring_keep() {
        return is_ring_keep;
    }

    public void setIs_ring_keep(boolean is_ring_keep) {
        this.is_ring_keep = is_ring_keep;
    }

    public boolean is_only_new() {
        return is_only_new;
    }

    public void setIs_only_new(boolean is_only_new) {
        this.is_only_new = is_only_new;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getRing_per_sec() {
        return ring_per_sec;
    }

    public void setRing_per_sec(int ring_per_sec) {
        this.ring_per_sec = ring_per_sec;
    }

    public int getShotdown_sec() {
        return shotdown_sec;
    }

    public void setShotdown_sec(int shotdown_sec) {
        this.shotdown_sec = shotdown_sec;
    }

    public String getVolt() {
        return volt;
    }

    public void setVolt(String volt) {
        this.volt = volt;
    }

    public long getRead_time() {
        return read_time;
    }

    public void setRead_time(long read_time) {
        this.read_time = read_time;
    }

    public long getCreat_time() {
        return creat_time;
    }
}
