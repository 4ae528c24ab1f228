/*
 * Debug log helper: the tag is the class name of the object that logs.
 */
package com.xyz.vfhhu.lib.android;

import android.util.Log;

public class MLog {
    public static void d(Object tag, String msg) {
        String name = tag instanceof String ? (String) tag : tag.getClass().getName();
        Log.d(name.substring(name.lastIndexOf('.') + 1), msg);
    }
}
