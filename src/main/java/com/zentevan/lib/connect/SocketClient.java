/*
 * TCP client that reads text lines on its own thread and hands each one, without its line ending,
 * to the listener. init() connects and may be called again after a close.
 */
package com.zentevan.lib.connect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class SocketClient {
    private final String host;
    private final int port;
    private OnSocketClientListener listener;
    private volatile Socket socket;

    public SocketClient(Context ct, String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setListener(OnSocketClientListener listener) {
        this.listener = listener;
    }

    public void init() {
        final Socket s;
        try {
            s = new Socket(host, port);
        } catch (Exception e) {
            if (listener != null) listener.onError(String.valueOf(e.getMessage()), this);
            return;
        }
        socket = s;
        if (listener != null) listener.onConnected(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (listener != null) listener.onData(line, SocketClient.this);
                    }
                    if (socket == s) {
                        close();
                        if (listener != null) listener.onClosed(SocketClient.this);
                    }
                } catch (Exception e) {
                    if (socket == s) {
                        close();
                        if (listener != null) listener.onError(String.valueOf(e.getMessage()), SocketClient.this);
                    }
                }
            }
        }).start();
    }

    public boolean send(String data) {
        Socket s = socket;
        if (s == null) return false;
        try {
            OutputStream os = s.getOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.flush();
        } catch (Exception e) {
            close();
            if (listener != null) listener.onError(String.valueOf(e.getMessage()), this);
            return false;
        }
        if (listener != null) listener.onSend(data, this);
        return true;
    }

    public boolean send_rn(String data) {
        return send(data + "\r\n");
    }

    public boolean isClose() {
        return socket == null;
    }

    public void close() {
        Socket s = socket;
        socket = null;
        try {
            if (s != null) s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
