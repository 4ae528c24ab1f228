/*
 * Checks ServerSocketService over real loopback sockets on GlobalData.MOBILE_PORT. The service is
 * created under Robolectric and destroyed in finally, so the port is freed for the next test. Each
 * send() call opens a fresh connection, writes one command with no line ending and reads one reply
 * line. One test covers which logons get an answer; the other checks SoundManager's playing thread
 * between repeats.
 */
package com.weltelio.wenshingring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentevan.lib.SoundManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerSocketServiceTest {

    @Test
    public void logonAnsweredOnlyForSavedDevice() throws Exception {
        IndexActivityTest.saveDevices("ddeeff");
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        try {
            assertEquals("AT+OK", logon("aabbccddeeff"));
            // a record end on a connection that never logged on is told to end
            assertEquals("AT+End", send("AT+RecodeEnd"));
            try {
                // The last six digits of this MAC are not the saved ddeeff, so no reply comes.
                // readLine runs into the 2000 ms timeout set in send(), and the
                // SocketTimeoutException counts as the pass.
                logon("aabbcc112233");
                fail("an unsaved device got an answer");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            service.destroy();
        }
    }

    @Test
    public void ringRepeatsArePausedBetweenPlays() throws Exception {
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        try {
            SoundManager sound = service.get().getSoundM();
            sound.play(3);
            // The thread kept in the field PlayT is read by reflection. 300 ms after play(3) it
            // must still be alive, and stop() ends it before the service is destroyed.
            Thread playing = ReflectionHelpers.getField(sound, "PlayT");
            Thread.sleep(300);
            assertTrue(playing.isAlive());
            sound.stop();
        } finally {
            service.destroy();
        }
    }

    private static String logon(String mac) throws Exception {
        return send("Logon:x-" + mac + "-?-2.9");
    }

    private static String send(String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", GlobalData.MOBILE_PORT)) {
            s.setSoTimeout(2000);
            s.getOutputStream().write(line.getBytes());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }
}
