package com.weltelio.wenshingring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.weltelio.wenshingring.lib.device.RingDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 7 and 10 with the device and cloud stand-ins of stubs/, started as the README starts them. */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest {

    static File cloud;
    static Process cloudServer;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = Files.createTempDirectory("cloud").toFile();
        new File(cloud, "Wifi").mkdir();
        new File(cloud, "Wave").mkdir();
        Files.copy(new File("stubs/cloud/firmware.bin").toPath(), new File(cloud, "firmware.bin").toPath());
        cloudServer = java("stubs/CloudServer.java", cloud.getPath());
        new BufferedReader(new InputStreamReader(cloudServer.getInputStream())).readLine(); // listening
    }

    @AfterClass
    public static void stopCloud() {
        cloudServer.destroy();
    }

    static Process java(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        System.arraycopy(args, 0, cmd, 1, args.length);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    static RingDevice saveDevice() throws Exception {
        RingDevice rd = new RingDevice("WiFiRemote_ddeeff");
        rd.setMac("ddeeff");
        GlobalData.setSaveString(RuntimeEnvironment.getApplication(), GlobalData.TAG_SAVE_SETUP_DEVICE,
                new JSONObject().put(rd.getSsid(), rd.toJsonString()).toString());
        return rd;
    }

    @Test
    public void updateSendsWholeFirmwareWithMatchingChecksum() throws Exception {
        saveDevice();
        GlobalData.updateMac = "ddeeff";
        GlobalData.isCanUpdate = true;
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        File out = new File(cloud, "firmware.out");
        try {
            Process device = java("stubs/Device.java", "aabbccddeeff", "2.9", "update", "127.0.0.1", out.getPath());
            assertTrue(device.waitFor(60, TimeUnit.SECONDS));
            String printed = new String(device.getInputStream().readAllBytes());
            assertTrue(printed, printed.contains("firmware 1300 bytes, checksum matches"));
            assertArrayEquals(Files.readAllBytes(new File(cloud, "firmware.bin").toPath()), Files.readAllBytes(out.toPath()));
            assertEquals(false, GlobalData.isCanUpdate);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void historyFilesOfSavedDevicesAreFetched() throws Exception {
        saveDevice();
        String name = "aabbccddeeff_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(System.currentTimeMillis() + 1000)) + ".log";
        Files.write(new File(cloud, "Wifi/" + name).toPath(), "2.7".getBytes());
        Files.write(new File(cloud, "Wifi/aabbcc112233" + name.substring(12)).toPath(), "2.7".getBytes());
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Wifi/ddeeff");
            if (!dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
                dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.weltelio.wenshingring/files/Wifi/ddeeff");
            }
            File got = new File(dir, name);
            for (int i = 0; i < 200 && !got.exists(); i++) {
                Thread.sleep(100);
            }
            assertEquals("2.7", new String(Files.readAllBytes(got.toPath())));
            assertTrue(!new File(dir.getParentFile(), "112233").exists());
        } finally {
            service.destroy();
        }
    }
}
