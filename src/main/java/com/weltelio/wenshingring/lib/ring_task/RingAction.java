/*
 * Bundles an action type code, one of the four constants, with a device and a file. getKey turns
 * the file's last-modified time into a long key.
 */
package com.weltelio.wenshingring.lib.ring_task;

import com.weltelio.wenshingring.lib.device.RingDevice;

import java.io.File;

public class RingAction {
    public static final int TAG_TYPE_RING = 1;
    public static final int TAG_TYPE_VOICE = 2;
    public static final int TAG_TYPE_GET_FILE = 3;
    public static final int TAG_TYPE_GET_DATA = 4;

    private int type = TAG_TYPE_RING;

    private RingDevice rd;
    private File file ;

    public RingAction(int type , RingDevice rd, File file){
        this.type = type;
        this.rd = rd;
        this.file = file;
    }

    public RingDevice getRd() {
        return rd;
    }

    public int getType() {
        return type;
    }

    public File getF() {
        return file;
    }

    /**
     * File.lastModified returns 0 for a missing file, so such actions all get key 0, and files
     * with equal timestamps also share a key.
     */
    public long getKey(){
        return file.lastModified();
    }


}
