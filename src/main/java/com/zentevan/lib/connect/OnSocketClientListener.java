package com.zentevan.lib.connect;

public interface OnSocketClientListener {
    void onSend(String src, SocketClient client);

    void onData(String src, SocketClient client);

    void onConnected(SocketClient client);

    void onClosed(SocketClient client);

    void onError(String msg, SocketClient client);
}
