/*
 * Wraps a single message string given at construction and returned unchanged.
 */
package com.weltelio.wenshingring.lib.event;

public class Event_AT_WiFi {
    private String msg = "";
    public Event_AT_WiFi(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
