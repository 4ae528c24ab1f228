package com.weltelio.wenshingring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerSocketServiceTest {

    @Test
    public void logonAnsweredOnlyForSavedDevice() throws Exception {
        IndexActivityTest.saveDevices("ddeeff");
        ServiceController<ServerSocketService> service = Robolectric.buildService(ServerSocketService.class).create();
        try {
            assertEquals("AT+OK", logon("aabbccddeeff"));
            try {
                logon("aabbcc112233");
                fail("an unsaved device got an answer");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            service.destroy();
        }
    }

    private static String logon(String mac) throws Exception {
        try (Socket s = new Socket("127.0.0.1", GlobalData.MOBILE_PORT)) {
            s.setSoTimeout(2000);
            s.getOutputStream().write(("Logon:x-" + mac + "-?-2.9").getBytes());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }
}
