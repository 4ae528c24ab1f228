/*
 * Runs the service against separate JVM processes. A CloudServer is started once per class on a
 * temp folder seeded with Wifi/, Wave/ and a copy of stubs/cloud/firmware.bin. The update and
 * voice tests also start a stubs/Device.java process that connects over 127.0.0.1. Each test
 * creates ServerSocketService, then either waits for the device process or polls the app's files
 * folder, and destroys the service in finally.
 */
package com.weltelio.wenshingring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zentevan.lib.imaadpcm.MyWave;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Firmware update, voice decoding and cloud history, with the device and cloud stand-ins of stubs/
 * started as the README starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInsTest {

    static File cloud;
    static Process cloudServer;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = Files.createTempDirectory("cloud").toFile();
        new File(cloud, "Wifi").mkdir();
        new File(cloud, "Wave").mkdir();
        Files.copy(new File("stubs/cloud/firmware.bin").toPath(), new File(cloud, "firmware.bin").toPath());
        cloudServer = java("stubs/CloudServer.java", cloud.getPath());
        // Blocks until CloudServer prints its first line, which it does only after both of its
        // ports are bound.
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
        // Uses this JVM's own java binary and merges stderr into stdout, so a single reader sees
        // all of the program's output.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    @Test
    public void updateSendsWholeFirmwareWithMatchingChecksum() throws Exception {
        IndexActivityTest.saveDevices("ddeeff");
        // Marks ddeeff for update through static GlobalData fields before the service is created.
        // The assertion below expects isCanUpdate to be cleared afterwards.
        GlobalData.updateMac = "ddeeff";
        GlobalData.isCanUpdate = true;
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        File out = new File(cloud, "firmware.out");
        try {
            Process device = java("stubs/Device.java", "aabbccddeeff", "2.9", "update", "127.0.0.1", out.getPath());
            assertTrue(device.waitFor(60, TimeUnit.SECONDS));
            String printed = new String(device.getInputStream().readAllBytes());
            // printed is passed as the assertion message, so a failure shows the device's whole
            // output.
            assertTrue(printed, printed.contains("firmware 1300 bytes, checksum matches"));
            assertArrayEquals(Files.readAllBytes(new File(cloud, "firmware.bin").toPath()), Files.readAllBytes(out.toPath()));
            assertEquals(false, GlobalData.isCanUpdate);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void voiceIsDecodedToTheEncodedTone() throws Exception {
        IndexActivityTest.saveDevices("ddeeff");
        // A 400 Hz sine sampled at 16000 Hz with amplitude 8000: 40 samples per cycle, and 4000
        // samples make 0.25 s.
        short[] tone = new short[4000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 16000));
        }
        byte[] stream = imaEncode(tone);
        // Builds a 48-byte RIFF header: IMA ADPCM format tag 0x11, mono, 16000 Hz, 8000 bytes/s,
        // 256-byte blocks, 4 bits per sample, and a 2-byte extra field of 505 samples per block,
        // then the data chunk. 40 + stream.length is the file size minus its first 8 bytes.
        ByteBuffer adpcm = ByteBuffer.allocate(48 + stream.length).order(ByteOrder.LITTLE_ENDIAN);
        adpcm.put("RIFF".getBytes()).putInt(40 + stream.length).put("WAVEfmt ".getBytes()).putInt(20)
                .putShort((short) 0x11).putShort((short) 1).putInt(16000).putInt(8000).putShort((short) 256)
                .putShort((short) 4).putShort((short) 2).putShort((short) 505).put("data".getBytes())
                .putInt(stream.length).put(stream);
        File in = new File(cloud, "tone.adpcm");
        Files.write(in.toPath(), adpcm.array());
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        try {
            Process device = java("stubs/Device.java", "aabbccddeeff", "2.9", "voice", "127.0.0.1", in.getPath());
            assertTrue(device.waitFor(60, TimeUnit.SECONDS));
            File[] wavs = filesDir("Wave/ddeeff").listFiles((d, n) -> n.endsWith(".wav"));
            assertEquals(1, wavs.length);
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(wavs[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // In the decoded 16-bit PCM file, offset 40 holds the data size (2 bytes per sample,
            // so 8000) and offset 24 the sample rate.
            assertEquals(tone.length * 2, wav.getInt(40));
            assertEquals(16000, wav.getInt(24));
            for (int i = 0; i < tone.length; i++) {
                // Samples start at offset 44. The first 20 may be off by up to 8000: starting from
                // predictor 0 and index 0, the step is only 7 and must grow before the prediction
                // follows the sine. Later samples must stay within 600.
                assertEquals("sample " + i, tone[i], wav.getShort(44 + 2 * i), i < 20 ? 8000 : 600);
            }
            assertEquals(1, new MyWave(new java.io.FileInputStream(wavs[0])).getPlayTime());
        } finally {
            service.destroy();
        }
    }

    /** Standard IMA ADPCM encoder, low nibble first, starting at predictor 0 and index 0. */
    static byte[] imaEncode(short[] pcm) {
        int[] steps = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
                73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
                544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
                3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
                13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        // Index change per nibble magnitude: 0 to 3 lower the index by 1, and 4 to 7 raise it by
        // 2, 4, 6 or 8.
        int[] indexes = {-1, -1, -1, -1, 2, 4, 6, 8};
        byte[] out = new byte[pcm.length / 2];
        int predictor = 0, index = 0;
        for (int i = 0; i < pcm.length; i++) {
            // delta starts at step/8 and gains step, step/2 and step/4 for each magnitude bit set,
            // which is the value a decoder rebuilds. Bit 8 of the nibble holds the sign.
            int step = steps[index], diff = pcm[i] - predictor, nibble = diff < 0 ? 8 : 0, delta = step >> 3;
            diff = Math.abs(diff);
            // Example: sample 1 is 1251 against predictor 0 and step 7, so all three bits set.
            // That gives nibble 7, delta 0+7+3+1 = 11, predictor 11 and index 0+8 = 8.
            for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    nibble |= bit;
                    diff -= step;
                    delta += step;
                }
            }
            predictor = Math.max(-32768, Math.min(32767, predictor + ((nibble & 8) != 0 ? -delta : delta)));
            index = Math.max(0, Math.min(88, index + indexes[nibble & 7]));
            // Even samples take the low nibble and odd ones the high nibble. out starts zeroed, so
            // OR is enough.
            out[i / 2] |= (byte) (i % 2 == 0 ? nibble : nibble << 4);
        }
        return out;
    }

    @Test
    public void historyFilesOfSavedDevicesAreFetched() throws Exception {
        IndexActivityTest.saveDevices("ddeeff");
        // The name is the full MAC, an underscore and a time one second ahead, in the format
        // CloudServer parses. substring(12) drops the 12-digit MAC, so the second file differs
        // only in its MAC, which ends in the unsaved 112233.
        String name = "aabbccddeeff_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(System.currentTimeMillis() + 1000)) + ".log";
        Files.write(new File(cloud, "Wifi/" + name).toPath(), "2.7".getBytes());
        Files.write(new File(cloud, "Wifi/aabbcc112233" + name.substring(12)).toPath(), "2.7".getBytes());
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        try {
            File dir = filesDir("Wifi/ddeeff");
            File got = new File(dir, name);
            // Waits up to 20 s (200 × 100 ms) for the service to fetch the file into Wifi/ddeeff.
            for (int i = 0; i < 200 && !got.exists(); i++) {
                Thread.sleep(100);
            }
            assertEquals("2.7", new String(Files.readAllBytes(got.toPath())));
            // Then waits up to 5 s for the file's content, 2.7, to appear as the saved device's
            // volt.
            for (int i = 0; i < 50 && SetupListDeviceActivityTest.saved().getVolt().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("2.7", SetupListDeviceActivityTest.saved().getVolt());
            assertTrue(!new File(dir.getParentFile(), "112233").exists());
        } finally {
            service.destroy();
        }
    }

    /** The service's folder: getExternalFilesDir, or its path under the external storage root. */
    static File filesDir(String sub) {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), sub);
        if (!dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
            dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.weltelio.wenshingring/files/" + sub);
        }
        return dir;
    }
}
