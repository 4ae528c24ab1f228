package com.weltelio.wenshingring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltelio.wenshingring.lib.event.EventMediaPlayCompltion;
import com.zentevan.lib.imaadpcm.MyWave;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IndexNewsActivityTest {

    @Test
    public void launcherShowsVersionAndStartsService() {
        IndexNewsActivity a = Robolectric.buildActivity(IndexNewsActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) a.findViewById(R.id.textViewVer)).getText().toString());
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerSocketService.class.getName(), service.getComponent().getClassName());
        // no device saved yet: the device grid opens
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("IndexActivity"));
    }

    @Test
    public void listsNewestFirstWithPlayTimeAndDeletesSelected() throws Exception {
        IndexActivityTest.saveDevices("ddeeff");
        File wifi = StandInsTest.filesDir("Wifi/ddeeff");
        wifi.mkdirs();
        File log = new File(wifi, "ddeeff_2026_01_01_10_00_00.log");
        File wav = saveVoice();
        File adpcm = new File(wav.getParentFile(), "ddeeff_2026_01_02_10_00_00.adpcm");
        Files.write(log.toPath(), "2.9".getBytes());
        Files.write(adpcm.toPath(), new byte[48]);

        IndexNewsActivity a = Robolectric.buildActivity(IndexNewsActivity.class).setup().get();
        ListView list = a.findViewById(R.id.sound_list);
        assertEquals(2, list.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals(wav, first.get("file"));
        assertEquals("2\"  )))  ", first.get("PlayTime"));
        assertEquals(log, ((Map<?, ?>) list.getAdapter().getItem(1)).get("file"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        a.btnDelModSelectAll(null);
        a.btnDelModDel(null);
        assertFalse(log.exists() || wav.exists() || adpcm.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void tapPlaysVoiceAndSecondTapStops() throws Exception {
        Start.knowSounds();
        IndexActivityTest.saveDevices("ddeeff");
        saveVoice();
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        try {
            IndexNewsActivity a = Robolectric.buildActivity(IndexNewsActivity.class).setup().get();
            ListView list = a.findViewById(R.id.sound_list);
            View row = list.getAdapter().getView(0, null, list);
            list.performItemClick(row, 0, 0);
            MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
            assertTrue(player.isPlaying());
            list.performItemClick(row, 0, 0);
            assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());

            // the playing voice is deleted before its playback ends
            list.performItemClick(row, 0, 0);
            list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
            a.btnDelModSelectAll(null);
            a.btnDelModDel(null);
            a.onMessageEvent(new EventMediaPlayCompltion());
            assertEquals(0, list.getAdapter().getCount());
        } finally {
            service.destroy();
        }
    }

    /** 1.5 s of 16 kHz mono in the device's Wave folder, then the voltage the service appends. */
    static File saveVoice() throws Exception {
        File wave = StandInsTest.filesDir("Wave/ddeeff");
        wave.mkdirs();
        File wav = new File(wave, "ddeeff_2026_01_02_10_00_00.wav");
        byte[] head = MyWave.get_write_header(48000, 16000, 1, 32000);
        byte[] data = new byte[44 + 48000 + 8];
        System.arraycopy(head, 0, data, 0, 44);
        System.arraycopy("@@@@@2.9".getBytes(), 0, data, 44 + 48000, 8);
        Files.write(wav.toPath(), data);
        return wav;
    }
}
