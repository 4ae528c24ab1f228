/*
 * Stand-in for the com.snatik.storage library (not served by the registry): the few file calls
 * that the app makes. A relative path is taken from the external storage root.
 */
package com.snatik.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Storage {

    public Storage(Context context) {
    }

    public boolean createDirectory(String path) {
        File f = getFile(path);
        return f.isDirectory() || f.mkdirs();
    }

    public File getFile(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(Environment.getExternalStorageDirectory(), path);
    }

    public List<File> getFiles(String dir) {
        File[] files = getFile(dir).listFiles();
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }
}
