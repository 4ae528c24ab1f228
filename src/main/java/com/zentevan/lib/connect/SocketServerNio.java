/*
 * Non-blocking TCP server on one selector thread. Each read is handed to the listener as the exact
 * bytes received and as the same bytes in text.
 */
package com.zentevan.lib.connect;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

public class SocketServerNio {
    private final int port;
    private OnSocketServerListener listener;
    private Selector selector;
    private ServerSocketChannel serverChannel;
    private volatile boolean running;

    public SocketServerNio(Context ct, int port) {
        this.port = port;
    }

    public void setListener(OnSocketServerListener listener) {
        this.listener = listener;
    }

    public void start() {
        try {
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().setReuseAddress(true);
            serverChannel.bind(new InetSocketAddress(port));
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        } catch (IOException e) {
            if (listener != null) listener.onError(String.valueOf(e.getMessage()), null);
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStart();
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                while (running) {
                    try {
                        selector.select();
                        Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                        while (it.hasNext()) {
                            SelectionKey key = it.next();
                            it.remove();
                            if (key.isValid() && key.isAcceptable()) {
                                SocketChannel client = serverChannel.accept();
                                if (client == null) continue;
                                client.configureBlocking(false);
                                client.register(selector, SelectionKey.OP_READ);
                                if (listener != null) listener.onConnected(client);
                            } else if (key.isValid() && key.isReadable()) {
                                read((SocketChannel) key.channel(), key, buffer);
                            }
                        }
                    } catch (Exception e) {
                        if (running && listener != null) listener.onError(String.valueOf(e.getMessage()), null);
                    }
                }
            }
        }).start();
    }

    private void read(SocketChannel client, SelectionKey key, ByteBuffer buffer) {
        buffer.clear();
        int n;
        try {
            n = client.read(buffer);
        } catch (IOException e) {
            n = -1;
        }
        if (n < 0) {
            key.cancel();
            try {
                client.close();
            } catch (IOException ignored) {
            }
            if (listener != null) listener.onClosed(client);
        } else if (n > 0) {
            byte[] data = Arrays.copyOf(buffer.array(), n);
            if (listener != null) listener.onData(new String(data), client, data);
        }
    }

    public void stop() {
        running = false;
        try {
            if (selector != null) {
                for (SelectionKey key : selector.keys()) {
                    key.channel().close();
                }
                selector.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) listener.onStop();
    }

    public void send(SocketChannel client, String data) throws IOException {
        write(client, data.getBytes());
        if (listener != null) listener.onSend(data, client);
    }

    public void send(SocketChannel client, byte[] data) throws IOException {
        write(client, data);
        if (listener != null) listener.onSend(data, client);
    }

    private void write(SocketChannel client, byte[] data) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(data);
        while (buf.hasRemaining()) {
            client.write(buf);
        }
    }
}
