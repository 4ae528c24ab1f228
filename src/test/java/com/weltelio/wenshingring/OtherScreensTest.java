package com.weltelio.wenshingring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The per-device list, the guide and the old setup screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void newsListShowsOnlyItsDevice() throws Exception {
        IndexActivityTest.saveDevices("aa1111", "bb2222");
        File mine = new File(StandInsTest.filesDir("Wifi/aa1111"), "aa1111_2026_01_01_10_00_00.log");
        File other = new File(StandInsTest.filesDir("Wifi/bb2222"), "bb2222_2026_01_02_10_00_00.log");
        File noDot = new File(mine.getParentFile(), "notes");
        for (File f : new File[]{mine, other, noDot}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), "2.9".getBytes());
        }
        noDot.setLastModified(mine.lastModified() - 60000);
        Bundle b = new Bundle();
        b.putString(NewsListActivity.TAG_SSID, "WiFiRemote_aa1111");
        NewsListActivity a = Robolectric.buildActivity(NewsListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NewsListActivity.class).putExtra(NewsListActivity.TAG_BUNDLE, b)).setup().get();
        assertEquals("door aa1111", ((TextView) a.findViewById(R.id.textView_dev_name)).getText().toString());
        ListView list = a.findViewById(R.id.sound_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(mine, ((Map<?, ?>) list.getAdapter().getItem(0)).get("file"));

        ListView rings = Robolectric.buildActivity(RingListActivity.class).setup().get().findViewById(R.id.sound_list);
        assertEquals(3, rings.getAdapter().getCount());

        b.putString(NewsListActivity.TAG_SSID, "WiFiRemote_cc3333"); // no such saved device
        assertTrue(Robolectric.buildActivity(NewsListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NewsListActivity.class).putExtra(NewsListActivity.TAG_BUNDLE, b)).setup().get().isFinishing());
    }

    /** The guide page on screen (1..24), after checking that the switcher was given its picture. */
    static int page(NavigationActivity a) throws Exception {
        java.lang.reflect.Field f = NavigationActivity.class.getDeclaredField("postion");
        f.setAccessible(true);
        int page = f.getInt(a) + 1;
        ImageSwitcher s = a.findViewById(R.id.viewpager);
        boolean given = false;
        for (int i = 0; i < s.getChildCount(); i++) {
            ImageView v = (ImageView) s.getChildAt(i);
            given |= v.getDrawable() != null && Shadows.shadowOf(v.getDrawable()).getCreatedFromResId()
                    == a.getResources().getIdentifier("_" + page, "drawable", a.getPackageName());
        }
        return given ? page : -page;
    }

    @Test
    public void guideStepsWithinItsPages() throws Exception {
        NavigationActivity a = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertEquals(1, page(a));
        a.previous(null);
        assertEquals(1, page(a));
        a.next(null);
        assertEquals(2, page(a));
        for (int i = 0; i < 30; i++) {
            a.next(null);
        }
        assertEquals(24, page(a));
        a.previous(null);
        assertEquals(23, page(a));
    }

    @Test
    public void oldSetupScreensOpen() {
        assertFalse(Robolectric.buildActivity(WifiScanSetupActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(WifiScanActivity.class).setup().get().isFinishing());
    }
}
