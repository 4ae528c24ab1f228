/*
 * Checks SocketClient against a local ServerSocket on a free port. Listener callbacks go into a
 * blocking queue, so each event is awaited in order for up to 5 s. The peer writes one CRLF line
 * and one LF line, then closes. Both lines must arrive without endings, followed by closed. Once
 * the server socket is shut, a new client on that port must report an error and refuse send.
 */
package com.zentevan.lib.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketClientTest {

    @Test
    public void deliversLinesWithoutEndingsAndReportsErrorWhenNothingListens() throws Exception {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        OnSocketClientListener l = new OnSocketClientListener() {
            public void onSend(String src, SocketClient c) { }
            public void onData(String src, SocketClient c) { events.add("data:" + src); }
            public void onConnected(SocketClient c) { }
            public void onClosed(SocketClient c) { events.add("closed"); }
            public void onError(String msg, SocketClient c) { events.add("error"); }
        };
        int port;
        try (ServerSocket server = new ServerSocket(0)) {
            // The port is kept past the try so the second client targets a port where nothing
            // listens any more.
            port = server.getLocalPort();
            SocketClient sc = new SocketClient(null, "127.0.0.1", port);
            sc.setListener(l);
            sc.init();
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write("AT+WIFISET=OK\r\nAT+CLOUD=OK\n".getBytes());
            }
            assertEquals("data:AT+WIFISET=OK", events.poll(5, TimeUnit.SECONDS));
            assertEquals("data:AT+CLOUD=OK", events.poll(5, TimeUnit.SECONDS));
            assertEquals("closed", events.poll(5, TimeUnit.SECONDS));
            assertTrue(sc.isClose());
        }
        SocketClient none = new SocketClient(null, "127.0.0.1", port);
        none.setListener(l);
        none.init();
        assertEquals("error", events.poll(5, TimeUnit.SECONDS));
        assertTrue(!none.send("x"));
    }
}
