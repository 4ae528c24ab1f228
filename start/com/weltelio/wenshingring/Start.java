/*
 * Starts the app under Robolectric, its host here: opens the launcher IndexNewsActivity, prints
 * each screen's texts, and for the given seconds runs the main looper, opening the activities and
 * starting the services that the app starts. The host's media player is told each sound's length
 * (a .wav's from its header, one second for others), as a phone's player knows its files.
 * Args: seconds [device access-point address [scan]]: a scan text ("type,mac,name@...") is handed
 * to the device grid as its QR scan's result.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.zentevan.lib.imaadpcm.MyWave;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static int seconds = 60;
    static String apAddress = "";
    static String scan = "";

    public static void main(String[] args) {
        // the run below sees this class anew in Robolectric's sandbox, so the args go through a property
        System.setProperty("start.args", String.join("\n", args));
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("start.args", "").split("\n");
        if (args.length > 0 && args[0].matches("\\d+")) seconds = Integer.parseInt(args[0]);
        if (args.length > 1 && !args[1].startsWith("$")) apAddress = args[1];
        if (args.length > 2 && !args[2].startsWith("$")) scan = args[2];
        if (!apAddress.isEmpty()) {
            GlobalData.setSaveString(RuntimeEnvironment.getApplication(), GlobalData.TAG_SAVE_DEVICE_AP_IP, apAddress);
        }
        knowSounds();
        show(Robolectric.buildActivity(IndexNewsActivity.class).setup().get());
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent it;
            while ((it = app.getNextStartedService()) != null) {
                Class<? extends Service> c = Class.forName(it.getComponent().getClassName()).asSubclass(Service.class);
                if (c != ServerSocketService.class || ServerSocketService.getService() == null) {
                    System.out.println("== service " + c.getSimpleName());
                    Robolectric.buildService(c, it).create().startCommand(0, 1);
                }
            }
            while ((it = app.getNextStartedActivity()) != null) {
                if (it.getComponent() == null) {
                    System.out.println("== intent " + it);
                    continue;
                }
                Class<? extends Activity> c = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
                Activity a = Robolectric.buildActivity(c, it).setup().get();
                if (a instanceof IndexActivity && !scan.isEmpty()) {
                    ((IndexActivity) a).onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                            new Intent().putExtra("SCAN_RESULT", scan));
                    scan = "";
                }
                show(a);
            }
            Thread.sleep(100);
        }
    }

    static void knowSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String path = ReflectionHelpers.getField(ds, "dataSource");
            int ms = 1000;
            if (path.endsWith(".wav")) {
                try (FileInputStream in = new FileInputStream(path)) {
                    ms = new MyWave(in).getPlayTime() * 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    static void show(Activity a) {
        System.out.println("== screen " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
